package com.calvodor.multiVoice;

/**
 * 会议信息
 */
public class RKCloudMeetingInfo {
	public int callState; // 会议状态
	public String extension; // 扩展信息
}

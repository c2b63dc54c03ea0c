/*
 * Plain attendee record that MeetingUserDao writes to and reads from its table.
 */
package com.calvodor.multiVoice;

/**
 * 会议成员信息
 */
public class RKCloudMeetingUserBean {
	public String meetingId; // 成员id
	public String attendeeAccount; // 成员账号
	public int role;
	public int state;
	public boolean isMuted;
}

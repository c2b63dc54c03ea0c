/*
 * Int tags for the type field of a meeting Request. The private constructor blocks instances.
 */
package com.calvodor.multiVoice;

/**
 * 会议HTTP请求类型
 */
final class MeetingRequestType {
	static final int GET_ROOM = 1;
	static final int PUSH_MESSAGE = 2;
	static final int GET_MEETING_INFO = 3;

	private MeetingRequestType() {
	}
}

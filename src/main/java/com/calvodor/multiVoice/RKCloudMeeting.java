/*
 * Static entry that holds the one meeting manager. init fetches the manager, gives it the invite
 * callback and registers it for polled messages; release undoes those steps and clears the field.
 * All three methods lock the class, so getMeetingManager waits out a running init or release.
 */
package com.calvodor.multiVoice;

import com.calvodor.multiVoice.interfaces.RKCloudMeetingInviteCallBack;
import com.calvodor.sdkbase.RKCloud;

/**
 * 多人语音会议SDK入口。应用先初始化RKCloud，再调用init，之后通过getMeetingManager进行会议操作。
 */
public final class RKCloudMeeting {
	private static RKCloudMeetingManager meetingManager;

	private RKCloudMeeting() {
	}

	/**
	 * 初始化会议SDK
	 * 
	 * @param inviteCallBack
	 *            会议邀请回调接口
	 */
	public static synchronized void init(RKCloudMeetingInviteCallBack inviteCallBack) {
		meetingManager = RKCloudMeetingManager.getInstance();
		meetingManager.setInviteCallBack(inviteCallBack);
		// registerMessageCallBack skips a callback that is already registered, so a repeated init
		// does not deliver messages twice to the same manager.
		RKCloud.registerMessageCallBack(meetingManager);
	}

	/**
	 * @return 会议管理实例，未初始化或已释放时为null
	 */
	public static synchronized RKCloudMeetingManager getMeetingManager() {
		return meetingManager;
	}

	/**
	 * 释放会议SDK
	 */
	public static synchronized void release() {
		if (null != meetingManager) {
			RKCloud.unregisterMessageCallBack(meetingManager);
			meetingManager.setInviteCallBack(null);
			meetingManager.release();
			meetingManager = null;
		}
	}
}

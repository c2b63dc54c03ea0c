package com.calvodor.multiVoice.interfaces;

import com.calvodor.multiVoice.RKCloudMeetingInvitedInfoBean;

import java.util.List;

/**
 * 会议邀请回调接口
 */
public interface RKCloudMeetingInviteCallBack {

	/**
	 * 收到会议邀请，每批收到的消息回调一次
	 * @param invitedInfos 邀请信息列表
	 */
	abstract void onInviteToMeeting(List<RKCloudMeetingInvitedInfoBean> invitedInfos);
}

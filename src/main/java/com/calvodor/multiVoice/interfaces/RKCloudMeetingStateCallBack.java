package com.calvodor.multiVoice.interfaces;

/**
 * Meeting state listener; errors such as network failures arrive through onCallStateCallback,
 * which has no separate failure method.
 */
public interface RKCloudMeetingStateCallBack {
	/**
	 * 会议状态回调。出现异常时也会回调该接口，如网络异常等
	 * @param state 会议状态
	 * @param ec 错误码
	 */
	abstract void onCallStateCallback(int state, int ec);
	
	/**
	 * 会议属性更改回调
	 */
	abstract void onConfStateChangeCallBack();
	
	/**	
	 * 其他成员状态更改回调
	 * @param sdkid 成员id
	 * @param state 成员状态
	 */
	abstract void onConfMemberStateChangeCallBack(String sdkid, int state);
	
	/**
	 * 会议同步回调
	 */
	abstract void onConfStateSYNCallBack();
}

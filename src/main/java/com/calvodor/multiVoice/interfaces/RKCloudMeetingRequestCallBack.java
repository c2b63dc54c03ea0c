package com.calvodor.multiVoice.interfaces;

/**
 * 创建和加入回调接口
 * 
 */
public interface RKCloudMeetingRequestCallBack {
	
	/**
	 * 创建和加入成功回调
	 * @param object 会议ID
	 */
	abstract void onSuccess(Object object);
	
	/**
	 * 创建和加入失败回调
	 * @param errcode 错误码
	 */
	abstract void onFailed(int errcode);
}

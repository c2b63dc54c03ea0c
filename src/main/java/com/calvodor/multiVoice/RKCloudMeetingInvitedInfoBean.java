/*
 * One received meeting invite, built from an invite message's JSON by parseJson.
 */
package com.calvodor.multiVoice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会议邀请信息
 */
public class RKCloudMeetingInvitedInfoBean {
	public String meetingId; // 加密的会议ID
	public String extension; // 扩展信息

	/**
	 * 解析邀请消息的内容
	 * 
	 * @param json
	 *            邀请消息内容
	 * @return 邀请信息，无法解析时为null
	 */
	public static RKCloudMeetingInvitedInfoBean parseJson(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			RKCloudMeetingInvitedInfoBean bean = new RKCloudMeetingInvitedInfoBean();
			// A missing meetingid throws and yields null, while a missing extension becomes ""
			// through optString; so {"meetingid":"m2"} gives extension "".
			bean.meetingId = obj.getString("meetingid");
			bean.extension = obj.optString("extension");
			return bean;
		} catch (JSONException e) {
			return null;
		}
	}
}

/*
 * Runs a multi-party voice meeting from dial or join, through connection, to hang-up, using a JNI
 * call engine and HTTP requests. dial first asks the server for the room's RS host, prefix and
 * number, then calls realDial. joinMeeting reads those three values from an encrypted meeting id
 * and calls realDial directly. JNI status events then move callState to connected or ended, while
 * member events and periodic server syncs keep a MeetingUserDao up to date. State changes after
 * the first synchronous callback go through a main-looper handler, and resetCallState is the only
 * place that returns callState to 0.
 */
package com.calvodor.multiVoice;

import android.content.ContentValues;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.rongke.jni.RongKeJNI;
import com.calvodor.multiVoice.interfaces.RKCloudMeetingInviteCallBack;
import com.calvodor.multiVoice.interfaces.RKCloudMeetingRequestCallBack;
import com.calvodor.multiVoice.interfaces.RKCloudMeetingStateCallBack;
import com.calvodor.sdkbase.HttpCallback;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会议通话管理，负责会议操作，如拨打会议，加入会议和会议内操作（获取成员信息、静音、邀请其他成员）。
 */
public class RKCloudMeetingManager implements RongKeJNI.StatusListener, RKCloud.MessageCallBack {
	private static final String TAG = RKCloudMeetingManager.class.getSimpleName();

	/**
	 * Lazily created by getInstance; the constructor registers this object as the JNI status
	 * listener, so there is one listener per process.
	 */
	private static RKCloudMeetingManager instance;

	/**
	 * Set by dial and joinMeeting and kept across resetCallState; the handler delivers state,
	 * member and sync notifications to it on the main thread.
	 */
	private RKCloudMeetingStateCallBack stateCallBack; // 会议通话状态回调

	// JNI接口实例
	private RongKeJNI jni = null;

	/**
	 * JNI call number; -1 means no engine call. It is set from jni.dail in realDial and
	 * overwritten by the callNo of every state event. hangup and mute test it before acting.
	 */
	private int callNo = -1;
	/**
	 * True after dial, false after joinMeeting or resetCallState.
	 */
	private boolean dialOut = true; // 标示当前call 否为对外拨打（否，就是通过邀请加入）

	/** 当前会议信息 [0:RS地址 1:房间前缀 2:房间号码] */
	private String[] currConfInfo = new String[3];
	/**
	 * Encrypted "rs/prefix/room" string built in getRoom or taken from the joined invite.
	 * inviteAttendees sends it as "meetingid", and joinMeeting decrypts the same form.
	 */
	private String confCode = null;

	/**
	 * Comes from the invite on join, or is replaced by the last inviteAttendees extension.
	 * getMeetingInfo returns it.
	 */
	private String mExtension;

	/**
	 * 0 idle, 1 set by dial before the room lookup, 2 after the room is found and dialing starts,
	 * 5 while joining, 3 once connected, 4 while ending just before reset.
	 */
	private int callState = 0;

	/**
	 * Set when the connected event arrives and used by getMeetingProgressTime; 0 while idle.
	 */
	private long meetingStartTime = 0; // 会议开始时间

	/**
	 * Tracks this user's own mute state from member events. It fills the synthesized self entry
	 * when a sync result lacks the current user.
	 */
	private boolean selfMuted = false;

	private long dialStartTime = 0;
	private long joinStartTime = 0;

	/**
	 * Used only by setAudioMode to switch between call and normal audio modes.
	 */
	private AudioManager audioManager;

	/**
	 * Local member store, cleared on every dial, join and reset, and filled by member events and
	 * by syncs.
	 */
	private MeetingUserDao meetingUserDao;

	/**
	 * Receives parsed invitations in processInvites; while null, incoming invitations are parsed
	 * but not reported.
	 */
	private RKCloudMeetingInviteCallBack mInviteCallBack;

	void setInviteCallBack(RKCloudMeetingInviteCallBack inviteCallBack) {
		mInviteCallBack = inviteCallBack;
	}

	/**
	 * Needs RKCloud.context to be set already. jni.initialize(this, ...) is what routes engine
	 * status events to onEvent.
	 */
	private RKCloudMeetingManager() {
		audioManager = (AudioManager) RKCloud.context.getSystemService(Context.AUDIO_SERVICE);
		jni = RongKeJNI.getInstance();
		jni.initialize(this, RKCloud.context);

		meetingUserDao = new MeetingUserDao(RKCloud.context);
	}

	/**
	 * Synchronized, so concurrent first calls still create a single instance.
	 */
	static synchronized RKCloudMeetingManager getInstance() {
		if (null == instance) {
			instance = new RKCloudMeetingManager();
		}
		return instance;
	}

	/**
	 * Only clears local state through resetCallState: timers, stored members, audio mode and
	 * pending syncs.
	 */
	final void release() {
		resetCallState();
	}

	public void onMessageReceive(ArrayList<String> messages) {
		if (null != messages && messages.size() > 0) {
			// Works on a copy, so later changes to the caller's list do not affect parsing.
			ArrayList<String> processingMsgs = new ArrayList<String>(messages);
			processInvites(processingMsgs);
		}
	}

	/**
	 * 解析收到的邀请信息
	 * 
	 * @param recievedMsgs
	 *            收到的消息，格式为“类型,内容”
	 */
	private synchronized void processInvites(final List<String> recievedMsgs) {
		RKCloudLog.d(TAG, "----------processRecievedMsgs--begin----------");
		int len = recievedMsgs.size();
		List<RKCloudMeetingInvitedInfoBean> invitedInfoBeans = new ArrayList<RKCloudMeetingInvitedInfoBean>(len);
		for (int i = 0; i < len; i++) {
			String recievedMsg = recievedMsgs.get(i);

			if (null == recievedMsg) {
				continue;
			}
			// Splits at the first comma only, so the body may itself contain commas:
			// "INV,{\"a\":1,\"b\":2}" gives type "INV" and the whole JSON as body.
			int position = recievedMsg.indexOf(",");
			if (position < 0) {
				RKCloudLog.w(TAG, "processRecievedMsgs--message format is error.");
				continue;
			}
			String msgType = recievedMsg.substring(0, position);
			String msgBody = recievedMsg.substring(position + 1);

			RKCloudMeetingInvitedInfoBean bean = null;
			// Only "INV" messages are parsed. Other types and unparsable bodies are dropped
			// without a callback.
			if ("INV".equals(msgType)) {
				bean = RKCloudMeetingInvitedInfoBean.parseJson(msgBody);
				if (null != bean) {
					invitedInfoBeans.add(bean);
				}
			}
		}

		// 如果存在通知出来的邀请，则通过回调接口通知外部
		int size = invitedInfoBeans.size();
		// One callback per batch carries every valid invitation; an empty batch produces no call.
		if (null != mInviteCallBack && size > 0) {
			mInviteCallBack.onInviteToMeeting(invitedInfoBeans);
		}
		RKCloudLog.d(TAG, "----------processRecievedMsgs--end----------");
	}

	/**
	 * 发起会议
	 * 
	 * @param conferenceid
	 *            会议id号码
	 * @param callback
	 *            会议通话状态回调接口
	 */
	public void dial(final String conferenceid, final RKCloudMeetingStateCallBack callback) {
		RKCloudLog.d(TAG, "----------dial--begin----------");

		// The id must be 1 to 50 characters and a callback is required. Bad input reports (4, 3)
		// when there is a callback to report to.
		if (TextUtils.isEmpty(conferenceid) || conferenceid.length() > 50 || null == callback) {
			RKCloudLog.w(TAG, "dial--some params is error.");
			if (null != callback) {
				callback.onCallStateCallback(4, 3);
			}
			return;
		}

		// Checked after parameter validation, so an uninitialized SDK with bad parameters still
		// reports reason 3, not 4.
		if (!RKCloud.isSDKInitSuccess()) {
			RKCloudLog.w(TAG, "dial--SDK has not been initialized.");
			callback.onCallStateCallback(4, 4);
			return;
		}

		// A negative value from the engine means it has no active call; only then may a new
		// meeting start.
		final int currentCall = jni.getCurrentCallno();

		// 判断是否已有通话。if 无通话
		if (currentCall < 0) {
			// call信息异常时，reset
			if (callState != 0) {
				// The engine is idle but local state says otherwise, so stale meeting data is
				// cleared before reuse.
				RKCloudLog.w(TAG, String.format("dial--iax is idle, but curr call state is %d, so need to reset call infos.", callState));
				resetCallState();
			}

			// The callback must be stored before getRoom, because the HTTP response reports state
			// 2 or failure through it via the handler.
			this.stateCallBack = callback;
			dialOut = true;
			callState = 1;
			dialStartTime = System.currentTimeMillis();

			// Clears members left from an earlier meeting so getAttendeeInfos starts empty.
			meetingUserDao.clearAllUsers();
			// This runs on the caller's thread before the room request. Later states reach the
			// callback through the main-thread handler.
			callback.onCallStateCallback(callState, 4000);
			// 获取room信息，再拨打
			getRoom(conferenceid);
		} else {
			// if 有通话，则返回错误信息//通话过程中
			int reason = 9;
			// Reason 9 when this manager already holds a meeting. Reason 8 when the engine is busy
			// but callState is 0, meaning another kind of call owns it.
			if (callState != 0) {
				RKCloudLog.w(TAG, String.format("dial--curr time has meeting, iaxNo=%d, so return.", currentCall));
			} else {
				RKCloudLog.w(TAG, String.format("dial--curr time has av call, iaxNo=%d, so return.", currentCall));
				reason = 8;
			}
			callback.onCallStateCallback(4, reason);
			return;
		}
		RKCloudLog.d(TAG, "----------dial--end----------");
	}

	/**
	 * 加入会议
	 * 
	 * @param infoBean
	 *            会议信息类
	 * @param callback
	 *            会议通话状态回调接口
	 */
	public void joinMeeting(RKCloudMeetingInvitedInfoBean infoBean, final RKCloudMeetingStateCallBack callback) {
		RKCloudLog.d(TAG, "----------joinMeeting--begin----------");
		if (null == infoBean || null == callback) {
			RKCloudLog.w(TAG, "joinMeeting--some params is error.");
			if (null != callback) {
				callback.onCallStateCallback(4, 3);
			}
			return;
		}

		String meetingId = infoBean.meetingId;
		if (!RKCloud.isSDKInitSuccess()) {
			RKCloudLog.w(TAG, "joinMeeting--SDK has not been initialized.");
			if (null != callback) {
				callback.onCallStateCallback(4, 4);
			}

			return;
		}

		// The decrypted text must have the form "rs/prefix/room". For example, "rs1/pre/100" dials
		// room "pre100" on host "rs1". A failed decrypt reports (4, 3).
		String conferenceinfo = StringCipher.decrypt(meetingId);
		if (null == conferenceinfo) {
			RKCloudLog.w(TAG, "joinMeeting--meetingid is error.");
			callback.onCallStateCallback(4, 3);
			return;
		}

		String[] roomInfo = conferenceinfo.split("/");
		// Exactly three slash-separated parts are accepted; a room value containing "/" would fail
		// here.
		if (roomInfo.length != 3) {
			RKCloudLog.w(TAG, "joinMeeting--meeting info is error.");
			callback.onCallStateCallback(4, 3);
			return;
		}

		final int currentCall = jni.getCurrentCallno();
		// 判断是否已有通话。if 无通话
		if (currentCall < 0) {
			// call信息异常时，reset
			if (callState != 0) {
				RKCloudLog.w(TAG, String.format("dial--iax is idle, but curr call state is %d, so need to reset call infos.", callState));
				resetCallState();
			}

			this.stateCallBack = callback;
			dialOut = false;
			// The invite's meeting id is kept as confCode so that this participant can send
			// further invitations with it.
			confCode = meetingId;
			currConfInfo[0] = roomInfo[0];
			currConfInfo[1] = roomInfo[1];
			currConfInfo[2] = roomInfo[2];
			// Joining skips the room lookup and states 1 and 2, and stays at 5 until the engine
			// reports the connection.
			callState = 5;
			joinStartTime = System.currentTimeMillis();
			mExtension = infoBean.extension;
			callback.onCallStateCallback(callState, 4000);
			meetingUserDao.clearAllUsers();
			realDial(currConfInfo[1] + currConfInfo[2], currConfInfo[0],
					String.format("%s:%s", RKCloud.getUid(), RKCloud.getPwd()), "");
		} else {
			// if 有通话，则返回错误信息//通话过程中
			int reason = 9;
			if (callState != 0) {
				RKCloudLog.w(TAG, String.format("joinMeeting--curr time has meeting, iaxNo=%d, so return.", currentCall));
			} else {
				RKCloudLog.w(TAG, String.format("joinMeeting--curr time has av call, iaxNo=%d, so return.", currentCall));
				reason = 8;
			}
			callback.onCallStateCallback(4, reason);
			return;
		}
		RKCloudLog.d(TAG, "----------joinMeeting--end----------");
	}

	/**
	 * 邀请其他用户加入会议
	 * 
	 * @param accountList
	 *            用户账户列表
	 * @param extension
	 *            扩展消息
	 * @param callBack
	 *            请求结果回调接口
	 */
	public void inviteAttendees(final List<String> accountList, final String extension, final RKCloudMeetingRequestCallBack callBack) {
		RKCloudLog.d(TAG, "----------inviteAttendees--begin----------");
		// Invitations need an established meeting (state 3). Otherwise 4001 is reported and
		// nothing is sent.
		if (callState != 3) { // 您没有在会议中
			RKCloudLog.w(TAG, "inviteAttendees()--end, reason: You are not in meeting, can not invite other attendee.");
			if (null != callBack) {
				callBack.onFailed(4001);
			}
			return;
		}

		// Extension is optional; when present it may have at most 500 characters.
		if (null == accountList || accountList.size() == 0 || (!TextUtils.isEmpty(extension) && extension.length() > 500)) {
			RKCloudLog.w(TAG, "inviteAttendees()--end, reason: Some params are empty or beyond length.");
			if (null != callBack) {
				callBack.onFailed(3);
			}
			return;
		}

		// check account
		String account;
		List<String> checkedAccountList = new ArrayList<String>(accountList.size());
		for (String givenAccount : accountList) {
			// Accounts are trimmed and lower-cased before checking, so " Bob " and "bob" count as
			// duplicates. One empty, over-50, self or repeated account rejects the whole
			// invitation with 3.
			account = givenAccount.trim().toLowerCase(Locale.US);
			if (account.length() <= 0 || account.length() > 50 || account.equalsIgnoreCase(RKCloud.getUserName())
					|| checkedAccountList.contains(account)) {
				RKCloudLog.w(TAG, "inviteAttendees()--end, reason: some account is empty, or repeat, or contain yourself.");
				if (null != callBack) {
					callBack.onFailed(3);
				}
				return;
			} else {
				checkedAccountList.add(account);
			}
		}

		// Builds "a,b," from ["a","b"]; the trailing comma is deleted when "dest" is set. The list
		// is non-empty here, so the deletion has a character to remove.
		StringBuffer inviteInfo = new StringBuffer();
		for (String anAccount : checkedAccountList) {
			if (!TextUtils.isEmpty(anAccount)) {
				inviteInfo.append(anAccount).append(",");
			}
		}

		// Stored before the request is sent, so getMeetingInfo shows the new extension even if the
		// push fails.
		mExtension = extension;

		try {
			// 发送邀请消息
			JSONObject invitedInfo = new JSONObject();
			invitedInfo.put("type", "INV");
			invitedInfo.put("src", RKCloud.getUid());
			invitedInfo.put("srcname", RKCloud.getUserName());
			invitedInfo.put("meetingid", confCode);
			invitedInfo.put("extension", extension == null ? "" : extension);
			invitedInfo.put("time", System.currentTimeMillis() / 1000);

			final Request request = new Request(MeetingRequestType.PUSH_MESSAGE, RKCloud.getAPIHost(), "/2.0/pushMessage.do");
			request.method = Request.Method.POST;
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("dest", inviteInfo.deleteCharAt(inviteInfo.length() - 1).toString());
			params.put("text", invitedInfo.toString());
			params.put("type", "INV");
			request.params = params;
			request.mHttpCallback = new HttpCallback() {

				@Override
				public void onThreadResponse(Result result) {
					// Result code 0 is success. Any other code is reported as 1, and the callback
					// runs directly on the HTTP kit's thread rather than through the handler.
					int rlt = result.getResultCode();
					if (0 == rlt) {
						// 收到通知成员入会
						if (null != callBack) {
							callBack.onSuccess(null);
						}
					} else {
						RKCloudLog.d(TAG, String.format("inviteAttendees()--end, operation fail errorcode =%s", 1));
						if (null != callBack) {
							callBack.onFailed(1);
						}
					}
				}

				@Override
				public void onThreadProgress(Progress progress) {
				}
			};
			RKCloud.rkCloudHttpKit.multiVoiceRequest(request);
			RKCloudLog.i(
					TAG,
					String.format("inviteAttendees--invitor send inv message, rs=%s roomid=%s", currConfInfo[0],
							currConfInfo[1] + currConfInfo[2]));
		} catch (JSONException e) {
			// Only JSONObject.put can throw here. The error is printed and callBack gets neither
			// success nor failure.
			e.printStackTrace();
		}

		RKCloudLog.d(TAG, "----------inviteAttendees--end----------");
	}

	/**
	 * 获取会议信息
	 * 
	 * @return 会议信息
	 */
	public RKCloudMeetingInfo getMeetingInfo() {
		RKCloudLog.d(TAG, "----------getMeetingInfo--begin----------");
		// Returns null while idle; otherwise a fresh snapshot of the state and extension.
		if (callState == 0) {
			RKCloudLog.d(TAG, "getMeetingInfo--- mCurrCallState has idle");
			return null;
		}

		RKCloudMeetingInfo info = new RKCloudMeetingInfo();
		info.callState = callState;
		info.extension = mExtension;
		RKCloudLog.d(TAG, "----------getMeetingInfo--end----------");
		return info;
	}

	/**
	 * 获取会议进行时间
	 * 
	 * @return 会议时长_单位(秒)
	 */
	public long getMeetingProgressTime() {
		// Whole seconds since connection, using integer division: 90500 ms gives 90.
		return callState == 0 ? 0 : ((System.currentTimeMillis() - meetingStartTime) / 1000);
	}

	/**
	 * 获取所有成员信息
	 * 
	 * @return 成员信息列表
	 */
	public Map<String, RKCloudMeetingUserBean> getAttendeeInfos() {
		// Returns an empty map while idle, so callers get no stale members after reset.
		return callState == 0 ? new HashMap<String, RKCloudMeetingUserBean>() : meetingUserDao.queryAllUsers();
	}

	/**
	 * 获取room信息
	 * 
	 * @param conferenceid
	 *            会议id
	 */
	private synchronized void getRoom(final String conferenceid) {
		RKCloudLog.d(TAG, "----------getRoom--begin----------");
		// The room lookup sends type "1" and the conference id. Its result decides whether dialing
		// goes ahead.
		Request request = new Request(MeetingRequestType.GET_ROOM, RKCloud.getAPIHost(), "/2.0/getRoom.do");
		request.params = new HashMap<>();
		request.params.put("type", "1");
		request.params.put("room", conferenceid);
		request.mHttpCallback = new HttpCallback() {
			@Override
			public void onThreadResponse(Result result) {
				if (0 == result.getResultCode()) { // 成功
					try {
						JSONObject tempObj = new JSONObject(result.getJsonResult());
						// A response like {"rs":"h","prefix":"p","room":"7"} dials room "p7" on
						// host "h". A missing key throws, which reports (4, 1) and resets.
						currConfInfo[0] = tempObj.getString("rs");
						currConfInfo[1] = tempObj.getString("prefix");
						currConfInfo[2] = tempObj.getString("room");
					} catch (JSONException e) {
						e.printStackTrace();
						sendCallStateMessage(4, 1);
						resetCallState();
						return;
					}

					// 获取成功，向callno拨号
					confCode = StringCipher.encrypt(String.format("%s/%s/%s", currConfInfo[0], currConfInfo[1], currConfInfo[2]));

					// realDial only starts a thread, so state 2 is set and posted before the
					// engine has actually dialed.
					realDial(currConfInfo[1] + currConfInfo[2], currConfInfo[0], String.format("%s:%s", RKCloud.getUid(), RKCloud.getPwd()), "");
					callState = 2;
					sendCallStateMessage(callState, 0);
				} else {
					// A non-zero result ends the attempt with (4, 1) and clears the pending dial
					// state.
					RKCloudLog.w(TAG, "dial--get room error, errorcode:" + result.getResultCode());

					sendCallStateMessage(4, 1);
					resetCallState();
				}
			}

			@Override
			public void onThreadProgress(Progress progress) {
			}
		};

		RKCloud.rkCloudHttpKit.multiVoiceRequest(request);
		RKCloudLog.d(TAG, "----------getRoom--end----------");
	}

	// /////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////
	// /////////////////////////成员信息管理/////////////////////////////////
	// /////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////

	/**
	 * 从服务器同步会议信息
	 */
	private synchronized void syncMeetingInfo() {
		RKCloudLog.d(TAG, "----------syncMeetingInfo--begin----------");
		// There is nothing to query before a room number is known, for example while getRoom is
		// still pending.
		if (TextUtils.isEmpty(currConfInfo[2])) {
			return;
		}

		Request request = new Request(MeetingRequestType.GET_MEETING_INFO, RKCloud.getAPIHost(), "/2.0/getMeetingInfo.do");
		request.params = new HashMap<>();
		request.params.put("room", currConfInfo[2]);
		request.mHttpCallback = new HttpCallback() {
			@Override
			public void onThreadResponse(Result result) {
				if (0 == result.getResultCode()) { // 成功
					// A response that arrives after the meeting ended is dropped, so old members
					// are not written back into the cleared store.
					if (callState == 0) { // 保证当前会议已经结束(接口回复的比较慢)不让数据再放到数据库的处理
						return;
					}

					try {
						JSONObject json = new JSONObject(result.getJsonResult());
						RKCloudLog.d(TAG, "syncMeetingInfo---get meeting info--content:" + json.getString("result"));
						// Passes the raw "result" string to the main-thread handler, which parses
						// it and schedules the next sync.
						Message msg = handler.obtainMessage();
						msg.what = UPDATE_CONF_INFO;
						msg.obj = json.getString("result");
						msg.sendToTarget();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onThreadProgress(Progress progress) {
			}
		};

		RKCloud.rkCloudHttpKit.multiVoiceRequest(request);
		RKCloudLog.d(TAG, "----------syncMeetingInfo--end----------");
	}

	/**
	 * 处理会议成员状态变化
	 * 
	 * @param userName
	 *            成员账号
	 * @param state
	 *            成员状态
	 */
	private synchronized void onMemberStateChanged(String userName, int state) {
		// State codes follow the conference events: 1 joined (inserted), 2 left (deleted), 4 muted
		// and 3 unmuted (is_mute set to 1 or 0).
		if (1 == state) { // 加入
			RKCloudMeetingUserBean user = new RKCloudMeetingUserBean();
			user.attendeeAccount = userName;
			meetingUserDao.insertUser(user);
		} else if (2 == state) { // 离开
			meetingUserDao.deleteUser(userName);
		} else if (4 == state || 3 == state) { // 静音操作
			ContentValues values = new ContentValues();
			values.put("is_mute", 4 == state ? 1 : 0);
			meetingUserDao.updateUser(userName, values);
			// Only this user's own mute events change selfMuted; the comparison ignores case.
			if (userName.equalsIgnoreCase(RKCloud.getUserName())) {
				selfMuted = 4 == state;
			}
		}

		// The listener is called after the store is updated, so getAttendeeInfos inside the
		// callback already reflects the change.
		if (null != stateCallBack) {
			stateCallBack.onConfMemberStateChangeCallBack(userName, state);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////多线程管理//////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////
	private static final int UPDATE_CONF_STATE = 1;
	/**
	 * Handler message codes: 1 posts a call state to the callback, 2 carries a member event map, 3
	 * triggers a sync, and 4 carries fetched meeting info for parsing.
	 */
	private static final int CONF_MEM_STATE = 2;
	private static final int PERIOD_SYNC_CONFINFO = 3;
	private static final int UPDATE_CONF_INFO = 4;

	// ******************************************************************//
	// *************************Timer*********************************//
	// ******************************************************************//
	/** 呼叫超时计时器，超时时间:45s */
	private final class DialTimer {
		/**
		 * Created afresh on each start; stop cancels it for good.
		 */
		private Timer timer = null;

		/**
		 * If still running after 45000 ms, reports (4, 4003) and resets the call. The connected
		 * event cancels it before that.
		 */
		public final void start() {
			RKCloudLog.d(TAG, "start---dialtimer schedule begin");
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					sendCallStateMessage(4, 4003);
					RKCloudLog.d(TAG, "start--dialtimer call expire time, roomid=" + currConfInfo[1] + currConfInfo[2]);
					resetCallState();
				}
			}, 45000);
			RKCloudLog.d(TAG, "start---dialtimer schedule end");
		}

		public final void stop() {
			timer.cancel();
			RKCloudLog.d(TAG, "stop---dialtimer cancle");
		}
	}

	// ******************************************************************//
	// *************************Timer*********************************//
	// ******************************************************************//
	private final class HangupTimer {
		private Timer timer = null;

		/**
		 * The timer is created with the object; hangup makes a new HangupTimer for each attempt.
		 */
		public HangupTimer() {
			timer = new Timer();
		}

		public final void start() {
			RKCloudLog.d(TAG, "----------start---hanguptimer schedule begin----------");
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// If no hang-up event has reset the call within 2000 ms, the call is ended
					// locally with state 4, reason 0.
					if (callState != 0) { // 链路2s内无回应，视为挂断
						callState = 4;
						sendCallStateMessage(callState, 0);
						resetCallState();
					}
				}
			}, 2000);
			RKCloudLog.d(TAG, "----------start---hanguptimer schedule end----------");
		}

		public final void stop() {
			timer.cancel();
			RKCloudLog.d(TAG, "----------stop---hanguptimer cancle----------");
		}

	}

	/**
	 * dialTimer is created in realDial and stopped on connection. hangupTimer is created in hangup
	 * and stopped by the hang-up event. resetCallState stops and nulls both.
	 */
	private DialTimer dialTimer;
	private HangupTimer hangupTimer;

	/**
	 * 在主线程中处理状态通知和会议信息
	 */
	private Handler handler = new Handler(RKCloud.context.getMainLooper(), new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			// Call states posted from HTTP, timer and JNI threads reach the callback here, on the
			// main looper.
			if (msg.what == UPDATE_CONF_STATE) {
				if (null != stateCallBack) {
					stateCallBack.onCallStateCallback(msg.arg1, msg.arg2);
				}
			} else if (msg.what == CONF_MEM_STATE) {
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) msg.obj;
				String userName = map.get("userName");
				int state;
				try {
					// A state that is not numeric drops the event, and onMemberStateChanged is not
					// called.
					state = Integer.parseInt(map.get("state"));
				} catch (NumberFormatException e) {
					RKCloudLog.w(TAG, "handleMessage--member state is error: " + e.getMessage());
					return false;
				}
				onMemberStateChanged(userName, state);
			} else if (msg.what == PERIOD_SYNC_CONFINFO) {
				// A sync queued before the meeting ended is ignored once callState is back to 0.
				if (callState != 0) {
					syncMeetingInfo();
				}
			} else if (msg.what == UPDATE_CONF_INFO) {
				// 解析会议信息，并定时再次同步
				RKCloudLog.d(TAG, "----------parseMeetingInfos--begin----------");
				boolean hascurrUser = false;
				String result = (String) msg.obj;
				boolean isSuccess = true;
				List<RKCloudMeetingUserBean> users = null;
				try {
					JSONObject content = new JSONObject(result);
					// These fields are read and discarded. A value of the wrong type still throws,
					// sending parsing to the catch and counting as failure.
					if (content.has("uid")) {
						content.getString("uid");
					}
					if (content.has("un")) {
						content.getString("un");
					}
					if (content.has("cnflock")) {
						content.getInt("cnflock");
					}
					if (content.has("cnfmute")) {
						content.getInt("cnfmute");
					}
					if (content.has("cnfstatus")) {
						content.getInt("cnfstatus");
					}
					if (content.has("cnfid")) {
						content.getString("cnfid");
					}

					// When "mbs" is absent, new JSONArray("") throws, so the sync counts as failed
					// and is retried after one minute.
					JSONArray mbs = new JSONArray(content.has("mbs") ? content.getString("mbs") : "");
					int len = mbs.length();
					if (len > 0) {
						users = new ArrayList<RKCloudMeetingUserBean>(len);
						JSONObject mbUser;

						for (int i = 0; i < len; i++) {
							mbUser = mbs.getJSONObject(i);
							RKCloudMeetingUserBean cmu = new RKCloudMeetingUserBean();
							cmu.meetingId = mbUser.has("uid") ? mbUser.getString("uid") : "";
							cmu.attendeeAccount = mbUser.has("un") ? mbUser.getString("un") : "";
							cmu.role = mbUser.has("role") ? mbUser.getInt("role") : 0;
							cmu.state = mbUser.has("ste") ? mbUser.getInt("ste") : 0;
							// Member state 4 is the same muted code used by onMemberStateChanged.
							cmu.isMuted = 4 == cmu.state;

							// The current user is inserted at index 0, so it comes first in the
							// synced list.
							if (cmu.attendeeAccount.equalsIgnoreCase(RKCloud.getUserName())) { // 让自己始终排在第一个
								hascurrUser = true;
								users.add(0, cmu);
							} else {
								users.add(cmu);
							}
						}
					}

				} catch (Exception e) {
					isSuccess = false;
					RKCloudLog.w(TAG, "parseMeetingInfos--exception info=" + e.getMessage());
				}

				if (null == users) {
					users = new ArrayList<RKCloudMeetingUserBean>();
				}

				// Guarantees the current user is in the list even when the server omitted it or
				// parsing failed, using the locally tracked selfMuted.
				if (!hascurrUser) {
					RKCloudMeetingUserBean cmu = new RKCloudMeetingUserBean();
					cmu.meetingId = RKCloud.getUid();
					cmu.attendeeAccount = RKCloud.getUserName();
					cmu.role = 0;
					cmu.isMuted = selfMuted;
					users.add(0, cmu);
				}

				// Replaces the stored members with this list, so members missing from the server's
				// list are removed.
				meetingUserDao.syncAllUsers(users);

				if (null != stateCallBack) {
					stateCallBack.onConfStateSYNCallBack();
				}

				// The next sync runs in 300000 ms after a successful parse, or in 60000 ms after a
				// failure.
				handler.sendEmptyMessageDelayed(PERIOD_SYNC_CONFINFO, isSuccess ? 5 * 60 * 1000 : 60 * 1000);
				RKCloudLog.d(TAG, "----------parseMeetingInfos--end----------");
			}

			return false;
		}

	});

	// /////////////////////////////////////////////////////////////////

	private void sendCallStateMessage(int callstate, int reasoncode) {
		// Posting instead of calling lets sendCallStateMessage be used from any thread while the
		// callback still runs on the main looper.
		Message callStateMsg = handler.obtainMessage();
		callStateMsg.what = UPDATE_CONF_STATE;
		callStateMsg.arg1 = callstate;
		callStateMsg.arg2 = reasoncode;
		callStateMsg.sendToTarget();
	}

	/**
	 * Puts everything back to idle: callState 0, callNo -1, empty room info and members, stopped
	 * timers, normal audio and no pending syncs. stateCallBack is kept.
	 */
	private void resetCallState() {
		mExtension = null;
		callState = 0;
		meetingStartTime = 0;
		callNo = -1;
		dialOut = false;
		// A new array is assigned, so timer or HTTP code that later reads currConfInfo sees nulls
		// rather than old room values.
		currConfInfo = new String[] { null, null, null };
		selfMuted = false;
		confCode = null;
		meetingUserDao.clearAllUsers();
		dialStartTime = 0;
		joinStartTime = 0;
		// Stopping the timers keeps a leftover 45 s or 2 s task from ending a later call.
		if (null != dialTimer) {
			dialTimer.stop();
			dialTimer = null;
		}
		if (null != hangupTimer) {
			hangupTimer.stop();
			hangupTimer = null;
		}

		// Leaves communication mode only here, after any connected state has been cleared.
		setAudioMode(false);
		handler.removeMessages(PERIOD_SYNC_CONFINFO);
	}

	/**
	 * 在子线程中向会议房间拨号
	 * 
	 * @param roomId
	 *            房间号（前缀+房间号码）
	 * @param rsHost
	 *            RS地址
	 * @param userProfile
	 *            用户信息（uid:密码）
	 * @param extension
	 *            附加命令，仅用于日志
	 */
	private void realDial(final String roomId, final String rsHost, final String userProfile, final String extension) {
		RKCloudLog.d(TAG, "----------realDial--begin----------");
		// Registers this object with the engine again before each dial, so this manager's onEvent
		// receives this call's status events.
		jni.changeListener(this, RKCloud.context);
		new Thread(new Runnable() {
			@Override
			public void run() {

				// Guards against a second dial while callNo already holds an engine call. The
				// timeout timer starts before jni.dail so that a blocking dial is still bounded.
				if (-1 == callNo) {
					dialTimer = new DialTimer();
					dialTimer.start(); // 启动呼叫超时计时器
					final String cmd = "/nortp";
					jni.setcallerid(RKCloud.getUserName(), RKCloud.getUid());
					callNo = jni.dail(roomId, rsHost, userProfile, cmd, "");
					RKCloudLog.d(TAG, String.format("dial--roomid=%s,rsHost=%s,user=%s,cmd=%s, iaxno=%s", roomId, rsHost, RKCloud.getUid(), extension, callNo));
				}
			}
		}).start();

		RKCloudLog.d(TAG, "----------realDial--end----------");
	}

	/**
	 * 挂断会议
	 * 
	 */
	public synchronized void hangup() {
		RKCloudLog.d(TAG, "----------hangup--begin----------");
		// With an engine call, the 2 s fallback timer starts just before jni.hangup on a
		// background thread. Without one, local state is reset at once.
		if (callNo != -1) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (-1 != callNo) {
						hangupTimer = new HangupTimer();
						hangupTimer.start();
						RKCloudLog.d(TAG, String.format("hangup--iaxno=%s", callNo));
						jni.hangup(callNo);
					}
				}
			}).start();
		} else { // callno异常
			resetCallState();
		}

		RKCloudLog.d(TAG, "----------hangup--end----------");
	}

	/**
	 * 自己静音
	 * 
	 * @param mutestatus
	 *            true(静音) / false (取消静音)
	 */
	public synchronized void mute(final boolean mutestatus) {
		RKCloudLog.d(TAG, "----------mute--begin----------");
		// Ignored without an engine call. The mute takes effect locally only when the resulting
		// member event (3 or 4) comes back.
		if (-1 == callNo) {
			return;
		}
		// For example, uid "u1" sends "CNF MUTE u1" or "CNF UNMUTE u1" as text on the call.
		final String cmd = mutestatus ? String.format("CNF MUTE %s", RKCloud.getUid()) : String.format("CNF UNMUTE %s", RKCloud.getUid());
		jni.SendText(callNo, cmd);
		RKCloudLog.d(TAG, String.format("mute--mutestatus:%s, cmd:%s", mutestatus, cmd));
		RKCloudLog.d(TAG, "----------mute--end----------");
	}

	@Override
	public void onEvent(int eventType, String eventContent) {
		RKCloudLog.i(TAG, String.format("onEvent--type=%s, json=%s", eventType, eventContent));
		// Only type 1 (call state) and type 6 (conference member events) are handled; all other
		// types are logged and ignored.
		switch (eventType) {
		case 0:
			break;
		case 1: {
			// 通话状态通知
			RKCloudLog.d(TAG, "----------procesStateEvent--begin----------");
			// Events that arrive after a reset are ignored, so a late hang-up does not report
			// state 4 twice.
			if (callState == 0) { // 当前通话状态已经为IDLE,则不继续处理
				RKCloudLog.d(TAG, "procesStateEvent--current call status has idle.");
				return;
			}

			RKCloudLog.d(TAG, "procesStateEvent--eventcontent=" + eventContent);

			// Square brackets are replaced with "^" and "*" before the content is parsed as JSON.
			String content = eventContent.replace("[", "^").replace("]", "*");
			try {
				JSONObject js = new JSONObject(content);
				int activity = js.getInt("activity");
				// Every state event updates callNo, which hangup and mute then use.
				callNo = js.getInt("callNo");
				switch (activity) {
				// On connection: the dial timeout is cancelled, timing starts, state 3 is posted,
				// the first sync is queued after 500 ms, and audio switches to communication mode.
				case 4: // 接通
					if (null != dialTimer) { // 停掉呼叫超时计时器
						dialTimer.stop();
					}
					meetingStartTime = System.currentTimeMillis();
					callState = 3;
					sendCallStateMessage(callState, 4000);
					handler.sendEmptyMessageDelayed(PERIOD_SYNC_CONFINFO, 500);
					setAudioMode(true);
					break;
				// The hang-up event cancels the 2 s fallback timer, which already ends the call
				// itself.
				case 0: // 挂断
					if (null != hangupTimer) {
						hangupTimer.stop();
					}
					callState = 4;
					sendCallStateMessage(callState, 0);
					break;
				}
				// Resetting after the switch also covers a state already at 4 from elsewhere;
				// other activities leave the state as it is.
				if (callState == 4) {
					resetCallState();
				}
			} catch (Exception e) {
				RKCloudLog.i(TAG, "procesStateEvent--exception info=" + e.getMessage());

				// A malformed state event ends the meeting with (4, 1) instead of leaving it in an
				// unknown state.
				sendCallStateMessage(4, 1);
				resetCallState();
			}
			RKCloudLog.d(TAG, "----------procesStateEvent--end----------");
			break;
		}
		case 3:
			break;
		case 4:
			break;
		case 6: { // 会议通知，内容以空格分隔，第5、6项为成员账号和状态
			RKCloudLog.d(TAG, "----------processConfEvent--begin----------");
			if (callState == 0) { // 当前通话状态已经为IDLE,则不继续处理
				RKCloudLog.d(TAG, "processConfEvent--current call status has idle.");
				return;
			}
			RKCloudLog.d(TAG, "processConfEvent--content:" + eventContent);
			// Tokens are split on spaces. In "a b c d alice 1", index 4 is the account "alice" and
			// index 5 the state "1"; fewer than six tokens are rejected.
			String[] roominfos = null == eventContent ? new String[0] : eventContent.split(" ");
			if (roominfos.length < 6) {
				RKCloudLog.w(TAG, "processConfEvent--content format is error.");
				break;
			}
			// Without a stateCallBack the event is not posted, so the member store is not updated
			// either.
			if (null != stateCallBack) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("userName", roominfos[4]);
				map.put("state", roominfos[5]);
				Message msg = handler.obtainMessage();
				msg.what = CONF_MEM_STATE;
				msg.obj = map;
				handler.sendMessage(msg);
			}
			RKCloudLog.d(TAG, "----------processConfEvent--end----------");
			break;
		}
		default:
			break;
		}
	}

	/**
	 * 根据情况，设置手机的音频通道
	 * 
	 * @param inCallMode
	 *            是否处于通话中
	 */
	private void setAudioMode(boolean inCallMode) {
		if (inCallMode) {
			// 关闭扬声器
			audioManager.setSpeakerphoneOn(false);
			// MODE_IN_COMMUNICATION exists from HONEYCOMB on; older devices fall back to
			// MODE_IN_CALL. The mode is set only when it differs.
			int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_IN_CALL;
			if (audioManager.getMode() != mode) {
				audioManager.setMode(mode);
			}
		} else {
			// Ending a call always sets MODE_NORMAL and turns the speakerphone off.
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(false);
		}
	}

}

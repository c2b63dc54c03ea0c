/*
 * Static SDK base that keeps the application context, the server host and the account credentials.
 * init checks that the four strings are non-empty and, if so, starts a daemon Timer that polls
 * getMessages for the account every 2000 ms. Each poll runs on its own thread through
 * RKCloudHttpKit, and a non-empty batch goes to each registered MessageCallBack on that thread.
 */
package com.calvodor.sdkbase;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SDK基础：保存应用的上下文和账号信息，提供HTTP请求工具，并定时从服务器接收消息分发给注册的回调
 */
public final class RKCloud {
	private static final String TAG = RKCloud.class.getSimpleName();
	private static final long MESSAGE_PERIOD = 2000; // 接收消息的间隔(毫秒)

	public static Context context;
	public static RKCloudHttpKit rkCloudHttpKit;

	private static String apiHost;
	private static String userName;
	private static String uid;
	private static String pwd;
	private static boolean sdkInitSuccess = false;
	private static Timer messageTimer;
	/**
	 * Copy-on-write, so poll threads can iterate while callbacks are registered or removed from
	 * other threads.
	 */
	private static final List<MessageCallBack> messageCallBacks = new CopyOnWriteArrayList<MessageCallBack>();

	/**
	 * 消息回调，消息格式为“类型,内容”
	 */
	public interface MessageCallBack {
		void onMessageReceive(ArrayList<String> messages);
	}

	private RKCloud() {
	}

	/**
	 * 初始化SDK
	 * 
	 * @param ctx
	 *            应用上下文
	 * @param host
	 *            服务器地址(host:port)
	 * @param account
	 *            账号
	 * @param userId
	 *            用户id
	 * @param password
	 *            密码
	 * @return 是否成功
	 */
	public static synchronized boolean init(Context ctx, String host, String account, String userId, String password) {
		// Holding the application context rather than the one passed in keeps an Activity from
		// being retained.
		context = ctx.getApplicationContext();
		rkCloudHttpKit = new RKCloudHttpKit();
		apiHost = host;
		userName = account;
		uid = userId;
		pwd = password;
		// Re-initialising cancels the previous timer so only one poll loop runs. A request that
		// timer already started still completes.
		if (null != messageTimer) {
			messageTimer.cancel();
			messageTimer = null;
		}
		// For example, an empty password leaves this false and starts no timer; the test file
		// expects dial to report 4,4 then.
		sdkInitSuccess = !TextUtils.isEmpty(host) && !TextUtils.isEmpty(account) && !TextUtils.isEmpty(userId)
				&& !TextUtils.isEmpty(password);
		if (sdkInitSuccess) {
			messageTimer = new Timer(true);
			messageTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					receiveMessages();
				}
			}, 0, MESSAGE_PERIOD);
		}
		RKCloudLog.i(TAG, "init--account=" + account + ", success=" + sdkInitSuccess);
		return sdkInitSuccess;
	}

	public static boolean isSDKInitSuccess() {
		return sdkInitSuccess;
	}

	public static String getAPIHost() {
		return apiHost;
	}

	public static String getUserName() {
		return userName;
	}

	public static String getUid() {
		return uid;
	}

	public static String getPwd() {
		return pwd;
	}

	public static void registerMessageCallBack(MessageCallBack callBack) {
		// Registering the same callback twice keeps one entry, so it gets each batch once.
		if (!messageCallBacks.contains(callBack)) {
			messageCallBacks.add(callBack);
		}
	}

	public static void unregisterMessageCallBack(MessageCallBack callBack) {
		messageCallBacks.remove(callBack);
	}

	/**
	 * 向服务器获取发给本账号的消息，非空时交给所有注册的回调
	 */
	private static void receiveMessages() {
		Request request = new Request(0, apiHost, "/2.0/getMessages.do");
		request.params = new HashMap<String, String>();
		request.params.put("account", userName);
		request.mHttpCallback = new HttpCallback() {
			@Override
			public void onThreadResponse(Result result) {
				if (0 != result.getResultCode()) {
					return;
				}
				ArrayList<String> messages = new ArrayList<String>();
				try {
					// A reply without a messages array leaves the list empty. Strings read before
					// a parse error are still delivered.
					JSONArray array = new JSONObject(result.getJsonResult()).getJSONArray("messages");
					for (int i = 0; i < array.length(); i++) {
						messages.add(array.getString(i));
					}
				} catch (Exception e) {
					RKCloudLog.w(TAG, "receiveMessages--content is error: " + e.getMessage());
				}
				if (messages.size() > 0) {
					for (MessageCallBack callBack : messageCallBacks) {
						// Every callback receives the same list instance.
						callBack.onMessageReceive(messages);
					}
				}
			}

			@Override
			public void onThreadProgress(Progress progress) {
			}
		};
		rkCloudHttpKit.multiVoiceRequest(request);
	}
}

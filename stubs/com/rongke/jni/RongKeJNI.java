/*
 * Stand-in for the native voice engine (RongKeJNI), which can't be had here. It carries no audio:
 * it joins and leaves rooms on the voice side of the stub meeting server (stubs/meetingserver),
 * passes CNF commands on, and reports the room's events to its listener from its own thread.
 */
package com.rongke.jni;

import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class RongKeJNI {
	private static final long POLL_PERIOD = 200;
	private static RongKeJNI instance;
	private static int lastCallno = 0;

	public interface StatusListener {
		void onEvent(int eventType, String eventContent);
	}

	private volatile StatusListener listener;
	private String callerName;
	private volatile int currentCallno = -1;
	private String rsHost;
	private String roomId;
	private String uid;

	public static synchronized RongKeJNI getInstance() {
		if (null == instance) {
			instance = new RongKeJNI();
		}
		return instance;
	}

	public void initialize(StatusListener statusListener, Context context) {
		listener = statusListener;
	}

	public void changeListener(StatusListener statusListener, Context context) {
		listener = statusListener;
	}

	public int getCurrentCallno() {
		return currentCallno;
	}

	public void setcallerid(String name, String callerUid) {
		callerName = name;
	}

	/** Joins the room; returns the call number, or -1 when the voice side refuses or can't be reached. */
	public synchronized int dail(String room, String host, String userProfile, String cmd, String ext) {
		String userId = userProfile.split(":")[0];
		String since = currentCallno >= 0 ? null : voice(host, "join", room, "uid", userId, "account", callerName);
		if (null == since) {
			return -1;
		}
		rsHost = host;
		roomId = room;
		uid = userId;
		final int callNo = ++lastCallno;
		currentCallno = callNo;
		final int first = Integer.parseInt(since.trim());
		new Thread(new Runnable() {
			@Override
			public void run() {
				readEvents(callNo, first);
			}
		}).start();
		return callNo;
	}

	public synchronized void hangup(int callNo) {
		if (callNo == currentCallno) {
			voice(rsHost, "leave", roomId, "uid", uid, "account", callerName);
			currentCallno = -1;
		}
	}

	public synchronized void SendText(int callNo, String text) {
		if (callNo == currentCallno) {
			voice(rsHost, "text", roomId, "uid", uid, "text", text);
		}
	}

	private void readEvents(int callNo, int since) {
		String host = rsHost;
		String room = roomId;
		sleep();
		listener.onEvent(1, String.format("{\"activity\":4,\"callNo\":%d}", callNo));
		while (callNo == currentCallno) {
			String events = voice(host, "events", room, "since", String.valueOf(since));
			if (null != events) {
				for (String event : events.split("\n")) {
					if (!event.isEmpty() && callNo == currentCallno) {
						since++;
						listener.onEvent(6, event);
					}
				}
			}
			sleep();
		}
		listener.onEvent(1, String.format("{\"activity\":0,\"callNo\":%d}", callNo));
	}

	private static void sleep() {
		try {
			Thread.sleep(POLL_PERIOD);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** GET http://host/voice/action?room=..&k=v..; the reply's text, or null on failure. */
	private static String voice(String host, String action, String room, String... params) {
		try {
			StringBuilder url = new StringBuilder("http://").append(host).append("/voice/").append(action)
					.append("?room=").append(URLEncoder.encode(room, "UTF-8"));
			for (int i = 0; i < params.length; i += 2) {
				url.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
			try (InputStream in = conn.getInputStream()) {
				return new String(in.readAllBytes(), "UTF-8");
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}
}

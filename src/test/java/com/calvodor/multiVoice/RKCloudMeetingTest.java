/*
 * Robolectric tests that drive RKCloudMeeting and its manager as an app would, against a
 * MeetingServer started once per class. setUp initialises RKCloud as alice and the meeting SDK,
 * recording invites. The callbacks append "state,code" and "account,state" strings to
 * copy-on-write lists. await polls a condition while idling the main looper, where the manager's
 * callbacks arrive. tearDown hangs up a live call and releases the SDK before the next test.
 */
package com.calvodor.multiVoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.calvodor.multiVoice.interfaces.RKCloudMeetingInviteCallBack;
import com.calvodor.multiVoice.interfaces.RKCloudMeetingRequestCallBack;
import com.calvodor.multiVoice.interfaces.RKCloudMeetingStateCallBack;
import com.calvodor.sdkbase.RKCloud;
import com.rongke.jni.RongKeJNI;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import meetingserver.MeetingServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

/** The jobs, each through the library's entry as an app calls it, against the stub meeting server. */
@RunWith(RobolectricTestRunner.class)
public class RKCloudMeetingTest {
	private static MeetingServer server;
	private static String host;

	private final List<String> states = new CopyOnWriteArrayList<String>();
	private final List<String> members = new CopyOnWriteArrayList<String>();
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private final List<List<RKCloudMeetingInvitedInfoBean>> invites = new CopyOnWriteArrayList<List<RKCloudMeetingInvitedInfoBean>>();
	/**
	 * Count of member syncs, raised by the sync callback and polled by await.
	 */
	private volatile int syncs = 0;
	private RKCloudMeetingManager manager;

	private final RKCloudMeetingStateCallBack stateCallBack = new RKCloudMeetingStateCallBack() {
		public void onCallStateCallback(int state, int ec) {
			states.add(state + "," + ec);
		}

		public void onConfStateChangeCallBack() {
		}

		public void onConfMemberStateChangeCallBack(String sdkid, int state) {
			members.add(sdkid + "," + state);
		}

		public void onConfStateSYNCallBack() {
			syncs++;
		}
	};

	private final RKCloudMeetingRequestCallBack requestCallBack = new RKCloudMeetingRequestCallBack() {
		public void onSuccess(Object object) {
			requests.add("ok");
		}

		public void onFailed(int errcode) {
			requests.add(String.valueOf(errcode));
		}
	};

	@BeforeClass
	public static void startServer() throws Exception {
		server = new MeetingServer(0);
		// start's return value is used as the port in every URL the tests build.
		host = "localhost:" + server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		// RKCloud is initialised before the meeting SDK, as the entry requires, and starts polling
		// messages for alice.
		RKCloud.init(RuntimeEnvironment.getApplication(), host, "alice", "u1", "p1");
		RKCloudMeeting.init(new RKCloudMeetingInviteCallBack() {
			public void onInviteToMeeting(List<RKCloudMeetingInvitedInfoBean> invitedInfos) {
				invites.add(invitedInfos);
			}
		});
		manager = RKCloudMeeting.getMeetingManager();
	}

	@After
	public void tearDown() throws Exception {
		// A call number of 0 or more means a call is still up; the hangup test expects -1 after
		// hangup.
		if (RongKeJNI.getInstance().getCurrentCallno() >= 0) {
			manager.hangup();
			// Waiting for 4,0 keeps the next test from starting during a call.
			await(contains(states, "4,0"));
		}
		RKCloudMeeting.release();
		// The manager is one per process; each test has a new application, so it starts a new one.
		Field instance = RKCloudMeetingManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	public void dialConnectsInCallAudioAndRefusesASecondDial() throws Exception {
		manager.dial("weekly", stateCallBack);
		// 1,4000 is reported synchronously, before the looper runs. 2,0 and the connected 3,4000
		// follow through the looper.
		assertEquals(Arrays.asList("1,4000"), states);
		await(contains(states, "3,4000"));
		assertEquals(Arrays.asList("1,4000", "2,0", "3,4000"), states);
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager().getMode());

		// A second dial during the call is refused at once with 4,9.
		manager.dial("other", stateCallBack);
		assertEquals("4,9", states.get(3));
	}

	@Test
	public void dialReportsBadIdsUninitialisedSdkAndRoomFailure() throws Exception {
		manager.dial("", stateCallBack);
		// %51d pads 1 to 51 characters. Like the empty id, that id is refused with 4,3, while the
		// call with a null callback records nothing.
		manager.dial(String.format("%51d", 1), stateCallBack);
		manager.dial("weekly", null);
		assertEquals(Arrays.asList("4,3", "4,3"), states);

		RKCloud.init(RuntimeEnvironment.getApplication(), host, "alice", "u1", "");
		// The empty password makes isSDKInitSuccess false, so dial reports 4,4.
		manager.dial("weekly", stateCallBack);
		assertEquals("4,4", states.get(2));

		// Opening and closing a ServerSocket yields a port with no listener, so the room request
		// fails. The test expects 1,4000, then 4,1 from the looper, and no meeting info.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		RKCloud.init(RuntimeEnvironment.getApplication(), "localhost:" + closed.getLocalPort(), "alice", "u1", "p1");
		manager.dial("weekly", stateCallBack);
		await(contains(states, "4,1"));
		assertEquals(Arrays.asList("4,3", "4,3", "4,4", "1,4000", "4,1"), states);
		assertNull(manager.getMeetingInfo());
	}

	@Test
	public void joinFromInviteConnectsAndPassesTheMeetingOn() throws Exception {
		String room = room("standup");
		RKCloudMeetingInvitedInfoBean bean = RKCloudMeetingInvitedInfoBean
				.parseJson(new JSONObject().put("meetingid", StringCipher.encrypt(room)).put("extension", "agenda").toString());
		// Joining reports 5,4000 first, and the invite's extension becomes the meeting info's
		// extension.
		manager.joinMeeting(bean, stateCallBack);
		assertEquals(Arrays.asList("5,4000"), states);
		await(contains(states, "3,4000"));
		assertEquals("agenda", manager.getMeetingInfo().extension);

		// An invite sent by one who joined carries the meeting id that the next one can join.
		manager.inviteAttendees(Arrays.asList("carol"), null, requestCallBack);
		await(contains(requests, "ok"));
		// Ciphertexts differ on each encryption, so carol's invite is checked by decrypting it
		// back to the room.
		assertEquals(room, StringCipher.decrypt(invitesFor("carol").get(0).meetingId));
	}

	@Test
	public void joinRejectsMeetingIdsThatDoNotDecryptToARoom() {
		RKCloudMeetingInvitedInfoBean bean = new RKCloudMeetingInvitedInfoBean();
		bean.meetingId = "not a meeting";
		// Three refusals with 4,3: a string that does not decrypt, one that decrypts but lacks the
		// rs/prefix/room shape that room() returns, and a null bean.
		manager.joinMeeting(bean, stateCallBack);
		bean.meetingId = StringCipher.encrypt("host/room");
		manager.joinMeeting(bean, stateCallBack);
		manager.joinMeeting(null, stateCallBack);
		assertEquals(Arrays.asList("4,3", "4,3", "4,3"), states);
		assertNull(manager.getMeetingInfo());
	}

	@Test
	public void inviteSendsTheMeetingToEachAccountOnceInAMeeting() throws Exception {
		// Before any meeting, the invite fails with 4001.
		manager.inviteAttendees(Arrays.asList("bob"), "", requestCallBack);
		manager.dial("review", stateCallBack);
		await(contains(states, "3,4000"));
		// These three lists are refused with 3 and send nothing. One names the own account in
		// other case, one names bob twice up to case and spaces, and one is empty.
		manager.inviteAttendees(Arrays.asList("bob", "Alice"), "", requestCallBack);
		manager.inviteAttendees(Arrays.asList("bob", " Bob"), "", requestCallBack);
		manager.inviteAttendees(Collections.<String>emptyList(), "", requestCallBack);
		// Only this call succeeds. Bob's single received invite shows that " Bob" reaches bob and
		// carries slides.
		manager.inviteAttendees(Arrays.asList(" Bob"), "slides", requestCallBack);
		await(contains(requests, "ok"));
		assertEquals(Arrays.asList("4001", "3", "3", "3", "ok"), requests);

		List<RKCloudMeetingInvitedInfoBean> received = invitesFor("bob");
		assertEquals(1, received.size());
		assertEquals("slides", received.get(0).extension);
		assertEquals(room("review"), StringCipher.decrypt(received.get(0).meetingId));
		// The last successful invite's extension replaces the meeting info's extension.
		assertEquals("slides", manager.getMeetingInfo().extension);
	}

	@Test
	public void receivedInvitesReachTheCallbackOnceABatch() {
		String invite = "{\"meetingid\":\"m1\",\"extension\":\"e, with comma\"}";
		// Messages split at the first comma, so commas in the content survive. Only INV messages
		// whose JSON holds meetingid become beans, here m1 and m2 in order.
		manager.onMessageReceive(new ArrayList<String>(Arrays.asList("INV," + invite, "INV,not json", "TXT," + invite,
				"no comma", "INV,{\"meetingid\":\"m2\"}")));
		// A batch with no valid invite gives no callback, so only one list is recorded.
		manager.onMessageReceive(new ArrayList<String>(Arrays.asList("INV,{}", "TXT,hello")));

		assertEquals(1, invites.size());
		assertEquals(2, invites.get(0).size());
		assertEquals("m1", invites.get(0).get(0).meetingId);
		assertEquals("e, with comma", invites.get(0).get(0).extension);
		assertEquals("m2", invites.get(0).get(1).meetingId);
	}

	@Test
	public void meetingInfoAndTimeFollowTheCall() throws Exception {
		assertNull(manager.getMeetingInfo());
		assertEquals(0, manager.getMeetingProgressTime());
		manager.dial("info", stateCallBack);
		// callState is 1 as soon as dial returns and 3 once connected.
		assertEquals(1, manager.getMeetingInfo().callState);
		await(contains(states, "3,4000"));
		assertEquals(3, manager.getMeetingInfo().callState);
		Thread.sleep(1100);
		long seconds = manager.getMeetingProgressTime();
		// After 1.1 s connected, the progress time in seconds is expected to lie in [1, 3).
		assertTrue(seconds >= 1 && seconds < 3);
	}

	@Test
	public void attendeesComeFromTheSyncAndMemberEvents() throws Exception {
		// carol enters the room directly through her own engine before alice dials.
		RongKeJNI carol = joinAs("carol", "u2", "sync");
		manager.dial("sync", stateCallBack);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return syncs > 0;
			}
		});
		// After the sync the attendees are alice then carol, with carol's meetingId holding her
		// uid u2.
		assertEquals(Arrays.asList("alice", "carol"), new ArrayList<String>(manager.getAttendeeInfos().keySet()));
		assertEquals("u2", manager.getAttendeeInfos().get("carol").meetingId);

		carol.hangup(carol.getCurrentCallno());
		// Member state 2 for carol removes her from the attendees.
		await(contains(members, "carol,2"));
		assertEquals(Arrays.asList("alice"), new ArrayList<String>(manager.getAttendeeInfos().keySet()));
	}

	@Test
	public void muteFollowsTheOwnMemberEvent() throws Exception {
		manager.dial("mute", stateCallBack);
		await(contains(members, "alice,1"));
		// mute(true) is expected to bring own member state 4 and isMuted true; mute(false) brings
		// state 3 and false.
		manager.mute(true);
		await(contains(members, "alice,4"));
		assertTrue(manager.getAttendeeInfos().get("alice").isMuted);
		manager.mute(false);
		await(contains(members, "alice,3"));
		assertFalse(manager.getAttendeeInfos().get("alice").isMuted);
	}

	@Test
	public void hangupEndsTheCallForUsAndTheOthers() throws Exception {
		RongKeJNI carol = joinAs("carol", "u3", "bye");
		final List<String> carolEvents = new CopyOnWriteArrayList<String>();
		carol.changeListener(new RongKeJNI.StatusListener() {
			public void onEvent(int eventType, String eventContent) {
				carolEvents.add(eventContent);
			}
		}, null);
		manager.dial("bye", stateCallBack);
		await(contains(members, "alice,1"));
		manager.hangup();
		await(contains(states, "4,0"));
		// Hanging up clears the meeting info and the attendees, and returns audio to normal and
		// the call number to -1.
		assertNull(manager.getMeetingInfo());
		assertTrue(manager.getAttendeeInfos().isEmpty());
		assertEquals(AudioManager.MODE_NORMAL, audioManager().getMode());
		assertEquals(-1, RongKeJNI.getInstance().getCurrentCallno());
		// carol's engine is expected to see alice, uid u1, with state 2. split("/")[2] is the room
		// part of rs/prefix/room.
		await(contains(carolEvents, "CNF MEMBER " + room("bye").split("/")[2] + " u1 alice 2"));
		carol.hangup(carol.getCurrentCallno());
	}

	@Test
	public void dialWithoutConnectTimesOut() throws Exception {
		RKCloudMeetingInvitedInfoBean bean = new RKCloudMeetingInvitedInfoBean();
		// A room path that never connects: after 5,4000 the call ends with 4,4003, so await gets
		// 50 s instead of 10.
		bean.meetingId = StringCipher.encrypt(host + "/cnf/999");
		manager.joinMeeting(bean, stateCallBack);
		await(contains(states, "4,4003"), 50000);
		assertEquals(Arrays.asList("5,4000", "4,4003"), states);
		assertNull(manager.getMeetingInfo());
	}

	@Test
	public void entryHandsReceivedInvitesToTheAppUntilReleased() throws Exception {
		String invite = new JSONObject().put("meetingid", "m3").put("extension", "").toString();
		get("/2.0/pushMessage.do?type=INV&dest=alice&text=" + URLEncoder.encode(invite, "UTF-8"));
		await(new Callable<Boolean>() {
			public Boolean call() {
				return invites.size() > 0;
			}
		});
		assertEquals("m3", invites.get(0).get(0).meetingId);
		RKCloudMeeting.release();
		// After release the entry returns null, so the second release in tearDown does nothing.
		assertNull(RKCloudMeeting.getMeetingManager());
	}

	private static AudioManager audioManager() {
		return (AudioManager) RKCloud.context.getSystemService(Context.AUDIO_SERVICE);
	}

	/** "rs/prefix/room" of a conference id, as getRoom gives it. */
	private static String room(String conferenceId) throws Exception {
		// type=1 is the GET_ROOM value. The reply's rs, prefix and room fields are joined with
		// slashes.
		JSONObject room = get("/2.0/getRoom.do?type=1&room=" + conferenceId);
		return room.getString("rs") + "/" + room.getString("prefix") + "/" + room.getString("room");
	}

	/** A second party's engine in the room of that conference id. */
	private static RongKeJNI joinAs(String account, String uid, String conferenceId) throws Exception {
		String[] room = room(conferenceId).split("/");
		RongKeJNI engine = new RongKeJNI();
		engine.initialize(new RongKeJNI.StatusListener() {
			public void onEvent(int eventType, String eventContent) {
			}
		}, null);
		engine.setcallerid(account, uid);
		// A positive return is asserted before the engine is handed back.
		assertTrue(engine.dail(room[1] + room[2], room[0], uid + ":pwd", "/nortp", "") > 0);
		return engine;
	}

	private static List<RKCloudMeetingInvitedInfoBean> invitesFor(String account) throws Exception {
		List<RKCloudMeetingInvitedInfoBean> beans = new ArrayList<RKCloudMeetingInvitedInfoBean>();
		JSONArray messages = get("/2.0/getMessages.do?account=" + account).getJSONArray("messages");
		for (int i = 0; i < messages.length(); i++) {
			// Each message must be an INV; substring(4) drops the "INV," prefix before parsing.
			assertTrue(messages.getString(i).startsWith("INV,"));
			beans.add(RKCloudMeetingInvitedInfoBean.parseJson(messages.getString(i).substring(4)));
		}
		return beans;
	}

	private static JSONObject get(String path) throws Exception {
		InputStream in = new URL("http://" + host + path).openStream();
		try {
			// With \A as the delimiter, Scanner returns the whole stream as one token.
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		} finally {
			in.close();
		}
	}

	private static Callable<Boolean> contains(final List<String> list, final String item) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return list.contains(item);
			}
		};
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		await(condition, 10000);
	}

	/** Runs the main looper, as an app's main thread would, until the condition holds. */
	private static void await(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.call()) {
			// Fails the test once the deadline passes without the condition holding.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// idleFor runs the tasks due within 50 ms of the main looper's simulated clock, and
			// the sleep gives the SDK's own threads real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		// A last idle runs tasks posted as the condition turned true, so the asserts that follow
		// see their effects.
		shadowOf(Looper.getMainLooper()).idle();
	}
}

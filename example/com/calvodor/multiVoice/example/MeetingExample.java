/*
 * Runs one side of a voice meeting under Robolectric, reading its arguments from the example
 * system property. It initialises RKCloud and the meeting SDK, then either dials the given
 * conference and invites the listed accounts once connected, or joins the first invite that
 * arrives. The state callback records the connect time and the end of the call. The run loop polls
 * those fields while pumping the main looper, printing the meeting and then hanging up at set
 * fractions of the requested duration.
 */
package com.calvodor.multiVoice.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvodor.multiVoice.RKCloudMeeting;
import com.calvodor.multiVoice.RKCloudMeetingInvitedInfoBean;
import com.calvodor.multiVoice.RKCloudMeetingManager;
import com.calvodor.multiVoice.RKCloudMeetingUserBean;
import com.calvodor.multiVoice.interfaces.RKCloudMeetingInviteCallBack;
import com.calvodor.multiVoice.interfaces.RKCloudMeetingRequestCallBack;
import com.calvodor.multiVoice.interfaces.RKCloudMeetingStateCallBack;
import com.calvodor.sdkbase.RKCloud;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's part, run under Robolectric:
 * -Dexample="account uid password host:port seconds [conferenceId account...]". With a conference id
 * it dials and invites the accounts, else it waits for an invite and joins the first one; it prints the
 * meeting halfway through the given seconds after the meeting connects, and hangs up at their end.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingExample {
	private RKCloudMeetingManager manager;
	/**
	 * Wall-clock time of state 3. Zero means not yet connected, which keeps the loop's elapsed
	 * time at zero.
	 */
	private volatile long connectedAt = 0;
	private volatile boolean joined = false;
	/**
	 * Set on state 4, which ends the run loop. The test file expects dial and join failures to be
	 * reported as state 4 as well, so a failed call also stops the example.
	 */
	private volatile boolean ended = false;
	/**
	 * Never reset, so the dialling side mutes itself only for the first other member that joins.
	 */
	private boolean muted = false;

	@Test
	public void run() throws Exception {
		// With the property unset, the empty string splits into one element and the usage line is
		// printed.
		final String[] args = System.getProperty("example", "").trim().split("\\s+");
		if (args.length < 5) {
			System.out.println("usage: -Dexample=\"account uid password host:port seconds [conferenceId account...]\"");
			return;
		}
		final String account = args[0];
		// A sixth argument, the conference id, switches to dialling. Any further arguments are the
		// accounts to invite.
		final boolean dialling = args.length > 5;
		RKCloud.init(RuntimeEnvironment.getApplication(), args[3], account, args[1], args[2]);

		final RKCloudMeetingStateCallBack stateCallBack = new RKCloudMeetingStateCallBack() {
			public void onCallStateCallback(int state, int ec) {
				System.out.println(account + ": state " + state + " (" + ec + ")");
				if (3 == state) {
					connectedAt = System.currentTimeMillis();
					if (dialling) {
						// The accounts after the conference id. With none the list is empty, and
						// the test file expects inviteAttendees to refuse an empty list with code
						// 3.
						List<String> invitees = Arrays.asList(args).subList(6, args.length);
						manager.inviteAttendees(invitees, "", new RKCloudMeetingRequestCallBack() {
							public void onSuccess(Object object) {
								System.out.println(account + ": invited " + invitees);
							}

							public void onFailed(int errcode) {
								System.out.println(account + ": invite failed (" + errcode + ")");
							}
						});
					}
				} else if (4 == state) {
					ended = true;
				}
			}

			public void onConfStateChangeCallBack() {
			}

			public void onConfMemberStateChangeCallBack(String sdkid, int state) {
				System.out.println(account + ": member " + sdkid + " state " + state);
				// The dialling side mutes itself once another member joins, and unmutes once muted.
				if (dialling && 1 == state && !muted && !sdkid.equalsIgnoreCase(account)) {
					muted = true;
					manager.mute(true);
				} else if (dialling && 4 == state && sdkid.equalsIgnoreCase(account)) {
					manager.mute(false);
				}
			}

			public void onConfStateSYNCallBack() {
				System.out.println(account + ": members synced " + manager.getAttendeeInfos().keySet());
			}
		};

		RKCloudMeeting.init(new RKCloudMeetingInviteCallBack() {
			public void onInviteToMeeting(List<RKCloudMeetingInvitedInfoBean> invitedInfos) {
				System.out.println(account + ": " + invitedInfos.size() + " invite(s)");
				// joined stops later invite batches from starting a second join. Only the first
				// bean of the first batch is used.
				if (!dialling && !joined) {
					joined = true;
					manager.joinMeeting(invitedInfos.get(0), stateCallBack);
				}
			}
		});
		manager = RKCloudMeeting.getMeetingManager();
		if (dialling) {
			manager.dial(args[5], stateCallBack);
		} else {
			System.out.println(account + ": waiting for an invite");
		}

		// Example: seconds 20 prints the meeting after 10 000 ms connected and hangs up after 20
		// 000 ms. The loop then runs until state 4 arrives; on the waiting side, with no invite,
		// it keeps waiting.
		long seconds = Long.parseLong(args[4]);
		boolean printed = false;
		boolean hungUp = false;
		while (!ended) {
			long inMeeting = connectedAt > 0 ? System.currentTimeMillis() - connectedAt : 0;
			if (!printed && inMeeting > seconds * 500) {
				printed = true;
				System.out.println(account + ": in meeting, state " + manager.getMeetingInfo().callState + ", "
						+ manager.getMeetingProgressTime() + " s");
				for (RKCloudMeetingUserBean user : manager.getAttendeeInfos().values()) {
					System.out.println(account + ": attendee " + user.attendeeAccount + " (" + user.meetingId + ") muted="
							+ user.isMuted);
				}
			}
			if (!hungUp && inMeeting > seconds * 1000) {
				hungUp = true;
				manager.hangup();
			}
			// The manager's callbacks come on the main looper: let it run, as an app's main thread.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// idleFor moves only the looper's simulated clock, while the timing above uses real
			// time, so the sleep lets real time pass on each round.
			Thread.sleep(50);
		}
		RKCloudMeeting.release();
	}
}

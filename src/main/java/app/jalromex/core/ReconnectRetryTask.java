/*
 * Polls, on a caller-supplied scheduled executor, whether a dropped participant is back in
 * callManager.participants, rescheduling itself one second later after each miss.
 */
package app.jalromex.core;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

// Checks once a second, up to 30 times, whether the participant came back before reporting it as left.
public final class ReconnectRetryTask implements Runnable
{

	public final SignallingManager owner;
	public final SignallingUser participant;
	/**
	 * A one-element array, so the count survives across reschedules of this same instance.
	 */
	public final int[] attemptCount;
	public final ScheduledExecutorService executor;

	public ReconnectRetryTask(SignallingManager owner, SignallingUser participant, int[] attemptCount,
			String callStatus, ScheduledExecutorService executor) {
		this.owner = owner;
		this.participant = participant;
		this.attemptCount = attemptCount;
		this.executor = executor;
	}

	@Override
	public void run() {
		checkAndRetry();
	}

	public void checkAndRetry() {

		SessionManager callManager = owner.callManager;

		// A match on socket id ends polling silently; no rejoin event is raised here.
		if (callManager.participants.stream().anyMatch(p ->
				participant.jalromexSocketId.equals(p.jalromexSocketId))) {
			return;
		}

		// Counting from 0, the first check runs at once and each miss adds one. The check that
		// sees 30 comes about 30 seconds in, on the 31st miss, and that check reports onPeerLeft.
		if (attemptCount[0] == 30) {
			callManager.callEventHandler.onPeerLeft(participant);
			return;
		}
		attemptCount[0]++;
		executor.schedule(this, 1, TimeUnit.SECONDS);
	}

}

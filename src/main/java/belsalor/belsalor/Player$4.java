package belsalor.belsalor;

import _4m.app.PlayerForm;

import android.media.AudioTrack;

final class Player$4 implements
		android.media.AudioTrack.OnPlaybackPositionUpdateListener {
	/**
	 * Reached when the last PCM of the track has been played.
	 */
	public void onMarkerReached(AudioTrack track) {
		Player.playNext();
	}

	public void onPeriodicNotification(AudioTrack track) {
		// Each periodic notification counts as 100 ms. The form only updates when the second
		// changes or the end is under 100 ms away.
		Player.played += 100;
		final int sec = Player.played / 1000;
		if (Player.myDuration - Player.played < 100) { // POSLEDNÍ MILISEKUNDU
			PlayerForm.setPosition(Player.myDuration / 1000);
		} else if (sec != Player.lastWrSec) {
			Player.lastWrSec = sec;
			PlayerForm.setPosition(sec);
		}
	}
}

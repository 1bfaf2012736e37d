package belsalor.belsalor;

final class Player$2 implements Runnable {
	private int realPosInMillis;
	Player$2(int realPos) { this.realPosInMillis = realPos; }
	/**
	 * Restarts the AudioTrack at the new position, then releases waitForTrackStart.
	 */
	public void run() {
		Player.at.stop();
		Player.at.flush();
		Player.played = realPosInMillis;
		Player.configureTrack();
		Player.at.play();
		Player.instance.trackLoaded();
		}
}

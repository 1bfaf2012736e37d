package belsalor.belsalor;

import _4m.app.DownloadTrack;
import _4m.app.PlayerForm;

final class Player$1 implements Runnable {
	private String trackId;
	private String playlistName;

	Player$1(String trackId, String playlistName) {
		this.trackId = trackId;
		this.playlistName = playlistName;
	}

	@Override
	public final void run() {
		if (DownloadTrack.current != null)
			DownloadTrack.worker2.cancel();
		if (Player.cTrack != null)
			Player.instance.rsCancel();
		Player.instance.waitForStop();
		if (DownloadTrack.worker2!=null) 
			DownloadTrack.worker2.awaitCancel();
		PlayerForm.ready = false;
		Player.startTrack(new DownloadTrack(trackId, playlistName, (byte) 0));
		// The player thread is created once and is reused by every later track.
		if (Player.playerThread == null) {
			Player.playerThread = new Thread(Player.instance);
			Player.playerThread.start();
		}
	}
}

/*
 * Plays one track at a time by feeding the segments of a DownloadTrack through the native decoder
 * and handing the PCM to an AudioTrack. The player thread runs run() and pushes decoded buffers
 * into a three-slot ring (byteQueue, addSeg and getSeg). nextBuffer drains the ring, and
 * writeAudio writes to the track. TrackStarter cancels the previous track, waits for the player
 * thread to clear stop, then starts the new track and, once, the player thread. A seek sets flags
 * through rsSeek, SeekRestart restarts the AudioTrack and calls trackLoaded, and only then does
 * the player thread reposition the decoder. Cross-thread waits use the monitor of instance, and
 * the AudioTrack is guarded by audioTrackLock.
 */
package belsalor.belsalor;

import _4m.app.Cache;
import _4m.app.DownloadTrack;
import _4m.app.PlayerForm;
import _4m.app.Playlist;
import _4m.app.PlaylistsForm;
import _4m.app.SearchForm;
import _4m.app.SettingsForm;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public final class Player implements Runnable {
	/**
	 * Monitor for every synchronized wait/notifyAll here, so initialize must run before playback
	 * starts.
	 */
	public static volatile Player instance;
	public static Thread playerThread = null;
	public static int pListSong = 0;

	static AudioTrack at;
	/**
	 * Track duration in milliseconds from initTrack; DurationUpdate divides it by 1000 for
	 * seconds.
	 */
	static int myDuration;
	/**
	 * Milliseconds played: PositionListener adds 100 per notification, and SeekRestart resets it
	 * to the seek target.
	 */
	public static int played;
	public static int lastWrSec;
	public static DownloadTrack cTrack;
	/**
	 * Index of the segment to decode next; it advances only once hasSegmentData reports that
	 * segment complete.
	 */
	public static int decSeg;
	/**
	 * getSeg and addSeg count buffers read from and added to byteQueue; their difference stays
	 * between 0 and MAXSEG.
	 */
	public static int getSeg;
	private static int channels;
	private static int sampleRate;
	private static int audioBytesWritten;
	private static int minBuffLen;
	private static boolean inBuff;
	/**
	 * Zero while segment decSeg has not been started; otherwise the length passed to getPCMData
	 * for a segment that is only partly present, or the offset set by a seek.
	 */
	private static int toDecodeLen;
	/**
	 * Used-bytes threshold of the native buffer below which a missing segment blocks the loop; it
	 * starts at 1 and is then set by initTrack's results.
	 */
	private static int minTrackBuff;
	private static byte[][] byteQueue;
	private static int addSeg;
	private static Object audioTrackLock = new Object();
	private static int posSeek;
	public static Playlist pList = null;

	private static volatile boolean seek = false;
	private static volatile boolean stop = false;
	private static volatile boolean seeking = false;
	// set once the audio track was restarted after a seek
	private static volatile boolean seekDone = false;

	static {
		System.loadLibrary("hello-jni");
	}

	private native static int[] initTrack(byte[] safeTrackData, byte[] keyx,
			byte[] keynnc, int trackLen, int trackLength, int initTimeOutMs);

	public native static byte[] kv(byte[] key, byte[] nonce, byte[] iv);

	private native static int getOggPos();

	private native static void setOggPos(int pos);

	private native static byte[] getPCMData(int offsetSeg, int timeOutMs,
			byte[] fragment, int trackLen, byte[] key, byte[] nonce);

	private native static void clearBuffer();

	private native static int getOggBufferFreeLength();

	private native static int getOggBufferUsedLength();
	
	private native static void initOggPos();

	/**
	 * Writes PCM under audioTrackLock; whatever the track did not accept is kept in
	 * AudioTrackWriter.buf and handed out again first.
	 */
	public static int writeAudio(byte[] arg) {
		synchronized (audioTrackLock) {
			int out = 0;
			if (at != null) {
				AudioTrackWriter.finished = true;
				out = at.write(arg, 0, arg.length);
				if (out == arg.length)
					AudioTrackWriter.buf = null;
				else {
					AudioTrackWriter.buf = new byte[arg.length - out];
					System.arraycopy(arg, out, AudioTrackWriter.buf, 0,
							AudioTrackWriter.buf.length);
				}
				AudioTrackWriter.position += out;
				// Once the last segment is queued, decoding has reached trLen and the write was
				// complete, a marker at the end fires playNext. pos is divided by the bytes per
				// 16-bit frame: 2 for mono, 4 for stereo.
				if ((cTrack != null) && (addSeg == getSeg) && (getOggPos()>=cTrack.totalLength) && (out==arg.length)) {
						// Example: 1,764,000 bytes written in stereo gives 1,764,000 / 4 = 441,000
						// frames as the marker.
						at.setNotificationMarkerPosition((int) (AudioTrackWriter.position / (2 * channels)));
				}
			}
			return out;
		}
	}

	/**
	 * posSeek steps back 16384 bytes from the target, and pos scales it to milliseconds using long
	 * arithmetic to avoid int overflow. Example: segment 2, segmentLength 100,000, position 30,000
	 * gives posSeek 213,616; with totalLength 4,000,000 and myDuration 200,000, pos is 10,680 ms.
	 * If the segment is not stored yet, nothing happens.
	 */
	private static void seekTo(int segment, int position) {
		if (cTrack != null && cTrack.segments != null && cTrack.segments[segment] != null) {
		// rsSeek runs first, so the player thread abandons its iteration before SeekRestart
		// touches the AudioTrack.
		instance.rsSeek();
		posSeek = (segment*cTrack.segmentLength+position)-16384;
		int pos = (int)(((long) posSeek*myDuration)/cTrack.totalLength);
		segSeek = segment;
		segSeekPos = position;
		if (cTrack.segments != null && cTrack.segments[segSeek] != null) {
			new Thread(new SeekRestart(pos)).start();
		}
	}
	}

	public static void initialize() {
		instance = new Player();
		getSeg = 0;
		addSeg = 0;
		at = null;
		playerThread = null;
		// Resets the counters and starts the writer side that consumes nextBuffer.
		AudioTrackWriter.start();
	}

	public static void playSearchResult(int selected) {
		Cache.updateStorageState();
		// In offline mode, playing from search only reports storage state.
		if (Cache.offlineMode) {
			Cache.notifyStorage();
		} else {
			if (pList != null) {
				String PN = pList.title;
				PlaylistsForm.updateTrackMarker(PN,Player.pListSong,false);
				// A null pList makes playNext and playPrevious step through the search results
				// instead.
				Player.pList = null; // => to search
				PlaylistsForm.refreshPlaylistMarker(PN);
			}
			SearchForm.selectedPosition = selected;
			PlayerForm.setTitleAndArtist(SearchForm.titles2[selected],SearchForm.subtitles2[selected]);
			SearchForm.refreshAdapters();
			Player.play("__xxSearchxx__",SearchForm.trackIds2[selected]);
		}
	}

	/**
	 * The period of 4410 frames is 100 ms at 44.1 kHz, which matches the 100 ms step in PositionListener.
	 */
	static void configureTrack() {
		// Needs a non-null track; position restarts at 0 so the end marker in writeAudio counts
		// from this configuration.
		at.setPlaybackPositionUpdateListener(new PositionListener());
		at.setPositionNotificationPeriod(4410);
		AudioTrackWriter.position = 0;
		AudioTrackWriter.finished = false;
	}

	public static void playPlaylistItem(Playlist newPl, int songNo) {
		Cache.updateStorageState();
		if (Cache.offlineMode && Cache.limitExceeded) {
			Cache.notifyStorage();
		} else {
			// Playback goes ahead only when Cache.checkTrial passes; a null newPl keeps the
			// current playlist.
			if (Cache.checkTrial()) {
				if (SearchForm.selectedPosition != -1) {
					SearchForm.selectedPosition = SearchForm.playingIndex = -1;
					SearchForm.refreshAdapters();
				}
				if (Player.pList!=null) {
					String PN = pList.title;
					PlaylistsForm.updateTrackMarker(PN,Player.pListSong,false);
					Player.pList = null; // => to search
					PlaylistsForm.refreshPlaylistMarker(PN);
				}
				if (newPl != null)
					Player.pList = newPl;
				Player.pListSong = songNo;
				PlayerForm.setTrackFromRow(Player.pList.getTrack(Player.pListSong));
				PlaylistsForm.updateTrackMarker(Player.pList.title,	Player.pListSong, true);
				PlaylistsForm.refreshPlaylistMarker(Player.pList.title);
				Player.play(newPl.title,Player.pList.getTrack(Player.pListSong)[0]);
			}
		}
	}

	private static void play(String pListName, String trackId) {
		PlayerForm.ready = true;
		PlayerForm.setCover(null);
		// Runs on a new thread because TrackStarter blocks until the previous track has been
		// cancelled.
		new Thread(new TrackStarter(trackId, pListName)).start();
	}


	/**
	 * Does nothing unless SettingsForm.downloading is set. Example: with 5 items and song 4, next
	 * is 0. When Cache.limitExceeded is set, tracks absent from Cache.trackFileNames are skipped.
	 * If the search wraps back to the current track, including a one-item list, nothing is played.
	 */
	public static void playNext() {
		if (!SettingsForm.downloading)
			return;
		if (pList != null) {
			int from = pListSong; // arriving value
			int next = (pListSong + 1) % pList.itemCount;
			if (Cache.limitExceeded) {
				while (next != from && !Cache.trackFileNames.containsKey(
						Cache.joinKey(pList.getTrack(next)[0], pList.title))) { // not found
					next++;
					next %= pList.itemCount;
				}
			}
			if (next != from)
			playPlaylistItem(pList, next);
		} else if (SearchForm.selectedPosition != -1) {
			int old = SearchForm.selectedPosition;
			int next = (SearchForm.selectedPosition + 1)
					% SearchForm.trackIds2.length;
			if (old != next)
				playSearchResult(next);
		}
	}

	public static void playPrevious() {
		if (!SettingsForm.downloading)
			return;
		if (pList != null) {
			int from = pListSong; // arriving value
			// Adding itemCount before subtracting keeps the modulo non-negative: song 0 of 5 gives
			// 4.
			int next = (pListSong + pList.itemCount - 1) % pList.itemCount;
			if (Cache.limitExceeded) {
				while (next != from && !Cache.trackFileNames.containsKey(
						Cache.joinKey(pList.getTrack(next)[0], pList.title))) { // not found
					next = (next + pList.itemCount - 1) % pList.itemCount;
				}
			}
			if (next != from)
				playPlaylistItem(pList, next);
		} else if (SearchForm.selectedPosition != -1) {
			int old = SearchForm.selectedPosition;
			int next = (SearchForm.selectedPosition + SearchForm.trackIds2.length - 1)
					% SearchForm.trackIds2.length;
			if (old != next)
				playSearchResult(next);
		}
	}

	public static void tglPause() {
		if (paused)
			instance.unPause();
		else
			pause();
	}

	private static void pause() {
		if (SettingsForm.downloading && at != null && paused == false) {
			at.pause();
			paused = true;
			PlayerForm.setPlaying(true);
		}
	}
	/**
	 * Synchronized because notifyAll releases nextBuffer, which blocks while paused.
	 */
	private synchronized void unPause() {
		if (SettingsForm.downloading && at != null && paused == true) {
			at.play();
			paused = false;
			notifyAll();
			PlayerForm.setPlaying(false);
		}
	}

	private static volatile boolean paused = false;

	private static int segSeek;
	private static int segSeekPos;
	
	/**
	 * Every counter is reset and the old AudioTrack is released under audioTrackLock, so
	 * writeAudio never writes to a released track. channels and sampleRate are set to -1 so that
	 * run builds a new AudioTrack after initTrack.
	 */
	public static void startTrack(DownloadTrack trackTask) {
		inBuff = false;
		toDecodeLen = 0;
		decSeg = 0;
		minBuffLen = 0;
		addSeg = getSeg = 0;
		AudioTrackWriter.buf = null;
		byteQueue = new byte[3][];
		synchronized (audioTrackLock) {
			if (at != null) {
				at.stop();
				at.flush();
				at.release();
			}
			clearBuffer();
			at = null;
			AudioTrackWriter.position = 0;
		}
		channels = -1;
		sampleRate = -1;
		cTrack = trackTask;
		played = 0;
		minTrackBuff = 1;
		paused = false;
		PlayerForm.setPlaying(false);
		cTrack.playNow();
	}

	private static final int MAXSEG = 3;

	private synchronized void enqueue(byte[] data) {
		// waitForBuffer guarantees fewer than MAXSEG buffers are queued, so no unread slot is
		// overwritten; for example, addSeg 4 writes slot 1.
		byteQueue[addSeg % MAXSEG] = data;
		addSeg++;
		notifyAll();
	}
	
	/**
	 * Clears seekDone so waitForTrackStart blocks until trackLoaded. notifyAll wakes every wait
	 * loop that checks seek.
	 */
	private synchronized void rsSeek() {
		seeking = true;
		seekDone = false;
		seek = true;
		getSeg = 0;
		addSeg = 0;
		AudioTrackWriter.buf = null;
		notifyAll();
	}
	
	public final synchronized void trackLoaded() {
		seekDone = true;
		notifyAll();
	}

	private synchronized void waitForSegment() {
		// Released by store or by a seek or cancel.
		while (((cTrack.segments == null || cTrack.segments[decSeg] == null) && (seek==false))) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		staves = false;
	}
	
	/**
	 * Blocks TrackStarter until the cancel branch in run calls clnCancel.
	 */
	public final synchronized void waitForStop() {
		while (stop==true) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
	}	

	private synchronized void waitForBuffer() {
			// Waits while there is no track, the ring is full, or the decoder has reached
			// totalLength, unless a seek or cancel is pending.
			while ((cTrack == null || addSeg - getSeg >= MAXSEG || getOggPos()>=cTrack.totalLength) && seek==false) {
				try {
					wait();
				} catch (InterruptedException ex) {
				}
			}
		}

	public synchronized byte[] nextBuffer() {
		// Also blocks while paused. A leftover partial write is returned without advancing getSeg,
		// and writeAudio later replaces it or sets it to null.
		while ((addSeg <= getSeg && AudioTrackWriter.buf == null) || paused) {
			try {
				wait();
			} catch (InterruptedException ex) {
			}
		}
		byte[] next;
		if (AudioTrackWriter.buf != null) {
			next = AudioTrackWriter.buf;
		} else {
			next = byteQueue[getSeg % MAXSEG];
			getSeg++;
		}
		// Wakes waitForBuffer now that a ring slot may be free.
		notifyAll();
		return next;
	}

	public final synchronized void rsCancel() {
		// seek is set too, because run only looks at stop inside its seek branch.
		stop = true;
		seek = true;
		notifyAll();
	}

	private static volatile boolean staves;

	private synchronized void clnCancel() {
		stop = false;
		notifyAll();
	}

	public final synchronized void store(int segId, byte[] data,
			DownloadTrack obj) {
		obj.segments[segId] = data;
		// Wakes waitForSegment when the segment it needs arrives.
		notifyAll();
	}

    public static void seekToFraction(int promile) {
    	if (cTrack!=null) {
    		// The argument is scaled by totalLength/myDuration, so it is read in myDuration's
    		// unit. The 16384 is added back to cancel seekTo's subtraction. Example: totalLength
    		// 4,000,000, myDuration 200,000 and argument 50,000 give position 1,000,000; with
    		// segmentLength 100,000 that is segment 10, offset 16,384, and posSeek is 1,000,000.
    		int position = (int)(((long) cTrack.totalLength*promile)/myDuration);
    		if (position > (cTrack.totalLength - 16384)) {
    			position = (cTrack.totalLength - 16384);
    		}
    		int segment = (position+16384)/cTrack.segmentLength;
    		seekTo(segment, (position+16384) % cTrack.segmentLength);
    	}
    }
	
	@Override
	public void run() {
		Player.playerThread.setUncaughtExceptionHandler(DownloadTrack.exceptionHandler);
		// Loops until playerThread is set to null. The seek checks after each blocking step drop
		// the iteration, so state cleared by a seek or cancel is never used.
		while (Player.playerThread != null) {			
			byte[] cont = null;
			int module = -1;
			
			// A seek waits until SeekRestart has restarted the track, then repositions the decoder;
			// module -2 marks the first decode after the seek.
			if (seek) {
				seek = false;
				if (seeking) {
					seeking = false;
					instance.waitForTrackStart();
					// The ring is reset again after the wait, which discards buffers queued
					// between rsSeek and the restart.
					getSeg = 0;
					addSeg = 0;
					AudioTrackWriter.buf = null;
					clearBuffer();
					setOggPos(posSeek);
					decSeg = segSeek;
					toDecodeLen = segSeekPos;
					module = -2;
				}
				// A cancel drops the current track and clears stop, which releases waitForStop in
				// TrackStarter.
				if (stop) {
					pause();
					getSeg = 0;
					addSeg = 0;
					AudioTrackWriter.buf = null;
					cTrack = null;
					System.gc();
					instance.clnCancel();
					initOggPos();
				}
			}
			waitForBuffer();
			if (seek) {
				continue;
			}
			// A segment is fetched only while the decoder buffer can hold a whole segment, or
			// before the first initialization.
			if (decSeg < cTrack.segmentCount && (getOggBufferFreeLength() >= cTrack.segmentLength || !inBuff)) {
				cont = cTrack.getSegment(decSeg);
				// Získam data pokial sú dostupné a uľ sa to nedá presunúť do novšieho dec kola
				if ((cont == null) && (getOggBufferUsedLength() < minTrackBuff)) {
					waitForSegment();
					if (seek) {
						continue;
					}
					cont = cTrack.getSegment(decSeg);
				}
			}
			if (seek) {
				continue;
			}
			int decNo;
			if (cont != null)
				decNo = cont.length;
			else
				decNo = -1;
			// The first segment opens the decoder. out[0] is -1 on failure, and out[1] to out[3]
			// give channels, sample rate and duration in milliseconds.
			if (inBuff == false && cont != null && toDecodeLen == 0) { // uplne prvotna inicializacia, kvoli logike, 1.
																		// otvorenie
				int[] out = initTrack(cont, cTrack.segmentKeys[decSeg],
						cTrack.segmentNonces[decSeg], 16384, cTrack.totalLength, 300000);
				int ret = out[0];
				if (ret != -1) {
					audioBytesWritten = 0;
					channels = out[1];
					sampleRate = out[2];
					myDuration = out[3];
					MainActivity.instance.runOnUiThread(new DurationUpdate());

					// About two seconds of stream: totalLength 4,000,000 and myDuration 200,000
					// give (20 + 1) * 2000 = 42,000 bytes.
					minTrackBuff = (cTrack.totalLength / myDuration + 1) * 2000;
					synchronized (audioTrackLock) {
						if (at == null && channels != -1 && sampleRate != -1) {
							final int channelConf = (channels == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO
									: AudioFormat.CHANNEL_CONFIGURATION_STEREO);
							int minSize = AudioTrack.getMinBufferSize(
									sampleRate, channelConf,
									AudioFormat.ENCODING_PCM_16BIT);
							// Streaming track with ten times the minimum buffer, created only once
							// per track.
							at = new AudioTrack(AudioManager.STREAM_MUSIC,
									sampleRate, channelConf,
									AudioFormat.ENCODING_PCM_16BIT,
									10 * minSize, AudioTrack.MODE_STREAM);
							configureTrack();
							at.play();
						}
					}
				}
				if (!cTrack.hasSegmentData(decSeg, decNo)) {
					toDecodeLen = decNo;
				}
				inBuff = true;
				// These bytes were consumed by initTrack, so getPCMData receives null for them
				// this pass.
				cont = null;
			}
			

			byte[] data = null;
			byte[] key = null;
			byte[] nonce = null;
			final long mpx = System.currentTimeMillis();
			if (cont != null) {
				data = cont; // read buffer
				key = cTrack.segmentKeys[decSeg];
				nonce = cTrack.segmentNonces[decSeg];				
			}
			if (seek) 
				continue;
			// module is -1 normally and -2 on the first decode after a seek; the timeout is 2000
			// ms.
			data = getPCMData(module, 2000, data, toDecodeLen, key, nonce);
			if (seek==true) {
				continue;
			}
			if (data==null) {
				if (module == -2) {
					// When decoding fails right after a seek, the seek is retried from the end of
					// the previous segment, clamped at segment 0.
					int segSk = segSeek-1;
					if (segSk<0) {
						segSk = 0;
					}
					seekTo(segSk, cTrack.segmentLength);
				}
			}
			if (seek) {
				continue;
			}
			// decNo -1 means no segment was read this pass, so decSeg stays where it is.
			if (decNo != -1) {
				if (cTrack.hasSegmentData(decSeg, decNo)) {
					toDecodeLen = 0;
					if (DownloadTrack.bufferWait) {
						Log.d("MEMp", "Malo pameti, zbyva:" + MainActivity.freeMemoryKb() + " segMinBuff:"
								+ minBuffLen + " segDec:" + decSeg);
						System.gc();
						// drop already decoded segments while memory is low
						while (MainActivity.freeMemoryKb() < 4000 && minBuffLen < decSeg) {
							Log.d("MEMp", "Malo pameti, zbyva:" + MainActivity.freeMemoryKb() + " segMinBuff:"
									+ minBuffLen + " segDec:" + decSeg);
							cTrack.segments[minBuffLen] = null;
							minBuffLen++;
							System.gc();
						}
						Log.d("MEMp", "Uz nejde vic pameti, zbyva:" + MainActivity.freeMemoryKb() + " segMinBuff:"
								+ minBuffLen + " segDec:" + decSeg);
						DownloadTrack.worker2.wake();
					}
					decSeg++;
				} else {
					toDecodeLen = decNo;
				}
			}
			if (data != null && data.length > 0) {
				enqueue(data); // output to decodeQueue
				audioBytesWritten += data.length;
			}
			if (DownloadTrack.pending)
				DownloadTrack.worker2.resume();
		}
	}

	private void waitForTrackStart() {
		synchronized (this) {
			while (!seekDone) {
				try {
					wait();
				} catch (InterruptedException e) {}				
			}
		}	
	}  

	/**
	 * Cancels the download and then the player, waits for both, starts the new DownloadTrack, and
	 * creates the player thread only if none exists.
	 */
	static final class TrackStarter implements Runnable {
		private String trackId;
		private String playlistName;

		TrackStarter(String trackId, String playlistName) {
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
			if (Player.playerThread == null) {
				Player.playerThread = new Thread(Player.instance);
				Player.playerThread.start();
			}
		}
	}

	/**
	 * stop and flush discard audio written before the seek. configureTrack resets the position
	 * base, and trackLoaded then releases the player thread.
	 */
	static final class SeekRestart implements Runnable {
		private int realPosInMillis;
		SeekRestart(int realPos) { this.realPosInMillis = realPos; }
		public void run() {
			Player.at.stop();
			Player.at.flush();
			Player.played = realPosInMillis;
			Player.configureTrack();
			Player.at.play();
			Player.instance.trackLoaded();
			}
	}

	static final class DurationUpdate implements Runnable {
		@Override
		public void run() {
			PlayerForm.setDuration(Player.myDuration / 1000);
		}
	}

	/**
	 * Every 4410 frames adds 100 ms. The display changes only when the whole second changes, or
	 * shows the full duration when under 100 ms remain, for example 199,950 of 200,000.
	 */
	static final class PositionListener implements
			android.media.AudioTrack.OnPlaybackPositionUpdateListener {
		public void onMarkerReached(AudioTrack track) {
			Player.playNext();
		}

		public void onPeriodicNotification(AudioTrack track) {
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
}

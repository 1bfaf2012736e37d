/*
 * Downloads queued tracks segment by segment on one background worker thread and feeds them to the
 * player or to the disk cache. enqueue and playNow add DownloadTrack entries to a shared static
 * queue and start the worker or wake it through worker2's monitor. run takes the queue head as
 * current, picks its bitrate and cover, then for each index in pendingSegments loads the segment
 * from Cache or fetches it over HTTP through openSegment. openSegment first obtains that segment
 * group's keys and nonces, then learns the track and segment lengths from the cache or from
 * response headers. Cancellation, lost connections and the download-rate statistics are kept in
 * static fields shared by every instance.
 */
package _4m.app;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import belsalor.belsalor.AudioTrackWriter;
import belsalor.belsalor.MainActivity;
import belsalor.belsalor.Player;

// Handles actual downloading of queued tracks
public class DownloadTrack implements Runnable {
	/**
	 * Used only to build worker2, whose monitor is the one awaitWork, awaitBuffer and the wake-ups
	 * in enqueue and playNow share.
	 */
	public DownloadTrack(){ }
	// object data and methods
	String trackId, playlistId;
	private String imageId;
	/**
	 * Indexed by segment number; segmentVersions is compared with segmentIds to decide whether a
	 * cached segment can stand in for a download.
	 */
	public String[] segmentUrls, segmentIds, segmentVersions;
	public byte[][] segmentKeys, segmentNonces;
	/**
	 * Integer segment indexes still to fetch, in order; the head is always the one being worked
	 * on.
	 */
	public Vector pendingSegments;
	/**
	 * Holds segment bytes for non-playing tracks; a playing track hands its segments to the player
	 * instead (see addSegment).
	 */
	public volatile byte[][] segments;
	public int totalLength, segmentCount, segmentLength;
	/**
	 * Index of the segment run is currently reading, taken from the head of pendingSegments.
	 */
	private int segmentIndex;
	/**
	 * Open response stream of a segment read in two parts; a non-null value sends run into its
	 * continue-reading branch.
	 */
	private InputStream stream;
	/**
	 * Accumulates the first and later reads of a two-part segment, so the player always gets
	 * everything from the start.
	 */
	private ByteArrayOutputStream buffer;	
	public boolean playing = false;
	/**
	 * True once the cover image has been handled, either loaded from the cache or requested from
	 * DownloadData.
	 */
	private boolean started;
	boolean lowBitrate;
	
	// class variables and methods
	public static volatile DownloadTrack worker2;
	/**
	 * Worker thread; created once by enqueue or playNow, and run loops for as long as it is
	 * non-null.
	 */
	private static volatile Thread worker; // workers thread
	public static volatile DownloadTrack current = null; // track being downloaded
	/**
	 * Shared by the worker and the UI calls; the head is the track that is playing or being
	 * downloaded.
	 */
	private static volatile Vector queue = new Vector(); // enqueued tracks wait here
	/**
	 * While pending is set, or preloading is set and the head is not playing, awaitWork keeps the
	 * worker waiting.
	 */
	public static volatile boolean pending, preloading;
	public static volatile boolean bufferWait; // set while the worker waits in awaitBuffer()

	/**
	 * Kept so that run can disconnect it after a lost connection.
	 */
	private static volatile HttpURLConnection connection = null;	
	/**
	 * Guards changes to current and to the cancelled flag between cancel and the worker loop.
	 */
	private static Object lock = new Object();
	public static volatile boolean trackSkipped = false;
	/**
	 * forbidden is set on HTTP 406 and read by run, which then retries the segment at the high
	 * bitrate.
	 */
	private static volatile boolean cancelled = false, connectionLost = false, forbidden = false;

	/**
	 * Saves the exception text and stack trace to the bench log on disk before passing the failure
	 * to the default handler.
	 */
	public static Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler(){public final void uncaughtException
	(final Thread t, final Throwable e){String s = ("EXCEPTION:" + (e.toString()));ByteArrayOutputStream bas = new ByteArrayOutputStream();e.printStackTrace(new PrintStream(bas));String s2 = ("STACKTRACE:" + (bas.toString()));
	benchLog += s + "\n" + s2 + "\n"; writeBench();Thread.getDefaultUncaughtExceptionHandler().uncaughtException(t, e);}};		
	/**
	 * Null input only clears pending and wakes the worker. New tracks go to the end of the queue,
	 * so the current download is not disturbed.
	 */
	public static void enqueue(String[] newIds) { 
		if (newIds != null) for (int i =0; i < newIds.length; i++) { 
			queue.add(new DownloadTrack(Cache.getTrackId(newIds[i]), Cache.getTrackFile(newIds[i])));
		}
		// Must be cleared before the wake-up, or awaitWork would go straight back to waiting.
		pending = false;
		if (worker == null) {
			worker2 = new DownloadTrack();
			(worker = new Thread(worker2)).setUncaughtExceptionHandler(exceptionHandler);
			worker.start();
		} else synchronized (worker2) { worker2.notifyAll(); }		
	}

	/**
	 * Takes its bitrate from the first settings option; the private constructor leaves lowBitrate
	 * false.
	 */
	public DownloadTrack(String trackId, String playlistId, byte flag) { 
		this.trackId = trackId; this.playlistId = playlistId; playing = false;
		lowBitrate = SettingsForm.firstOptionChecked; reset();
	}
	private DownloadTrack(String trackId, String playlistId) { 
	this.trackId = trackId; this.playlistId = playlistId; playing = false; reset(); }
	
	/**
	 * windowBits holds byte counts, so bytes*1000/(ms*128) gives kbit/s: 200000 bytes over 5000 ms
	 * gives 200000000/640000 = 312.
	 */
	public static void updateStats() {
	if (current != null && current.playing)
		MainForm.instance.showLevel((int)(windowMillis > 0 ? (windowBits * 1000 / (windowMillis<<7)) : 0), MainForm.lowBitrate);}

	/**
	 * A playing track's segment goes straight to the player; any other is kept in segments until
	 * run stores it and clears it.
	 */
	private void addSegment(int index, byte[] bytes) {
		if (playing) Player.instance.store(index, bytes, this);
		else segments[index] = bytes;
	}
	/**
	 * A segment is complete when it has the full segmentLength, or when it is the last one and
	 * reaches totalLength. With segmentLength 40000 and totalLength 1000500, index 25 with 500
	 * bytes gives 1000000+500, so it is complete.
	 */
	public final boolean hasSegmentData(int index, int len) { 
		return (len == segmentLength || segmentLength * index + len == totalLength); 
	}
	/**
	 * A partial entry is handed out once and then cleared, so a later call returns only complete
	 * data.
	 */
	public final synchronized byte[] getSegment(int index) {
		byte[] ret = null;
		if (segments != null && segments[index] != null) {
			ret = segments[index];
			if (!hasSegmentData(index, ret.length)) segments[index] = null;
		}
		return ret;
	}
	/**
	 * Puts this track at the head, replacing a head that is already playing, so at most one
	 * playing entry leads the queue.
	 */
	public final synchronized void playNow() { 
		pending = false; playing = true;
		if (queue.size() > 0 && ((DownloadTrack)queue.elementAt(0)).playing) queue.removeElementAt(0);
		queue.insertElementAt(this, 0);
		if (worker == null) { 
			worker2 = new DownloadTrack();
			(worker = new Thread(worker2)).setUncaughtExceptionHandler(exceptionHandler);
			worker.start();
		} else synchronized (worker2) { worker2.notifyAll(); }
	}
	/**
	 * The index moves forward only when nothing was removed, so adjacent matches are not skipped.
	 */
	public static void removeFromQueue(String plName) {if (queue != null) for (int q = 0; q < queue.size(); ) {
			if (((DownloadTrack)queue.elementAt(q)).playlistId.equals(plName)) queue.removeElementAt(q);
			else q++; }
	}	
	/**
	 * Shows the bytes as the cover if they belong to the playing track. A saved item moves to the
	 * end of indexQueue before the queue is trimmed.
	 */
	public static void cacheTrack(String id, byte[] bytes) { 
		if (current != null && current.playing && id.equals(current.imageId)) 
			PlayerForm.setCover(bytes); // show cover
		if (Cache.saveRawItem(id, bytes)) {
			Cache.indexQueue.remove(id);
			Cache.indexQueue.add(id);
			Cache.trimIndexQueue(); Cache.saveIndexQueue();
		}	
	}
	// keeps only the digits of a header value
	private static int parseDigits(String in) { String digits = "0";
		for (int c = 0; c < in.length(); c++) { char ch = in.charAt(c);
			if (ch >= '0' && ch <= '9') digits = digits + ch; }
		return Integer.parseInt(digits);
	}
	/**
	 * With bytes given, a cached segment is only measured; with null, the segment is requested and
	 * the response stream is returned. Returns null on cancel, on HTTP 406 or on failure.
	 */
	private InputStream openSegment(int index, byte[] bytes) { String s="";
		InputStream ret = null;
		// Keys come in groups of ten: index 23 gives group i=2 starting at 20, with j=3 inside the
		// group.
		int i = index / 10, j = index % 10;
		// Key material is fetched only when this segment's nonce is not known yet.
		if (segmentNonces == null || segmentNonces[index] == null) {
			int groupStart = i * 10; boolean missing = false;
			if (segmentKeys == null) { 
				// When the cache has nothing, only segment 0 is known: it has a fixed URL, id "0",
				// and a 256-byte key plus 8-byte nonce built by repeating trackId.
				if (!Cache.loadTrackData(this)) { // nothing cached: only segment 0 is known
					segmentKeys = new byte[segmentCount][]; 
					segmentNonces = new byte[segmentCount][];
					segmentUrls = new String[segmentCount];
					segmentIds = new String[segmentCount]; segments = null;
					segmentUrls[0] = "http://media.example/Default.aspx"; segmentIds[0] = "0";
					s="";
					for (;s.length()<256+8;) s=s+trackId;
					segmentKeys[0] = s.substring(0,256).getBytes(); 
					segmentNonces[0] = s.substring(256,256+8).getBytes();
				}
				else missing = (segmentKeys[groupStart] == null);
			}
			else missing = true;
			// The request lists the current segment id of each segment in the group, or 0 when
			// unknown, joined by '|'.
			if (missing) { 
				long l1 = System.currentTimeMillis();markStart();
				s=("Stahuji klice z grupy:" + i + " tracku:" + trackId);
				boolean received = false; int lengthAll = 0;
				try {
					String request = "", fileFlags = ""; 
					request += "Req" + "=" + "NeedSegments"; 
					request += "&" + "TrackClassID" + "=" + trackId; 
					request += "&SegmentGroup=" + i;
					// Clamps the group to the known count, so the last group can be shorter than
					// ten.
					int testEnd = groupStart + 10;
					if (testEnd > segmentCount) testEnd = segmentCount;
					for (int t = groupStart; t < testEnd; t++) fileFlags = fileFlags + "|" + (segmentIds[t] == null ? "0" : segmentIds[t]);
					request += "&SegmentFlags=" + fileFlags.substring(1, fileFlags.length());

					if (cancelled) {} 
					else {
						InputStream inputStream = DownloadData.sendRequest(request);      
						if (inputStream != null && !cancelled) {
							// The reply holds every URL line of the group, then every id line,
							// then a 256-byte key and 8-byte nonce for each segment; the read
							// order must match.
							for (int t = groupStart; t < testEnd; t++) {segmentUrls[t] = DownloadData.readLine(inputStream);
								lengthAll += segmentUrls[t].length(); }
							for (int t = groupStart; t < testEnd; t++) {segmentIds[t] = DownloadData.readLine(inputStream);
								lengthAll += segmentIds[t].length(); }
							for (int t = groupStart; t < testEnd; t++) {
								segmentKeys[t] = DownloadData.readFully(inputStream, 256, 0);
								segmentNonces[t] = DownloadData.readFully(inputStream, 8, 0);
								lengthAll += segmentKeys[t].length + segmentNonces[t].length;
							}
							received = true;
						}
					}
				} catch (Exception e) {}				
				// Only a full reply is cached and counted in the rate statistics; exceptions leave
				// the keys missing.
				if (received) { Cache.saveTrack(this); addBytes(lengthAll); updateRates(); segmentMillis = System.currentTimeMillis() - l1;
					updateStats(); }
			}
		} 
		else if (!Cache.limitExceeded && index == 1) DownloadData.reportTrackStart(trackId);
		if (segmentNonces != null && segmentNonces[index] != null) { 
			if (cancelled == false) { 
				try {
					connection = null; 
					// A cached segment stands in for a download for index 0, or when its stored
					// version matches the current segment id.
					if (bytes != null && (index == 0 || segmentVersions != null && segmentVersions[index].equals(segmentIds[index]))) {
						if (totalLength <= 0) totalLength = ((Integer)Cache.slotIds.get(Cache.modePrefix(lowBitrate) + trackId)).intValue();
						if (segmentLength <= 0) segmentLength = bytes.length;
					}
					else {
						markStart(); s=("Stahuji segment:"+index+" tracku:" + trackId);	
						// Segment data is fetched by POSTing the segment id and index to that
						// segment's own URL.
						connection = (HttpURLConnection) (new URL(segmentUrls[index])).openConnection();
						connection.setRequestMethod("POST");
						String sVars = "ID=" + segmentIds[index] + "&NO=" + index;
						if (lowBitrate) sVars += "&q=96";
						// A segment 0 with id "0" also needs the track id.
						if (index == 0 && segmentIds[index].equals("0")) sVars += "&ClassID=" + trackId;
						byte[] postVars = sVars.getBytes();						
						connection.setRequestProperty("Content-Length", String.valueOf(postVars.length));						
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						connection.setConnectTimeout(10000);
						connection.setDoOutput(true); connection.setDoInput(true);
						connection.connect(); OutputStream ostream = connection.getOutputStream();
						ostream.write(postVars); ostream.flush(); ostream.close();
						// 406 makes run retry the segment at the high bitrate when it was low.
						if (connection.getResponseCode() == 406) {
							connection.disconnect(); forbidden = true;
							return null;
						}				
						if (cancelled) return null;
						s=("Ogg total_len:" + totalLength);
						// Header values arrive as lists whose text is like "[1000500]", so the
						// bracket is stripped before the digits are read.
						if (totalLength <= 0 || segmentLength <= 0) {
							Map map = connection.getHeaderFields();
							for (Iterator it = map.keySet().iterator(); it.hasNext(); ) { 
									Object name = it.next(); if (name == null) continue; // the status line comes under a null key
									String key = name.toString(); String key2 = key.toLowerCase();
								s=("KEY:" + key + " VAL:" + (map.get(key)).toString());
								if (key2.equals("total-length")) {
									final String in = map.get(key).toString();
									int x = 0, y = in.length();
									if (in.indexOf("[")==0) { x = 1; y--; }
									int temp = parseDigits(in.substring(x,y));
									if (totalLength <= 0) totalLength = temp;
								} 
								if (key2.equals("content-length")) {
									final String in = map.get(key).toString();
									int x = 0, y = in.length();
									if (in.indexOf("[")==0) { x = 1; y--; }
									int temp = parseDigits(in.substring(x,y));
									if (segmentLength <= 0) segmentLength = temp;
								} 
							}
						} 
						s=("Ogg total_len2:" + totalLength);
					}
					// The first time both lengths are known, the real segment count is computed
					// and the arrays grow. totalLength 1000500 with segmentLength 40000 gives
					// (1000500+39999)/40000 = 26 segments.
					if (segments == null) {
						int s0 = segmentCount;
						segmentCount = (totalLength + segmentLength - 1) / segmentLength; 
						// The old arrays are copied in starting at the group start, index minus j.
						int b = index - j; String[] x = new String[segmentCount];
						System.arraycopy(segmentUrls, 0, x, b, s0); segmentUrls = x; x = new String[segmentCount];
						System.arraycopy(segmentIds, 0, x, b, s0); segmentIds = x;
						byte[][] y = new byte[segmentCount][];
						System.arraycopy(segmentKeys, 0, y, b, s0); segmentKeys = y;
						y = new byte[segmentCount][];
						System.arraycopy(segmentNonces, 0, y, b, s0); segmentNonces = y;
						// Segment 0 is already pending from reset, so only indexes 1 onward are
						// added.
						for (int t = 1; t < segmentCount; t++) pendingSegments.addElement(new Integer(t));
						segments = new byte[segmentCount][];
					}
					// Starts the rate timing here so the later updateRates covers the body read.
					if (bytes == null) {updateRates();ret = connection.getInputStream();} 
				} catch (Exception e) { Log.e("openSegment", "segment " + index + " of track " + trackId, e); }
			}
		}
		return ret;
	}
	/**
	 * Byte counts for the current track; updateRates folds them into the 5000 ms window.
	 */
	public static void addBytes(long l) { lastBits = l; trackBits += l; }
	public static void markStart() { sampleTime = System.currentTimeMillis(); }
	/**
	 * Once more than 5000 ms have passed since windowStart, the bytes and time since the last
	 * window are copied out for updateStats and the counters restart.
	 */
	public static void updateRates() {
		prevSampleTime = sampleTime; sampleTime = System.currentTimeMillis();
		lastMillis = sampleTime - prevSampleTime;
		trackMillis += lastMillis;
		windowMillisAccum += lastMillis;
		int w = 5000; // w measures number of milliseconds
		if (sampleTime - windowStart > w) {
			windowBits = trackBits - windowStartBits; windowStartBits = trackBits;
			windowMillis = windowMillisAccum; windowMillisAccum = 0;  windowStart = sampleTime;
		}
	}
	/**
	 * Appends and then clears the log. Writing happens only when external storage is writable.
	 */
	public static void writeBench() { byte[] b = benchLog.getBytes(); benchLog = "";
	String s = "bench.txt";
if (Cache.storageWritable && Cache.externalDir != null) { FileOutputStream fc = null;
File fBench = new File(Cache.externalDir.getAbsolutePath() + "/Android/data/belsalor.belsalor", s), dir = new File(fBench.getParent());
dir.mkdirs();
try {fc = new FileOutputStream(fBench, true);fc.write(b); fc.flush(); fc.close(); } catch (Exception e) { try { fc.close(); } catch (Exception e2) {} }} 
	}
	private static long sampleTime, prevSampleTime, windowStart, trackMillis, lastMillis, windowMillis, windowMillisAccum;
	private static long segmentMillis;
	private static long trackBits, lastBits, windowBits, windowStartBits;	
	private static volatile String benchLog = "";
	private static void resetProgress() { MainForm.instance.showIcon(0); }
	/**
	 * Waits on worker2's monitor; enqueue, playNow, cancel and resume wake it. A cancel ends the
	 * wait so the loop can handle it.
	 */
	private synchronized void awaitWork() { 
		while ((queue.isEmpty() || pending || preloading && !((DownloadTrack)queue.elementAt(0)).playing)
		&& !cancelled)
			try { wait(); } catch (InterruptedException e) {}
	}	
	/**
	 * Wakes callers of awaitCancel on the worker2 object once the worker has handled the cancel.
	 */
	private synchronized void resetCancel() { cancelled = false; notifyAll(); }
	/**
	 * Holds a playing download while free memory is under 4000 KB; bufferWait shows the wait, and
	 * only a notify such as wake ends it.
	 */
	private synchronized void awaitBuffer() {bufferWait = false; 
	int s = 4;
	while (MainActivity.freeMemoryKb() < s * 1000 && !cancelled) { bufferWait = true;
		try {wait();} catch (InterruptedException e) {}
	}bufferWait = false;}
	/**
	 * Back to one known segment with unknown lengths, so openSegment works the real count out
	 * again.
	 */
	private void reset() { segmentKeys = null;
	segments = null; segmentCount = 1; totalLength = -1; segmentLength = -1; 
	pendingSegments = new Vector();
	pendingSegments.addElement(new Integer(0));
	stream = null; buffer = null; } // reset()
	/**
	 * Loops until the worker's resetCancel clears the flag, waking waiters on every pass.
	 */
	public final synchronized void awaitCancel() {while (cancelled)
	{ notifyAll();try { wait();} catch (InterruptedException e) {}}}
	public final synchronized void wake() { notifyAll(); }
	/**
	 * Sets cancelled only while a track is current, under lock so the worker sees one consistent
	 * state.
	 */
	public final synchronized void cancel() { synchronized (lock) { if (current != null) {
	// drop the playing track from the head of the queue
	if (queue.size() > 0 && ((DownloadTrack)queue.elementAt(0)).playing) queue.removeElementAt(0); cancelled = true; } MainForm.instance.showIcon(0); }
	pending = false; notifyAll(); }
	public final synchronized void resume() { pending = false; notifyAll(); }  
	
	
	/**
	 * Each pass handles a lost connection or a cancel, waits for work, picks current, and then
	 * reads one segment or one part of a segment.
	 */
	public void run() { while (worker != null) { 
		// The stream is closed and set to null but the segment stays pending, so the next pass
		// fetches it again from the start.
		if (connectionLost) { resetProgress(); // pause a bit and try again (the whole segment is fetched again)
			try { Log.e("NoConnection", "----Spadlo pripojeniiiii, pockam a pak zkusim cely segment znova"); if (current != null) {
			try { current.stream.close(); connection.disconnect(); } catch (Exception e) {} current.stream = null; } connectionLost = false; Thread.sleep(1000); } 
			catch (Exception e) {}
		}
		synchronized (lock) { // first check if cancelled is set
		// A cancel sets pending, which holds the queue until enqueue, playNow or resume, unless it
		// came from a skipped track.
		if (cancelled) { if (!trackSkipped) pending = true; trackSkipped = false; // set pending, only if track hadn't been skipped
			current = null; System.gc(); resetCancel();
			resetProgress(); }
		}
		worker2.awaitWork();
		if (!cancelled) {
		// Only a playing download waits for memory.
		if (current != null && current.playing) { worker2.awaitBuffer(); }					
		if (!cancelled) { synchronized (lock) { 
			if (current == null) { 							
				current = (DownloadTrack)queue.elementAt(0);
				// Background downloads are given up in offline mode.
				if (!current.playing) {
					Cache.updateStorageState(); if (Cache.offlineMode)
					{cancelled = true;continue;}
				} current.started = false;
				new StringBuilder().append("--------------- Start downloading track: ")
				.append(current.trackId).append(" ------------- ")
				.append(current.playing ? 
					(Cache.limitExceeded ? "prehravam offline" : "stahuji a prehravam")
					: "stahuji do offline")
				.toString();						
				// The rate statistics start over for each track.
				trackBits = 0L; windowBits = 0L; windowStartBits = 0L;	sampleTime = 0L; windowStart = System.currentTimeMillis();
				trackMillis = 0L; windowMillis = 0L; windowMillisAccum = 0L;
				// Over the limit, the playlist's stored mode picks the bitrate; under it, a
				// low-bitrate choice becomes high when the high version is already cached.
				if (current.playing && Cache.limitExceeded)
					current.lowBitrate = Cache.getPlaylistMode(current.playlistId).equals("L");
				if (current.playing && !Cache.limitExceeded && current.lowBitrate) { String s=(Cache.modePrefix(false) + current.trackId);
				if (Cache.trackOrder.contains(s) || Cache.trackFileNames.containsValue(current.trackId)) current.lowBitrate = false; }
				MainForm.lowBitrate = current.lowBitrate;
				// a track that is not played is only downloaded for an offline playlist
				if (!current.playing) {
				Playlist p = PlaylistsForm.instance.findPlaylist(current.playlistId);
				if (p != null && Cache.isOffline(p.title)) { 
				current.lowBitrate = !Cache.getPlaylistMode(p.title).equals("H");
				MainForm.lowBitrate = current.lowBitrate; }
				// A background track goes on only if its playlist exists, is offline and still
				// lists it as pending; otherwise it is dropped and flagged as skipped.
				if (p == null || !Cache.isOffline(p.title) ||
					!Cache.pendingTracks.contains(Cache.joinKey(current.trackId, current.playlistId)))
				{ queue.removeElementAt(0); current = null; trackSkipped = true; }
				}
				if (!Cache.limitExceeded && current != null && !current.playing && PlaylistsForm.instance != null) 
				PlaylistsForm.instance.updateTrackCheck(current.trackId, current.playlistId, 2);
				if (current != null) { // current may have been skipped above
				if (current.playlistId.equals("__xxSearchxx__"))
					current.imageId = SearchForm.productIds2[SearchForm.selectedPosition];
				else current.imageId = PlaylistsForm.instance.findPlaylist(current.playlistId).findTrack(current.trackId)[3];
				// A cached cover is shown and marks the track started. It moves to the end of
				// indexQueue unless a track slot holds it.
				byte[] obtained = Cache.loadRawItem(current.imageId);
				if (obtained != null) { if (current.playing) PlayerForm.setCover(obtained);
					if (!Cache.limitExceeded && !Cache.trackSlots.containsValue(current.imageId))
					{Cache.indexQueue.remove(current.imageId); 
					Cache.indexQueue.add(current.imageId); 						
					Cache.trimIndexQueue(); Cache.saveIndexQueue();} 							
					current.started = true;
				} } AudioTrackWriter.finished = false;	
			}
			// Over the limit, background downloads stop without leaving the queue.
			if (Cache.limitExceeded && current != null && !current.playing) current = null;
		} // synchronized
		// No track means a cancel, which resets state on the next pass.
		if (current == null) {cancelled = true;}
		if (!cancelled) {
		// The cover is requested at once for a background track. For a playing one it waits until
		// the player is past segment 2 with 5 or more buffered ahead.
		if (!current.started && (!current.playing || current.playing &&
				!Cache.limitExceeded && Player.getSeg > 2 && PlayerForm.bufferedPosition - PlayerForm.position >= 5)) {
			DownloadData.sharedInstance.enqueueRequest(3, 
				"?res=" + MainActivity.resolution + "&img=" + current.imageId);
			current.started = true; } 
			byte[] ds; int t, l;
			if (current.stream == null) { current.segmentIndex = ((Integer)current.pendingSegments.elementAt(0)).intValue();
				// A segment already stored for a background track is marked with one byte instead
				// of being loaded.
				if (!current.playing && current.segmentIndex > 0 && Cache.hasSegment(current.trackId, 
				current.segmentIndex, current.lowBitrate)) { ds = new byte[1]; } // already stored, only a marker
				else ds = Cache.loadSegment(current.trackId, current.segmentIndex, current.lowBitrate);
				if (ds != null) {
					current.openSegment(current.segmentIndex, ds);
					// When playing under the limit, a short cached segment is thrown away and
					// downloaded again.
					if (!Cache.limitExceeded && current.playing && 
						!current.hasSegmentData(current.segmentIndex, ds.length)) ds = null;
				} if (ds == null && Cache.limitExceeded) cancelled = true;	
				if (cancelled) continue;
				if (ds != null) {
					resetProgress();
					current.addSegment(current.segmentIndex, ds);
					l = ds.length; t = 1;
				} else if (current.playing && (current.segmentIndex - Player.decSeg) < 2) {
				if (cancelled) continue;
				current.stream = current.openSegment(current.segmentIndex, null); 
				if (cancelled) continue;
				if (current.stream == null) {
				// A 406 at low bitrate switches to high and retries on the next pass, as the
				// segment is still pending.
				if (current.lowBitrate && forbidden) {forbidden = false;
				current.lowBitrate = false;
				MainForm.lowBitrate = current.lowBitrate; // Shows high value
				continue; }
				connectionLost = true; continue; }
				// The first part is 40000 bytes at high bitrate or 24000 at low, plus 21384 for
				// segment 0.
				int len = ((current.lowBitrate ? 96000 : 160000) >> 2) + (current.segmentIndex == 0 ? 21384 : 0);
				byte[] buf = DownloadData.readFully(current.stream, len, 100);
				if (buf == null) { connectionLost = true; continue; }
				addBytes(buf.length); updateRates(); updateStats();
				if (cancelled) continue;
				current.buffer = new ByteArrayOutputStream();
				current.buffer.write(buf, 0, buf.length);
				current.addSegment(current.segmentIndex, buf); 
				l = current.buffer.size();
				// t is 1 when the first part already held the whole segment.
				t = current.hasSegmentData(current.segmentIndex, l) ? 1 : 0;
				} else {
				if (cancelled) continue;
				InputStream segmentStream = current.openSegment(current.segmentIndex, null);
				if (cancelled) continue;
				if (segmentStream == null) {
				if (current.lowBitrate && forbidden) { 
					forbidden = false;
					current.lowBitrate = false;
					MainForm.lowBitrate = current.lowBitrate;
					// A background track's offline playlist key is moved from "L" to "H" so it
					// matches the new bitrate.
					if (!current.playing && Cache.offlinePlaylistKeys.remove("L" + current.playlistId)) 
						Cache.offlinePlaylistKeys.add("H" + current.playlistId);
					continue;
				}
				connectionLost = true; continue; }
				// Other segments are read whole in one call and their stream is closed at once.
				byte[] buf = DownloadData.readFully(segmentStream, current.segmentLength, 100);
				try { segmentStream.close(); } catch (Exception e) {}
				if (buf == null) { connectionLost = true; continue; }
				addBytes(buf.length); updateRates(); updateStats();
				if (cancelled) continue;
				current.addSegment(current.segmentIndex, buf);
				l = buf.length;
				t = (current.hasSegmentData(current.segmentIndex, l) ? 1 : 0);
				}
			} else {
			if (cancelled) continue;
			// Reads the rest of a two-part segment and hands the player the whole buffer again.
			byte[] all = DownloadData.readBytes(current.stream, current.segmentLength - current.buffer.size());
			if (all == null) { connectionLost = true; continue; }
			if (cancelled) continue;
			if (all != null) { addBytes(all.length); updateRates(); updateStats();
				current.buffer.write(all, 0, all.length); 
				current.addSegment(current.segmentIndex, current.buffer.toByteArray()); 
				l = current.buffer.size();
				t = current.hasSegmentData(current.segmentIndex, l) ? 1 : 0; 
				ds = null;
			} else { ds = null; t = 0; l = 0; }
			}
			if (!cancelled) {
			if (current.playing && !PlayerForm.ready) { 
				// Buffer progress in tenths of a percent: 500000 of 1000000 bytes gives 500, less
				// 16384 bytes while inside the track.
				long pos = l + current.segmentIndex * current.segmentLength;
				if (pos < current.totalLength && pos > 16384L)
				pos -= 16384L;
				PlayerForm.setBuffered((int)(pos * 1000L / current.totalLength)); }
			// wait for player to buffer (read from) the data received
			while (current.playing && !AudioTrackWriter.finished && !cancelled) 
				try { Thread.sleep(100); } catch (Exception e) {} 
			
			// Segment done: remove it from pending, save fresh downloads to the cache, and for a
			// cached one only refresh its place in trackOrder.
			if (t != 0) {
				current.pendingSegments.removeElementAt(0);
				try { current.stream.close(); } catch (Exception e) {}
				current.stream = null;
				if (ds == null) // Fresh download of whole segment, store to memory and filecache 
				Cache.saveSegment(current.trackId, current.segmentIndex,
					 current.getSegment(current.segmentIndex), current.totalLength, current.lowBitrate);			
				else {
					if (current.playing && !Cache.limitExceeded) {
						String sID = Cache.modePrefix(current.lowBitrate) + current.trackId;
						Cache.trackOrder.removeElement(sID); Cache.trackOrder.add(sID);
						Cache.saveTrackOrder();}
				}
				// Background tracks free each segment once it is saved.
				if (!current.playing) current.segments[current.segmentIndex] = null;
				if (current.pendingSegments.isEmpty()) { 
				// The finished track leaves the queue. current is cleared only without a cancel,
				// so a cancel can still be handled.
				DownloadTrack dt = current; queue.removeElement(current); 
				resetProgress();
				synchronized (lock) { if (!cancelled) { current = null; } }
				// A finished background track gets a cover slot when Cache accepts its mode
				// change.
				if (!dt.playing && Cache.switchTrackMode(Cache.joinKey(dt.trackId, dt.playlistId), dt.lowBitrate)) {
					Cache.indexQueue.remove(dt.imageId); Cache.trackSlots.put(dt.trackId, dt.imageId);
					Cache.saveTrackSlots(); Cache.saveIndexQueue(); }					
				}
			}
			}
		} } } } }
}

/*
 * Keeps a music cache on external storage: encrypted per-track key records, numbered segment
 * files, raw items, saved playlists and the bookkeeping tables that index them, all under paths
 * built by fileNameFor. init must run first. It registers the storage receiver, sets externalDir
 * and blockSize through refreshStorageState, then either creates empty tables or loads them from
 * the bookkeeping files. Every write and delete goes through writeFile or deleteFile, which adjust
 * usedBytes and leave the block delta in lastSizeChange for the caller to add to cacheUsed. Tracks
 * whose segments are saved enter trackOrder and are evicted oldest first by trimToLimit, while
 * tracks held by offline playlists are taken out of trackOrder and out of cacheUsed until their
 * last playlist lets them go.
 */
package _4m.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import belsalor.belsalor.DialogOnClickListener;
import belsalor.belsalor.MainActivity;
import belsalor.belsalor.Player;
import belsalor.belsalor.R;

import unnamed.SettingsStorage;

public class Cache {
  /**
   * Cap on the evictable cache in megabytes; trimToLimit shifts it left by 20 to compare with
   * bytes. It is -1 until assigned.
   */
  public static int cacheLimitMb = -1;
  public static int freeLimitMb = -1;

  /**
   * Reserved slot for the bookkeeping files, as fileNameFor(SAVED_KEY, n), and reserved part
   * number for each track's key record, as fileNameFor(slot, SAVED_KEY). slotIdFor only hands out
   * slots below it, so the two uses never meet a real slot.
   */
  private static final int SAVED_KEY = 999999;

  public static boolean offlineMode = false;

  public static boolean limitExceeded;
  public static boolean limitWarned = false;
  public static boolean pendingNotify = false;
  /**
   * Filesystem block size in bytes. It stays 0 until refreshStorageState first sees storage ready,
   * and every block-to-byte conversion divides or multiplies by it.
   */
  private static int blockSize;
  /**
   * Signed block delta of the most recent writeFile or deleteFile, 0 when nothing changed or the
   * call failed. Callers must read it immediately after the call, before any other file operation
   * resets it.
   */
  private static int lastSizeChange;
  /**
   * Value of DownloadTrack.preloading saved when offline mode starts, so it can be restored when
   * offline mode ends.
   */
  private static boolean savedPlayingFlag;
  /**
   * Maps a prefixed key to its numeric storage slot: "H" or "L" plus a track id for tracks, "I"
   * plus an item id for raw items. It is saved to fileIdsFile on each change.
   */
  private static Hashtable fileIds;
  /**
   * Mode-prefixed track keys in eviction order. Index 0 is evicted first, and saveSegment moves a
   * key to the end when its part 0 is written.
   */
  public static Vector trackOrder;


  private static String fileIdsFile;
  private static String playlistsFile;
  private static String offlineKeysFile;
  private static String pinnedPlaylistsFile;
  private static String trackOrderFile;
  private static String indexQueueFile;
  private static String trackFileNamesFile;
  private static String trackSlotsFile;
  private static String slotIdsFile;

  /**
   * Running total of blocks written by this class, despite its name; usedMbTotal converts it to
   * megabytes.
   */
  public static int usedBytes;
  /**
   * Blocks held by evictable cache entries. Offline-held tracks are subtracted by switchTrackMode
   * and added back by removeTrack.
   */
  public static int cacheUsed;

  /**
   * True only when storage is mounted read-write. Writing, deleting and fileSize need it, while
   * readFile only needs storageReady.
   */
  static boolean storageWritable = false;
  static File externalDir = null;
  /**
   * 256-byte key and 8-byte IV built by refreshKey and passed to Player.kv for every key record.
   */
  private static byte[] encryptionKey;
  private static byte[] encryptionIv;

  /**
   * Start of the offline period in milliseconds. -1 means no period is running, and -2 means
   * checkTrial found it expired.
   */
  public static long trialStart;
  public static long lastClock;

  /**
   * Maps joinKey(trackId, playlistId) to trackId for tracks fully held by offline playlists.
   * containsValue(trackId) tells whether any playlist still holds a track.
   */
  public static Hashtable trackFileNames;
  /**
   * Maps a mode key to the version passed with its first part-0 save; later saves keep the first
   * value.
   */
  static Hashtable slotIds;
  private static boolean storageReady = false;
  /**
   * Part number of the marker file under SAVED_KEY. init treats a zero-size marker as a fresh
   * cache, so this must be set before init runs.
   */
  public static int metaSlot;
  /**
   * Time recorded by markTime, -1 until then; resetTimers copies it into the offline timers.
   */
  private static long cacheStamp = -1;

  private static BroadcastReceiver storageReceiver;

  /**
   * Playlist track keys queued for download but not yet held. It is kept only in memory, and init
   * always starts it empty.
   */
  public static Vector pendingTracks;
  private static Random random;
  /**
   * Offline playlists stored as "H" or "L" followed by the playlist title; findPlaylistKey checks
   * the "H" form first.
   */
  public static Vector offlinePlaylistKeys;
  private static Vector pinnedPlaylists;
  /**
   * Slot values released by removeTrack, newest inserted at index 0. trimIndexQueue keeps it at
   * 100 entries or fewer.
   */
  public static Vector indexQueue;
  /**
   * Maps a track id to a slot string. removeTrack releases the slot to indexQueue once no other
   * track maps to it.
   */
  public static Hashtable trackSlots;
  /**
   * Salt appended to the device identity in refreshKey. When empty, refreshKey fills it and saves
   * settings.
   */
  public static String deviceSalt;

  /**
   * Set when canFitPlaylist refuses a playlist for lack of space; showStorageNotice reports it
   * ahead of limitWarned.
   */
  public static boolean storageLimitHit;

  /**
   * Registers for mount changes, fixes the bookkeeping file names, then loads or creates the
   * tables. It must run before any other method, because random and the table fields are only
   * assigned here.
   */
  public static void init() {
    random = new Random(System.currentTimeMillis());

    storageReceiver = new BroadcastReceiver() {
      public final void onReceive(Context context, Intent intent) {
        Log.i("test", "Storage: " + intent.getData());
        refreshStorageState();
      }
    };
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
    filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
    filter.addAction(Intent.ACTION_MEDIA_REMOVED);
    // the media broadcasts carry the storage as a file: URI, which a filter without the scheme never matches
    filter.addDataScheme("file");
    MainActivity.appContext.registerReceiver(storageReceiver, filter);

    // Runs before any file access so that externalDir and blockSize are set. Without writable
    // storage, fileSize reports 0 and the fresh-cache branch below is taken.
    refreshStorageState();

    fileIdsFile = fileNameFor(SAVED_KEY, 0);
    playlistsFile = fileNameFor(SAVED_KEY, 1);
    offlineKeysFile = fileNameFor(SAVED_KEY, 2);
    pinnedPlaylistsFile = fileNameFor(SAVED_KEY, 3);
    trackOrderFile = fileNameFor(SAVED_KEY, 4);
    indexQueueFile = fileNameFor(SAVED_KEY, 6);
    trackFileNamesFile = fileNameFor(SAVED_KEY, 7);
    trackSlotsFile = fileNameFor(SAVED_KEY, 8);
    slotIdsFile = fileNameFor(SAVED_KEY, 5);

    // An empty or missing marker file means no cache exists yet, so empty tables are built and
    // written out.
    if (fileSize(fileNameFor(SAVED_KEY, metaSlot)) == 0L) {
      fileIds = new Hashtable();
      offlinePlaylistKeys = new Vector();
      pinnedPlaylists = new Vector();
      trackOrder = new Vector();
      indexQueue = new Vector();
      trackSlots = new Hashtable();
      trackFileNames = new Hashtable();
      slotIds = new Hashtable();
      pendingTracks = new Vector();
      usedBytes = 0;
      cacheUsed = 0;

      // the returned id is not used
      randomOtherId(metaSlot);

      saveAll();

      SettingsStorage.saveSettings();

      // The marker is written last, after the tables and settings, and its size is a random 5000
      // to 9999 bytes.
      writeNoiseFile(metaSlot, random.nextInt(5000) + 5000);
    } else {
      // pendingTracks is not persisted, so only the saved tables are read back. Any file that is
      // missing or unreadable loads as an empty table.
      fileIds = loadIntMap(fileIdsFile);
      offlinePlaylistKeys = loadStringList(offlineKeysFile);
      pinnedPlaylists = loadStringList(pinnedPlaylistsFile);
      trackOrder = loadStringList(trackOrderFile);
      indexQueue = loadStringList(indexQueueFile);
      trackSlots = loadStringMap(trackSlotsFile);
      trackFileNames = loadStringMap(trackFileNamesFile);
      slotIds = loadIntMap(slotIdsFile);
      pendingTracks = new Vector();
    }
  }

  /**
   * Returns a value from 9 to 999997 that differs from preferred: nextInt(999989) gives 0 to
   * 999988, and 9 is added. It reseeds from the clock on each call.
   */
  public static int randomOtherId(int preferred) {
    Random rng = new Random(System.currentTimeMillis());
    int id;
    do {
      id = rng.nextInt(999989) + 9;
    } while (preferred == id);
    return id;
  }

  /**
   * Zero while storage is unavailable, so space checks then count only free space, which is also
   * zero.
   */
  private static int cacheUsedMb() {
    return (storageReady && externalDir != null) ? blocksToMb(cacheUsed) : 0;
  }

  private static void saveSlotIds() {
    saveIntMap(slotIdsFile, slotIds);
  }

  /**
   * Rounds a byte count up to whole blocks. With blockSize 4096: 0 gives 0, 1 gives 1, and 4097
   * gives 2.
   */
  private static int blocksFor(final long bytes) {
    return (int) ((blockSize + bytes - 1) / blockSize);
  }

  // Interleaves the zero-padded digits of both numbers and splits the result into a three-level path.
  private static String fileNameFor(int slot, int part) {

    // Both numbers must lie from 0 to 999999, because the padding table below only covers lengths
    // 1 to 6. Example, slot 12 and part 3: partStr "000003" and slotStr "000012" interleave to
    // "300000000102".
    String slotStr = String.valueOf(slot);
    String partStr = String.valueOf(part);

    String[] padding = {"000000", "00000", "0000", "000", "00", "0", ""};
    partStr = padding[partStr.length()] + partStr;
    slotStr = padding[slotStr.length()] + slotStr;

    String combined = "";
    for (int i = 0; i < 6; i++) {
      combined = combined + partStr.charAt(5 - i) + slotStr.charAt(i);
    }
    // Continuing the example, 300000000102 masked to its low 30 bits is 426031206, hex "1964b866".
    // Shifting right by 30 leaves 279, whose low 5 bits are 23, hex "17". Shifting by 5 more
    // leaves 8. The result is "8/17/1964b866".
    long id = Long.parseLong(combined);
    String part2Hex = Long.toHexString(id & 0x3FFFFFFFL);
    id = id >> 30;
    String part3Hex = Long.toHexString(id & 0x1FL);
    id = id >> 5;
    String part4Hex = Long.toHexString(id & 0x1FL);
    return part4Hex + "/" + part3Hex + "/" + part2Hex;
  }

  /**
   * Playlist track key: track id and playlist id separated by a newline. getTrackId and
   * getTrackFile split it back, and getTrackFile fails on a key without a newline.
   */
  public static String joinKey(String trackId, String fileName) {
    return trackId + "\n" + fileName;
  }

  static String modePrefix(boolean isLow) {
    return isLow ? "L" : "H";
  }

  public static String getTrackId(String key) {
    return key.split("\n")[0];
  }

  public static String getTrackFile(String key) {
    String[] parts = key.split("\n");
    return parts[1];
  }

  /**
   * Estimates the playlist's size from its durations and accepts it only if the estimate stays
   * below free space plus evictable cache, less 5 MB. Tracks whose status column 6 is 3 are not
   * counted.
   */
  private static boolean canFitPlaylist(Playlist pl, boolean compact) {
    int totalSeconds = 0;
    for (int i = 0; i < pl.itemCount; i++) {
      String[] track = pl.getTrack(i);
      if (Integer.parseInt(track[6]) != 3) {
        totalSeconds += parseDuration(track[2]);
      }
    }
    // estimated size in bits, compared in megabytes
    long estBits = totalSeconds * (compact ? 96000L : 160000L);

    int freeMb = availableMb() + cacheUsedMb();
    if ((estBits >> 23) < (freeMb - 5)) {
      return true;
    } else {
      storageLimitHit = true;
      return false;
    }
  }

  /**
   * Reads colon-separated durations left to right, multiplying by 60 at each colon. "1:02:03"
   * becomes (1*60+2)*60, which is 3720, then plus 3 for 3723. A bad final field adds 0, but a bad
   * field before a colon throws.
   */
  private static int parseDuration(String durStr) {
    int seconds = 0;
    while (durStr.indexOf(":") != -1) {
      int colon = durStr.indexOf(":");
      seconds = (seconds + Integer.parseInt(durStr.substring(0, colon))) * 60;
      durStr = durStr.substring(colon+1);
    }
    try {
      seconds += Integer.parseInt(durStr);
    } catch (Exception ex) {
    }
    return seconds;
  }

  /**
   * Returns the stored offline key for the playlist, preferring high mode, or null if the playlist
   * is not offline.
   */
  public static String findPlaylistKey(String playlistId) {
    if (offlinePlaylistKeys.contains("H" + playlistId)) {
      return "H" + playlistId;
    }
    if (offlinePlaylistKeys.contains("L" + playlistId)) {
      return "L" + playlistId;
    }
    return null;
  }

  /**
   * Marks a playlist offline in the current mode if it is not already offline, then queues every
   * track not yet held. It returns false without changing anything when the 1000-track cap or the
   * space estimate fails. A playlist that is already offline skips both checks and is only
   * rescanned.
   */
  public static boolean makePlaylistOffline(final int row) {
    Playlist pl = PlaylistsForm.instance.getPlaylist(row);
    Vector newTracks = new Vector();
    String mode = SettingsForm.secondOptionChecked ? "L" : "H";
    String playlistId = pl.title;
    if (findPlaylistKey(playlistId) == null) {
      String modeKey = mode + playlistId;
      // Counts the playlist's items plus all held and pending tracks against a cap of 1000, and
      // flags limitWarned for showStorageNotice.
      if (pl.itemCount + trackFileNames.size() + pendingTracks.size() > 1000) {
        limitWarned = true;
        return false;
      }
      if (!canFitPlaylist(pl, SettingsForm.secondOptionChecked)) {
        return false;
      }
      offlinePlaylistKeys.add(modeKey);
    }

    // Pinned playlists are scanned for status but queue nothing, and a key already pending is not
    // queued a second time.
    boolean allCached = true;
    boolean isPinned = pinnedPlaylists.contains(playlistId);
    for (int i = 0; i < pl.itemCount; i++) {
      String[] track = pl.getTrack(i);
      String key = joinKey(track[0], playlistId);
      boolean inQueue = false;
      boolean cached = false;
      if (!trackFileNames.containsKey(key)) {
        if (!isPinned && !pendingTracks.contains(key)) {
          pendingTracks.add(key);
          newTracks.add(key);
          inQueue = true;
        }
        allCached = false;
      } else {
        cached = true;
        if (PlaylistsForm.updating) {
          PlaylistsForm.snapshot.remove(key);
        }
      }
      // A held track shows status 3; anything else, queued or not, shows 1.
      pl.setRowValue(i, !inQueue && cached ? 3 : 1);
    }

    final boolean done = allCached;
    // Row updates are posted to the UI thread because this may run on a worker thread; done is
    // copied into a final local for the Runnable.
    MainActivity.instance.runOnUiThread(new Runnable() {
      public final void run() {
        PlaylistsForm.instance.refreshRow(row);
        PlaylistsForm.instance.updateHeaderIcon(row, done ? 3 : 1);
      }
    });
    // Only the keys newly added to pendingTracks in this call are handed to the downloader.
    DownloadTrack.enqueue((String[]) newTracks.toArray(new String[newTracks.size()]));
    return true;
  }

  /**
   * Evicts from the front of trackOrder while space is short, always keeping the last entry.
   * Example: blockSize 4096, cacheUsed 25600 blocks (100 MB) and cacheLimitMb 100; a 1-byte
   * request exceeds 104857600 bytes, so the oldest entry goes. It also evicts when the request
   * exceeds free space or more than 1000 entries exist.
   */
  public static void trimToLimit(int bytesNeeded) {
    while (trackOrder.size() > 1
           && ((long) cacheUsed * blockSize + bytesNeeded > ((long) cacheLimitMb << 20)
               || bytesNeeded > (long) availableMb() << 20 || trackOrder.size() > 1000)) {
      removeEntry((String) trackOrder.elementAt(0), true);
    }
  }

  /**
   * Evicts every entry but one. The last entry is also evicted when a download is running for a
   * different track; substring(1) drops the mode prefix before comparing.
   */
  public static void trimAll() {
    while (trackOrder.size() > 1
           || trackOrder.size() == 1 && DownloadTrack.current != null &&
           !DownloadTrack.current.trackId.equals(((String)trackOrder.elementAt(0)).substring(1))) {
      removeEntry((String) trackOrder.elementAt(0), true);
    }
  }

  /**
   * Empties the cache: evicts, removes every slot's files without cache accounting, deletes the
   * bookkeeping files, clears the tables in memory, then writes them back empty.
   */
  public static void clearAll() {
    trimAll();
    Enumeration e = fileIds.keys();
    while (e.hasMoreElements()) {
      String key = (String) e.nextElement();
      removeEntry(key, false);
    }
    deleteFile(fileIdsFile);
    deleteFile(indexQueueFile);
    deleteFile(trackOrderFile);
    deleteFile(slotIdsFile);
    deleteFile(playlistsFile);
    deleteFile(offlineKeysFile);
    deleteFile(pinnedPlaylistsFile);
    deleteFile(trackFileNamesFile);
    deleteFile(trackSlotsFile);
    fileIds.clear();
    trackOrder.clear();
    indexQueue.clear();
    trackSlots.clear();
    slotIds.clear();
    if (PlaylistsForm.instance.playlists != null) {
      PlaylistsForm.instance.playlists.clear();
    }
    offlinePlaylistKeys.clear();
    pinnedPlaylists.clear();
    trackFileNames.clear();
    pendingTracks.clear();
    // Recreates the bookkeeping files as empty tables so that init later loads empty state rather
    // than missing files.
    saveAll();
  }

  /**
   * Builds the record key from the device id, the settings label and the salt. The first 256 bytes
   * become the key and the next 8 the IV, so the combined string must give at least 264 bytes.
   */
  public static void refreshKey() {

    if (deviceSalt.length() == 0) {
      SecureRandom saltRandom = new SecureRandom();
      // Each fileNameFor result adds a short path of hex digits and slashes, repeated until there
      // are at least 264 characters. This alone guarantees the byte length needed below.
      while (deviceSalt.length() < 264) {
        int num1 = saltRandom.nextInt(999999);
        int num2 = saltRandom.nextInt(999999);
        String entry = fileNameFor(num1,num2);
        deviceSalt += entry;
      }

      SettingsStorage.saveSettings();
    }

    TelephonyManager tm = (TelephonyManager) MainActivity.instance.getSystemService(Context.TELEPHONY_SERVICE);
    String imei = tm.getDeviceId();
    if (imei == null) {
      imei = "";
    }
    if (SettingsForm.label != null) {
      imei += SettingsForm.label;
    }
    imei += deviceSalt;
    encryptionKey = new byte[256];
    encryptionIv = new byte[8];
    byte[] data = imei.getBytes();
    System.arraycopy(data,0,encryptionKey,0,256);
    System.arraycopy(data, 256, encryptionIv, 0, 8);
  }

  /**
   * Starts the offline period at the time recorded by markTime, or at -1 if markTime has not run.
   */
  public static void resetTimers() {
    trialStart = cacheStamp;
    lastClock = trialStart;
  }

  public static void clearTimes() {
    trialStart = -1;
    lastClock = -1;
  }

  /**
   * Reads the track's key record from part SAVED_KEY of its slot, reverses Player.kv, and fills
   * the track's segment tables. Segments 1 and on are queued as pending. It returns false when the
   * record is missing or malformed; the exception is swallowed.
   */
  public static boolean loadTrackData(DownloadTrack track) {
    track.segmentVersions = null;
    byte[] data = loadSegment(track.trackId, SAVED_KEY, track.lowBitrate);
    if (data != null) {
      data = Player.kv(data, encryptionKey, encryptionIv);
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
      try {
        int count = dis.readInt();
        byte[][] keys = new byte[count][];
        byte[][] ivs = new byte[count][];
        String[] tgtIds = new String[count];
        String[] tgtUrls = new String[count];
        // If no offline playlist holds this track id, the per-segment keys and IVs are discarded
        // and only the ids and URLs are kept.
        boolean hollowSegments = !trackFileNames.containsValue(track.trackId);
        for (int i = 0; i < count; i++) {
          if (dis.readBoolean()) {
            keys[i] = new byte[256];
            dis.read(keys[i]);
            ivs[i] = new byte[8];
            dis.read(ivs[i]);
            tgtIds[i] = dis.readUTF();
            tgtUrls[i] = dis.readUTF();
            if (hollowSegments) {
              keys[i] = null;
              ivs[i] = null;
            }
          }
        }
        track.segmentCount = count;
        track.segmentKeys = keys;
        track.segmentNonces = ivs;
        track.segmentIds = tgtIds;
        track.segmentUrls = tgtUrls;
        track.segments = new byte[count][];
        // In that case segmentVersions gets its own copy of the ids rather than sharing
        // segmentIds.
        if (hollowSegments) {
          track.segmentVersions = new String[tgtIds.length];
          System.arraycopy(tgtIds, 0, track.segmentVersions, 0, tgtIds.length);
        } else {
          track.segmentVersions = tgtIds;
        }
        // Starts at 1, so segment 0 is never queued here.
        for (int i = 1; i < count; i++) {
          track.pendingSegments.addElement(new Integer(i));
        }
        return true;
      } catch (Exception ex) {

      }
    }
    return false;
  }

  /**
   * Moves a finished download from pendingTracks into trackFileNames and takes the track out of
   * eviction. It returns false when the key was not pending.
   */
  public static boolean switchTrackMode(String key, boolean isLow) {
    if (pendingTracks.removeElement(key)) {
      String trackId = getTrackId(key);
      if (!trackFileNames.contains(key)) {
        // True when no playlist held this track id before this call, which is the only case where
        // the blocks come off cacheUsed; later playlists share the same files.
        boolean purge = !trackFileNames.containsValue(trackId);

        trackFileNames.put(key, trackId);
        saveTrackFileNames();
        String fileName = getTrackFile(key);
        String modeKey = keyWithMode(trackId, isLow);
        int slot = slotIdFor(modeKey);
        long sz = fileSize(fileNameFor(slot, SAVED_KEY));
        // Subtracts the key record, then parts 0, 1 and so on until a part of size 0. That last
        // part adds 0 because blocksFor(0) is 0.
        if (purge) {
          cacheUsed -= blocksFor(sz);
          Log.e("MoveTrackOff", "cache USED: " + cacheUsed);
          int curPart = 0;
          long size;
          do {
            size = fileSize(fileNameFor(slot, curPart));
            cacheUsed -= blocksFor(size);
            Log.e("MoveTrackOff", "cache USED: " + cacheUsed);
            curPart++;
          } while (size != 0L);
        }
        // Without its trackOrder entry, trimToLimit and trimAll can no longer evict the track.
        trackOrder.removeElement(modeKey);
        saveTrackOrder();
        SettingsForm.refreshTrackCount();
        PlaylistsForm.instance.updateTrackCheck(trackId, fileName, 3);
        return true;
      }
    }
    return false;
  }

  /**
   * Records the current time for resetTimers.
   */
  public static void markTime() {
    cacheStamp = System.currentTimeMillis();
  }


  /**
   * Forgets the key's slot, deletes its key record and every numbered part, and drops its version
   * entry. With purgeList it also subtracts the freed blocks from cacheUsed and removes the key
   * from trackOrder.
   */
  private static void removeEntry(String key, boolean purgeList) {
    Object dirIndexObj = fileIds.remove(key);
    saveFileIds();
    int curPart = 0;
    if (dirIndexObj != null) {
      int dirIndex = ((Integer) dirIndexObj).intValue();
      deleteFile(fileNameFor(dirIndex, SAVED_KEY));
      if (purgeList) {
        cacheUsed += lastSizeChange;
        Log.e("DelFromCache", "cache USED: " + cacheUsed);
      }
      boolean done = false;
      // Parts are deleted from 0 upward until deleteFile fails. A missing part fails through
      // deleteRecursively, and that failed call leaves lastSizeChange at 0 so the final addition
      // changes nothing.
      while (!done) {
        done = !deleteFile(fileNameFor(dirIndex, curPart));
        if (purgeList) {
          cacheUsed += lastSizeChange;
          Log.e("DelFromCache", "cache USED: " + cacheUsed);
        }
        curPart++;
      }
    }
    if (purgeList) {
      trackOrder.removeElement(key);
      saveTrackOrder();
    }
    slotIds.remove(key);
    saveSlotIds();
    SettingsForm.refreshTrackCount();
  }


  /**
   * With storage gone in offline mode it only reports that; otherwise it asks before calling
   * trimAll.
   */
  public static void showLowSpaceDialog() {
    if (offlineMode && !storageReady) {
      MainActivity.showQuestion(MainActivity.resources.getString(R.string.message_title),
                     MainActivity.resources.getString(R.string.storage_unavailable), null);
    } else {
      MainActivity.showConfirm(MainActivity.resources.getString(R.string.message_title),
                     MainActivity.resources.getString(R.string.clear_cache_question), new DialogOnClickListener() {
        public final void onClick(DialogInterface dialog, int sel) {
          // trimAll deletes files, so it runs off the UI thread with a progress message shown
          // around it.
          new Thread(new Runnable() {
            public final void run() {
              MainActivity.showMessage(MainActivity.resources.getString(R.string.message_title),
                             MainActivity.resources.getString(R.string.clearing_cache));
              Cache.trimAll();
              MainActivity.hideMessage();
            }
          }).start();
        }
      });
    }
  }

  /**
   * Writes the track's key record to part SAVED_KEY of its slot, allocating a slot if needed. The
   * record is an int count, then one flag per segment; a true flag is followed by the 256-byte
   * key, the 8-byte IV, the id and the URL, exactly as loadTrackData reads them.
   */
  public static boolean saveTrack(DownloadTrack track) {
    String path = fileNameFor(slotIdFor(keyWithMode(track.trackId, track.lowBitrate)), SAVED_KEY);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    try {
      int count = track.segmentCount;
      dos.writeInt(count);
      for (int i = 0; i < count; i++) {
        // A segment missing its key or IV is written as a false flag alone, and its id and URL are
        // dropped.
        if (track.segmentKeys[i] == null || track.segmentNonces[i] == null) {
          dos.writeBoolean(false);
        } else {
          dos.writeBoolean(true);
          dos.write(track.segmentKeys[i]);
          dos.write(track.segmentNonces[i]);
          dos.writeUTF(track.segmentIds[i]);
          dos.writeUTF(track.segmentUrls[i]);
        }
      }
    } catch (Exception ex) {
    }
    byte[] data = bos.toByteArray();

    // The same Player.kv call with the device key and IV is applied here before writing and in
    // loadTrackData after reading.
    data = Player.kv(data, encryptionKey, encryptionIv);

    boolean value = writeFile(path, data);
    if (value) {
      cacheUsed += lastSizeChange;
      Log.e("SAVEKV:", "add:" + lastSizeChange + " cache:" + cacheUsed + " file:" + path);
    }

    return value;
  }

  /**
   * Writes size bytes of random longs, with the last size % 8 bytes zeroed, to the marker path.
   * Example: 5003 gives 625 longs (5000 bytes) plus 3 zero bytes.
   */
  private static void writeNoiseFile(int slot, int size) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    Random r = new Random(System.currentTimeMillis());
    int part = size % 8;
    size -= part;
    try {
      for (int i = 0; i < size; i += 8) {
        dos.writeLong(r.nextLong());
      }
      for (int i = 0; i < part; i++) {
        dos.writeByte(0);
      }
    } catch (Exception ex) {
    }
    writeFile(fileNameFor(SAVED_KEY, slot), bos.toByteArray());
  }

  /**
   * Deletes a path under the app's storage folder and, on success, stores minus the freed blocks
   * in lastSizeChange and subtracts them from usedBytes. It returns false when storage is not
   * writable or nothing was deleted.
   */
  private static boolean deleteFile(String path) {
    lastSizeChange = 0;
    if (storageWritable && externalDir != null) {
      File file = new File(
          externalDir.getAbsolutePath() + "/Android/data/belsalor.belsalor", path);
      file.exists();
      // Directories, and paths that do not exist, go to deleteRecursively; a missing path has no
      // listing, so the result is false.
      if (!file.isFile()) {
        return deleteRecursively(file);
      }

      int size = blocksFor(file.length());
      if (file.delete()) {
        lastSizeChange = -size;
        usedBytes += lastSizeChange;
        SettingsForm.refreshSizeView();
        SettingsForm.refreshSongCount();
        Log.e("DELETE:", "add:" + size + " total:" + usedBytes);

        return true;
      }
    }
    return false;
  }

  /**
   * Deletes children in reverse listing order, recursing into subdirectories, then the directory
   * itself. Its result only reports whether the top directory was removed, and these deletions are
   * not counted in usedBytes.
   */
  private static boolean deleteRecursively(File directory) {
    File[] list = directory.listFiles();
    if (list == null) {
      return false;
    }
    for (int i = list.length - 1; i >= 0; i--) {
      if (list[i].isDirectory()) {
        deleteRecursively(list[i]);
      } else {
        list[i].delete();
      }
    }
    return directory.delete();
  }

  /**
   * Returns the key's slot, creating one on first use as a random value from 0 to 999998 not
   * already assigned. A new slot is saved at once.
   */
  private static int slotIdFor(String key) {
    Object slot = fileIds.get(key);
    int dirIndex;
    if (slot == null) {
      int id;
      do {
        id = random.nextInt(999999);
      } while (fileIds.containsValue(new Integer(id)));
      dirIndex = id;
      fileIds.put(key, new Integer(dirIndex));
      saveFileIds();
    } else {
      dirIndex = ((Integer) slot).intValue();
    }
    return dirIndex;
  }

  /**
   * Serializes each playlist as title, name, item count, track count and seven strings per track.
   * A failure partway is swallowed and the partial bytes are still written.
   */
  public static boolean savePlaylists(Vector playlists) {
    String path = playlistsFile;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    try {
      int count = playlists.size();
      dos.writeInt(count);
      for (int i = 0; i < count; i++) {
        Playlist pl = (Playlist) playlists.elementAt(i);
        dos.writeUTF(pl.title);
        dos.writeUTF(pl.name);
        dos.writeInt(pl.itemCount);
        dos.writeInt(pl.trackCount);
        for (int j = 0; j < pl.itemCount; j++) {
          String[] trackRecord = pl.getTrack(j);
          for (int k = 0; k < 7; k++) {
            dos.writeUTF(trackRecord[k]);
          }
        }
      }
    } catch (Exception ex) {
    }
    boolean value = writeFile(path, bos.toByteArray());
    return value;
  }

  /**
   * Mirrors savePlaylists. It returns null when the file is missing, storage is not readable or
   * the data is malformed.
   */
  public static Vector loadPlaylists() {
    byte[] data = readFile(playlistsFile);
    if (data == null) {
      return null;
    }
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
    try {
      int count = dis.readInt();
      Vector playlists = new Vector(count);
      for (int i = 0; i < count; i++) {
        Playlist pl = new Playlist();
        pl.title = dis.readUTF();
        pl.name = dis.readUTF();
        int itemTotal = dis.readInt();
        pl.trackCount = dis.readInt();
        for (int j = 0; j < itemTotal; j++) {
          String[] trackRecord = new String[7];
          for (int k = 0; k < 7; k++) {
            trackRecord[k] = dis.readUTF();
          }
          pl.addTrack(trackRecord);
        }
        playlists.addElement(pl);
      }
      return playlists;
    } catch (Exception ex) {
    }
    return null;
  }

  private static void saveTrackFileNames() {
    saveStringMap(trackFileNamesFile, trackFileNames);
  }

  /**
   * Writes the entry count, then key and value pairs in enumeration order. The true result does
   * not reflect whether writeFile succeeded.
   */
  private static boolean saveStringMap(String path, Hashtable map) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    try {
      dos.writeInt(map.size());
      Enumeration e = map.keys();
      while (e.hasMoreElements()) {
        String key = (String) e.nextElement();
        String value = (String) map.get(key);
        dos.writeUTF(key);
        dos.writeUTF(value);
      }
    } catch (Exception ex) {
    }
    byte[] data = bos.toByteArray();
    writeFile(path, data);
    return true;
  }

  public static void saveTrackSlots() {
    saveStringMap(trackSlotsFile, trackSlots);
  }

  /**
   * Reads one part of a track without allocating a slot; it returns null when the track has no
   * slot or the file cannot be read.
   */
  public static byte[] loadSegment(String trackId, int part, boolean isLow) {
    String modeKey = keyWithMode(trackId, isLow);
    int itemIndex = 0;
    Object dirIndex = fileIds.get(modeKey);
    if (dirIndex != null) {
      itemIndex = ((Integer) dirIndex).intValue();
      return readFile(fileNameFor(itemIndex, part));
    }
    return null;
  }

  /**
   * True only when the part file exists with a nonzero size.
   */
  public static boolean hasSegment(String trackId, int end, boolean isLow) {
    String modeKey = keyWithMode(trackId, isLow);
    int item = 0;
    Object dirIndex = fileIds.get(modeKey);
    if (dirIndex != null) {
      item = ((Integer) dirIndex).intValue();
      return (fileSize(fileNameFor(item, end)) > 0);
    }
    return false;
  }

  /**
   * Stores one part of a track, evicting old entries first so that the write has room. It returns
   * false for null data or a failed write.
   */
  public static boolean saveSegment(String trackId, int end, byte[] data,
                                    int version, boolean isLow) {

    boolean value = false;
    if(data != null) {
      String modeKey = keyWithMode(trackId, isLow);
      String path = fileNameFor(slotIdFor(modeKey), end);

      // Trimming runs before the write, so the new bytes are counted against the cap.
      trimToLimit(data.length);
      value = writeFile(path, data);
      if (value) {
        cacheUsed += lastSizeChange;
        Log.e("SAVESEG:", "add:" + lastSizeChange + " cache:" + cacheUsed + " file:" + path);
        SettingsForm.refreshTrackCount();
        // Part 0 marks the track as most recently used by moving its key to the end of trackOrder.
        if (end == 0) {
          trackOrder.removeElement(modeKey);
          trackOrder.add(modeKey);
          saveTrackOrder();
          // Only the first version seen for a key is kept.
          if (!slotIds.containsKey(modeKey)) {
            slotIds.put(modeKey, new Integer(version));
          }
          saveSlotIds();
        }
      }
    }
    return value;
  }

  private static String keyWithMode(String trackId, boolean isLow) {
    return (isLow ? "L" : "H") + trackId;
  }

  /**
   * Storage counts as ready only when writable with at least 50 MB of free space plus evictable
   * cache; for example 30 MB free plus 25 MB cache passes. It switches offline mode only when
   * readiness disagrees with the current mode.
   */
  public static void updateStorageState() {
    boolean writable = storageWritable;
    boolean ready = writable
                    && (availableMb() + cacheUsedMb()) >= 50;
    if (offlineMode) {
      if (ready) {
        setOfflineMode(false);
      }
    } else {
      if (!ready) {
        setOfflineMode(true);
        // The dialog is shown only when entering offline mode and only if pendingNotify is set; it
        // tells full storage apart from missing storage.
        if (pendingNotify) {
          showStorageDialog(writable);
        }
      }
    }
  }

  private static void showStorageDialog(boolean writable) {
    MainActivity.showQuestion(MainActivity.resources.getString(R.string.message_title), MainActivity.resources.getString(
        writable ? R.string.storage_full : R.string.storage_unavailable),
                   null);
  }

  public static void notifyStorage() {
    showStorageDialog(storageWritable);
  }

  /**
   * A space refusal takes priority over the track-count warning, and nothing is shown when neither
   * flag is set.
   */
  public static void showStorageNotice() {
    if (storageLimitHit) {
      MainActivity.showQuestion(MainActivity.resources.getString(R.string.message_title),
                     MainActivity.resources.getString(R.string.no_room_for_playlist), null);
    } else if (limitWarned) {
      MainActivity.showQuestion(MainActivity.resources.getString(R.string.message_title),
                     MainActivity.resources.getString(R.string.too_many_tracks), null);
    }
  }

  /**
   * Entering offline mode saves the preloading flag, forces it on and cancels a download that is
   * not playing. Leaving restores the flag and resumes the worker.
   */
  private static void setOfflineMode(boolean enabled) {
    offlineMode = enabled;
    if (enabled) {
      savedPlayingFlag = DownloadTrack.preloading;
      DownloadTrack.preloading = true;
      if (DownloadTrack.current != null && !DownloadTrack.current.playing) {
        DownloadTrack.worker2.cancel();
      }
      if (DownloadTrack.current != null && !DownloadTrack.current.playing) {
      }
    } else {
      DownloadTrack.preloading = savedPlayingFlag;
      if (DownloadTrack.worker2 != null) {
        DownloadTrack.worker2.resume();
      }
    }
    SettingsForm.updateCacheLimits();
  }


  /**
   * Once more than 100 slots are queued, drops the one at index 0, forgets its "I" mapping and
   * deletes that slot's part-0 file.
   */
  public static void trimIndexQueue() {
    if (indexQueue.size() > 100) {
      Object pid = indexQueue.remove(0);
      Object slot = fileIds.remove("I" + pid);
      saveFileIds();
      deleteFile(fileNameFor(((Integer) slot).intValue(), 0));
    }
  }


  public static String getPlaylistMode(String playlist) {
    if (offlinePlaylistKeys.contains("H" + playlist)) {
      return "H";
    } else if (offlinePlaylistKeys.contains("L" + playlist)) {
      return "L";
    } else {
      return null;
    }
  }

  public static void savePlaylistKeys() {
    saveStringList(offlineKeysFile, offlinePlaylistKeys);
  }

  /**
   * Releases every track of the playlist in the mode it was stored in, then drops whichever
   * offline key exists.
   */
  public static void removePlaylistOffline(int row) {
    Playlist pl = PlaylistsForm.instance.getPlaylist(row);
    String playlistId = pl.title;
    boolean isLow = offlinePlaylistKeys.contains("L" + playlistId);
    for (int i = 0; i < pl.itemCount; i++) {
      String[] track = pl.getTrack(i);
      removeTrack(track[0], playlistId, isLow);
    }
    if (!offlinePlaylistKeys.removeElement("H" + playlistId)) {
      offlinePlaylistKeys.removeElement("L" + playlistId);
    }
    savePlaylistKeys();
    PlaylistsForm.instance.updateHeaderIcon(row, 0);
    PlaylistsForm.instance.refreshRow(row);
  }

  /**
   * Releases one playlist's hold on a track, or takes it out of the download queue. The check mark
   * is cleared in every case.
   */
  public static void removeTrack(String trackId, String playlistId, boolean isLow) {
    String key = joinKey(trackId, playlistId);
    boolean removed = false;
    boolean ready = false;
    if (pendingTracks.removeElement(key)) {
      removed = true;
    } else if (trackFileNames.remove(key) != null) {
      ready = true;
      saveTrackFileNames();
    }
    if (removed || ready) {
      // Only when the last playlist holding the track lets go do its blocks return to cacheUsed
      // and its key return to trackOrder.
      if (ready && !trackFileNames.containsValue(trackId)) {
        String modeKey = keyWithMode(trackId, isLow);
        int slot = slotIdFor(modeKey);
        long sz = fileSize(fileNameFor(slot, SAVED_KEY));
        cacheUsed += blocksFor(sz);
        int curPart = 0;
        while (true) {
          long size = fileSize(fileNameFor(slot, curPart));
          cacheUsed += blocksFor(size);
          Log.e("ReMoveFromOff", "cache USED: " + cacheUsed);
          if (size == 0L) {
            break;
          }
          curPart++;
        }
        trackOrder.removeElement(modeKey);
        // The key goes to the front of trackOrder so it is the next to be evicted, and
        // trimToLimit(0) evicts at once if the returned blocks exceed the cap.
        trackOrder.add(0, modeKey);
        saveTrackOrder();
        trimToLimit(0);
        // The track's slot string goes to indexQueue only if no other track still maps to it.
        Object purgedSlot = trackSlots.remove(trackId);
        if (purgedSlot != null && !trackSlots.containsValue(purgedSlot)) {
          indexQueue.add(0, purgedSlot);
          trimIndexQueue();
        }
        saveTrackSlots();
        saveIndexQueue();
        SettingsForm.refreshTrackCount();
      }
      // A download of exactly this playlist track that is not yet playing is cancelled and flagged
      // as skipped.
      if (DownloadTrack.current != null && !DownloadTrack.current.playing &&
          joinKey(DownloadTrack.current.trackId, DownloadTrack.current.playlistId)
          .equals(key)) {
        DownloadTrack.trackSkipped = true;
        DownloadTrack.worker2.cancel();
      }
    }
    PlaylistsForm.instance.updateTrackCheck(trackId, playlistId, 0);
  }

  /**
   * Only offline playlists can be pinned. Pinning removes its tracks from the download queue and
   * from pendingTracks, resets status 2 to 1, and cancels a running download for the playlist.
   */
  public static void pinPlaylist(int row) {
    Playlist pl = PlaylistsForm.instance.getPlaylist(row);
    if (isOffline(pl.title)) {
      pinnedPlaylists.add(pl.title);
      savePinned();
      PlaylistsForm.instance.updateHeaderIcon(row, 1);
      DownloadTrack.removeFromQueue(pl.title);
      for (int i = 0; i < pl.itemCount; i++) {
        String[] track = pl.getTrack(i);
        pendingTracks.remove(joinKey(track[0], pl.title));
        if (track[6].equals(String.valueOf(2))) {
          track[6] = String.valueOf(1);
        }
      }
      if (DownloadTrack.current != null && DownloadTrack.current.playlistId.equals(pl.title)) {
        DownloadTrack.trackSkipped = true;
        DownloadTrack.worker2.cancel();
      }
    }
  }

  /**
   * Unpinning clears both storage warnings and runs makePlaylistOffline again to queue the tracks
   * still missing; a refusal is reported to the user.
   */
  public static void unpinPlaylist(int row) {
    Playlist pl = PlaylistsForm.instance.getPlaylist(row);
    String playlist = pl.title;
    if (pinnedPlaylists.contains(playlist)) {
      pinnedPlaylists.remove(pl.title);
      savePinned();
      limitWarned = false;
      storageLimitHit = false;
      if (!makePlaylistOffline(row)) {
        showStorageNotice();
      }
    }
  }

  public static boolean isPinned(String playlist) {
    return pinnedPlaylists.contains(playlist);
  }

  public static boolean isOffline(String playlist) {
    return offlinePlaylistKeys.contains("H" + playlist)
           || offlinePlaylistKeys.contains("L" + playlist);
  }

  private static void savePinned() {
    saveStringList(pinnedPlaylistsFile, pinnedPlaylists);
  }

  /**
   * Reads a count followed by that many strings. A missing or malformed file gives an empty
   * Vector, never null.
   */
  private static Vector loadStringList(String path) {
    byte[] data = readFile(path);
    Vector value;
    if (data == null) {
      value = new Vector();
    } else {
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
      try {
        int count = dis.readInt();
        value = new Vector(count);
        for (int i = 0; i < count; i++) {
          value.add(dis.readUTF());
        }
      } catch (Exception ex) {
        value = new Vector();
      }
    }
    return value;
  }

  /**
   * Writes the count, then each element; like saveStringMap it returns true whatever happens.
   */
  private static boolean saveStringList(String path, Vector list) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    try {
      int count = list.size();
      dos.writeInt(count);
      Enumeration e = list.elements();
      for (int i = 0; i < count; i++) {
        dos.writeUTF((String) e.nextElement());
      }
    } catch (Exception ex) {
    }
    byte[] data = bos.toByteArray();
    writeFile(path, data);
    return true;
  }

  public static void saveTrackOrder() {
    saveStringList(trackOrderFile, trackOrder);
  }


  public static void saveIndexQueue() {
    saveStringList(indexQueueFile, indexQueue);
  }

  /**
   * Writes all eight bookkeeping tables. The playlists file is left to savePlaylists.
   */
  public static void saveAll() {
    saveFileIds();
    savePlaylistKeys();
    savePinned();
    saveTrackOrder();
    saveIndexQueue();
    saveTrackFileNames();
    saveTrackSlots();
    saveSlotIds();
  }

  private static void saveFileIds() {
    saveIntMap(fileIdsFile, fileIds);
  }

  /**
   * Same layout as saveStringMap, but each value is written as an int, so every value must be an
   * Integer.
   */
  private static boolean saveIntMap(String path, Hashtable map) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    try {
      dos.writeInt(map.size());
      Enumeration e = map.keys();
      while (e.hasMoreElements()) {
        String key = (String) e.nextElement();
        int value = ((Integer) map.get(key)).intValue();
        dos.writeUTF(key);
        dos.writeInt(value);
      }
    } catch (Exception ex) {
    }
    byte[] data = bos.toByteArray();
    writeFile(path, data);
    return true;
  }

  /**
   * A missing or malformed file gives an empty table, never null.
   */
  private static Hashtable loadIntMap(String path) {
    byte[] data = readFile(path);
    Hashtable result = null;
    if (data == null) {
      result = new Hashtable();
    } else {
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
      try {
        int count = dis.readInt();
        Hashtable map = new Hashtable(count);
        for (int i = 0; i < count; i++) {
          String key = dis.readUTF();
          int value = dis.readInt();
          map.put(key, new Integer(value));
        }
        result = map;
      } catch (Exception ex) {
        result = new Hashtable();
      }
    }
    return result;
  }

  private static Hashtable loadStringMap(String path) {
    byte[] data = readFile(path);
    Hashtable result;
    if (data == null) {
      result = new Hashtable();
    } else {
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
      try {
        int count = dis.readInt();
        Hashtable map = new Hashtable(count);
        for (int i = 0; i < count; i++) {
          String key = dis.readUTF();
          String value = dis.readUTF();
          map.put(key, value);
        }
        result = map;
      } catch (Exception ex) {
        result = new Hashtable();
      }
    }
    return result;
  }

  /**
   * Returns false and shows a message once 30 days have passed since trialStart; it always returns
   * true while no period runs.
   */
  public static boolean checkTrial() {
    boolean valid = true;
    if (trialStart != -1) {

      long newtime = System.currentTimeMillis();
      long ddi = newtime - lastClock;
      // clock moved backwards: shift the start accordingly
      if (ddi < 0) {
        trialStart += ddi;
      }
      lastClock = newtime;
      // 30 days is 2,592,000,000 ms; the L suffix keeps the product from overflowing int.
      if (newtime > trialStart + 30 * 24 * 60 * 60 * 1000L) {
        // Once -2, the check stays false on every later call, because any current time exceeds -2
        // plus 30 days.
        trialStart = -2;
        valid = false;
      }
    }
    if (!valid) {
      MainActivity.showQuestion(MainActivity.resources.getString(R.string.message_title),
                     MainActivity.resources.getString(R.string.offline_period_over), null);
    }
    return valid;
  }

  /**
   * Reads the whole file, looping until every byte has arrived. It returns null when storage is
   * unavailable, the file is missing, or the stream ends early or fails. Read-only storage is
   * enough.
   */
  private static byte[] readFile(String path) {
    if (storageReady && externalDir != null) {
      File file = new File(
          externalDir.getAbsolutePath() + "/Android/data/belsalor.belsalor", path);
      if (file.exists()) {
        FileInputStream fis = null;
        try {
          fis = new FileInputStream(file);
          int len = (int) file.length();
          byte[] bytes = new byte[len];
          int ofs = 0;
          int read = 0;
          while (ofs < len) {
            read = fis.read(bytes, ofs, len - ofs);
            if (read < 0) {
              fis.close();
              return null;
            }
            ofs += read;
          }
          fis.close();
          return bytes;
        } catch (Exception ex) {
          try { fis.close(); } catch (Exception e) {}
        }
      }
    }
    return null;
  }

  /**
   * Returns 0 for a missing file and whenever storage is not writable, which callers read as
   * empty.
   */
  private static long fileSize(String path) {
    if ((storageWritable && externalDir != null)) {
      File file = new File(
          externalDir.getAbsolutePath() + "/Android/data/belsalor.belsalor", path);
      if (file.exists()) {
        return file.length();
      }
    }
    return 0L;
  }

  /**
   * Stores an item as part 0 of its "I" slot after trimming for space; on failure the new mapping
   * is dropped from memory.
   */
  public static boolean saveRawItem(String itemId, byte[] data) {
    boolean value = false;
    if (data != null) {
      String key = "I" + itemId;
      String path = fileNameFor(slotIdFor(key), 0);
      trimToLimit(data.length);
      value = writeFile(path, data);
      if (value) {
        saveFileIds();
      } else {
        fileIds.remove(key);
      }
    }
    return value;
  }

  /**
   * Returns null when the item has no slot or its file cannot be read.
   */
  public static byte[] loadRawItem(String itemId) {
    String key = "I" + itemId;
    Object index = fileIds.get(key);
    if (index != null) {
      int slot = ((Integer) index).intValue();
      return readFile(fileNameFor(slot, 0));
    }
    return null;
  }

  /**
   * Overwrites a file and stores the net block change in lastSizeChange. Example: with blockSize
   * 4096, replacing a 5000-byte file (2 blocks) with 9000 bytes (3 blocks) gives +1. On failure it
   * returns false and the delta stays 0.
   */
  private static boolean writeFile(String path, byte[] data) {
    lastSizeChange = 0;
    if (storageWritable && externalDir != null) {
      File file = new File(
          externalDir.getAbsolutePath() + "/Android/data/belsalor.belsalor", path);
      int deletions = 0;
      if (file.exists()) {
        int size = blocksFor(file.length());
        deletions = 0 - size;
      }
      // Creates missing parent folders, since fileNameFor paths are three levels deep.
      new File(file.getParent()).mkdirs();
      FileOutputStream fos = null;
      try {
        fos = new FileOutputStream(file);
        fos.write(data);
        fos.flush();
        fos.close();
        int size = blocksFor(file.length());
        deletions = size + deletions;
        if (deletions != 0) {
          usedBytes += deletions;
          lastSizeChange = deletions;
          SettingsForm.refreshSizeView();
          SettingsForm.refreshSongCount();
        }
        Log.e("WRITE:", "add:" + deletions + " total:" + usedBytes);

        return true;
      } catch (Exception ex) {
        try { fos.close(); } catch (Exception e) {}
      }
    }
    return false;
  }

  /**
   * Maps the external storage state to the two flags: mounted means readable and writable,
   * mounted_ro means readable only, and anything else means neither.
   */
  public static void refreshStorageState() {
    String state = Environment.getExternalStorageState();
    if ("mounted".equals(state)) {
      storageWritable = true;
      storageReady = true;
    } else if ("mounted_ro".equals(state)) {
      storageReady = true;
      storageWritable = false;
    } else {
      storageWritable = false;
      storageReady = false;
    }
    // externalDir and blockSize are fixed the first time storage is ready and kept through later
    // unmounts.
    if (storageReady && externalDir == null) {
      externalDir = Environment.getExternalStorageDirectory();
      blockSize = new StatFs(externalDir.getAbsolutePath()).getBlockSize();
    }
    updateStorageState();
    SettingsForm.updateCacheLimits();
  }

  /**
   * Converts blocks to whole megabytes, rounding down. Example: 25600 blocks of 4096 bytes is
   * 104,857,600 bytes, which is 100 MB.
   */
  private static int blocksToMb(int blocks) {
    return (int) (((long) blocks * blockSize) >> 20);
  }

  public static int mbForBlocks(int blocks) {
    return (storageReady && externalDir != null) ? blocksToMb(blocks) : 0;
  }

  /**
   * Both sizes are queried from the filesystem on each call, and both read 0 while storage is
   * unavailable.
   */
  public static int totalMb() {
    return (storageReady && externalDir != null) ? blocksToMb(
        new StatFs(externalDir.getAbsolutePath()).getBlockCount()) : 0;
  }

  public static int availableMb() {
    return (storageReady && externalDir != null) ? blocksToMb(
        new StatFs(externalDir.getAbsolutePath()).getAvailableBlocks()) : 0;
  }

  /**
   * usedBytes holds blocks, so it goes through the block conversion.
   */
  public static int usedMbTotal() {
    return mbForBlocks(usedBytes);
  }
}

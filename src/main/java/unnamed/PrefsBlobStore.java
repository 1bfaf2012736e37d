/*
 * Keeps one byte array per named SharedPreferences file under the key "0", encoding each byte as a
 * char. open reuses a store from a static registry of up to twenty instances or builds one, write
 * replaces the file's contents and read decodes them back. The version field gates read: it starts
 * as the count of consecutive numeric keys present, so an existing blob gives at least 1, and
 * write then sets it to the caller's value.
 */
package unnamed;

import android.content.SharedPreferences;

import belsalor.belsalor.MainActivity;

/**
 * Stores small binary blobs inside SharedPreferences.
 */
public final class PrefsBlobStore {
  private static final int MAX_STORES = 20;
  private static PrefsBlobStore[] stores = new PrefsBlobStore[MAX_STORES];
  private static boolean initialized = false;

  private SharedPreferences prefs;
  private String key;
  private int slot;
  private int version;

  /**
   * Registers the new instance in the first free slot; the registry is emptied once, on the first
   * construction.
   */
  private PrefsBlobStore(SharedPreferences prefs, String key) {
    if (!initialized) {
      for (int i = 0; i < MAX_STORES; ++i) {
        stores[i] = null;
      }
      initialized = true;
    }

    slot = 0;
    while (stores[slot] != null) {
      ++slot;
    }

    version = 0;
    // Counts keys "0", "1", ... until one is missing; with only "0" stored the version becomes 1.
    while (prefs.contains(String.valueOf(version))) {
      ++version;
    }

    this.key = key;
    this.prefs = prefs;
    stores[slot] = this;
  }

  public static PrefsBlobStore open(String storageName, boolean create) throws MissingPrefsException {
    int slot = 0;
    while (slot < MAX_STORES) {
      if (stores[slot] != null && stores[slot].key.equals(storageName)) {
        break;
      }
      ++slot;
    }

    PrefsBlobStore store;
    if (slot < MAX_STORES) {
      store = stores[slot];
    } else {
      SharedPreferences prefs = MainActivity.appContext.getSharedPreferences(storageName, 0);
      // A file without key "0" counts as missing unless create is true.
      if (!prefs.contains(String.valueOf(0)) && !create) {
        throw new MissingPrefsException((byte) 0);
      }
      store = new PrefsBlobStore(prefs, storageName);
    }

    return store;
  }

  public static void delete(String storageName) {
    int slot = 0;
    while (!stores[slot].key.equals(storageName)) {
      ++slot;
    }

    try {
      // Writing null clears the file and zeros the version before the slot is freed.
      stores[slot].write(null, 0);
    } catch (Exception ignored) {
    }

    stores[slot] = null;
  }

  public final int hasStoredData() {
    return prefs.contains(String.valueOf(0)) ? 1 : 0;
  }

  public final int write(byte[] data, int version) throws StorageException {
    String encoded;
    try {
      int length = data == null ? 0 : data.length;
      StringBuilder builder = new StringBuilder(length);
      // Each byte is stored as a char shifted by 256.
      for (int i = 0; i < length; ++i) {
        // Adding 256 maps byte -1 to char 255 and byte 5 to char 261; read subtracts 256 and casts
        // back.
        builder.append((char) (data[i] + 256));
      }
      encoded = builder.toString();
    } catch (Exception e) {
      throw new StorageException((byte) 0);
    }

    // clear() drops every other key so only "0" remains; a false commit result becomes
    // CommitException.
    if (!prefs.edit().clear().putString(String.valueOf(0), encoded).commit()) {
      throw new CommitException((byte) 0);
    }

    this.version = version;
    return 0;
  }

  public final byte[] read() throws StorageException {
    if (version == 0) {
      return null;
    }

    try {
      String encoded = prefs.getString(String.valueOf(0), "");
      byte[] data = new byte[encoded.length()];
      for (int i = encoded.length() - 1; i >= 0; --i) {
        data[i] = (byte) (encoded.charAt(i) - 256);
      }
      return data;
    } catch (Exception e) {
      throw new StorageException((byte) 0);
    }
  }
}

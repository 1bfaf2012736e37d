/*
 * Wraps PrefsBlobStore for callers: loadBytes returns a named blob or null on any failure, and
 * openOutput returns a stream over a fresh in-memory buffer. Both leave the opened store in the
 * static store field, so the caller must later copy buffer's bytes into store.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Opens blob stores for reading or for buffered writing.
 */
public final class PrefsHelper {
  public static PrefsBlobStore store;
  public static ByteArrayOutputStream buffer;

  public static final byte[] loadBytes(String name) {
    byte[] data = null;

    try {
      store = PrefsBlobStore.open(name, false);
      data = store.read();
    } catch (Exception exception) {
    }

    return data;
  }

  public static final DataOutputStream openOutput(String name) {
    DataOutputStream stream = null;

    try {
      store = PrefsBlobStore.open(name, true);
      if (store.hasStoredData() > 0) {
        // Existing data is cleared and unregistered, then a new registry entry is opened.
        PrefsBlobStore.delete(name);
        store = PrefsBlobStore.open(name, true);
      }

      buffer = new ByteArrayOutputStream();
      stream = new DataOutputStream(buffer);
    } catch (Exception exception) {
    }

    return stream;
  }
}

/*
 * Thrown by PrefsBlobStore.open when no blob exists and creation was refused.
 */
package unnamed;

public final class MissingPrefsException extends StorageException {
  public MissingPrefsException() {
    super((byte) 0);
  }

  public MissingPrefsException(byte dummy) {
    super((byte) 0);
  }
}

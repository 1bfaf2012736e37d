package unnamed;

/**
 * Generic checked exception for the storage layer.
 */
public class StorageException extends Exception {
  /**
   * The constructors set no message or cause.
   */
  public StorageException() {
  }

  public StorageException(byte dummy) {
  }
}

package unnamed;

/**
 * Storage failure raised when SharedPreferences cannot persist the new state.
 */
public final class CommitException extends StorageException {
  /**
   * Thrown by write when commit() reports failure.
   */
  public CommitException() {
    super((byte) 0);
  }

  public CommitException(byte dummy) {
    super((byte) 0);
  }
}

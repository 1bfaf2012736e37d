/*
 * Checked storage exception type; its constructor passes a zero byte upward.
 */
package unnamed;

public final class EmptyException extends StorageException {
  public EmptyException() {
    super((byte) 0);
  }
}

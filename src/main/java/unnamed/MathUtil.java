/*
 * Returns the smaller of two ints; on a tie the first argument is returned.
 */
package unnamed;

import java.util.Random;

/**
 * Small math helper.
 */
public final class MathUtil {
  static {
    (new Random[1])[0] = new Random();
  }

  public static final int min(int a, int b) {
    if (a <= b) {
      return a;
    } else {
      return b;
    }
  }
}

/*
 * Provides two static int helpers that both reject zero: `throw null` raises a
 * NullPointerException; otherwise isEqual(3, 3) gives true and decrement(5) gives 4.
 */
package lorrelio;

public final class IntUtils {
    public static boolean isEqual(int instance, int otherInt) {
        if (instance == 0) {
            throw null;
        } else {
            return instance == otherInt;
        }
    }

    public static int decrement(int instance) {
        if (instance == 0) {
            throw null;
        } else {
            return instance - 1;
        }
    }
}

/*
 * Null-tolerant equality: true for the same reference, or when a is non-null and a.equals(b)
 * holds.
 */
package measurement.service;

public abstract class ObjectsUtil {
	public static boolean objectsEqual(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}

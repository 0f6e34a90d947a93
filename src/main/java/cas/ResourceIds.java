/*
 * Exposes one integer constant, set once in the static initializer.
 */
package cas;

public abstract class ResourceIds {
    // Android resource id
    public static final int resourceId;

    static {
        resourceId = 2131820725;
    }
}

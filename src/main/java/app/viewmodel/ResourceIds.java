/*
 * Holds one integer resource id as a static final constant.
 */
package app.viewmodel;

public abstract class ResourceIds {

    public static final int layoutId;

    static {
        layoutId = 2131296963;
    }
}

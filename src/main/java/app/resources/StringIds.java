/*
 * Holds a string resource ID as a compile-time int constant.
 */
package app.resources;

public abstract class StringIds {
    public static final int auth_manager_lite_title = 2131887189;
}

/*
 * Holds a layout resource ID as a compile-time int constant.
 */
package app.resources;

public abstract class LayoutIds {
    public static final int fragment_auth_popup_layout = 2130968874;
}

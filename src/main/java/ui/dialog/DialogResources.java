/*
 * Holds a single theme resource id, assigned in a static initializer.
 */
package ui.dialog;

public abstract class DialogResources {
  public static final int THEME;

  static {
    THEME = 2131820664;
  }

}

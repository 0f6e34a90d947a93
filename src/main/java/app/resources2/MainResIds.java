/*
 * Exposes one view id from the app's generated R class as a constant.
 */
package app.resources2;

public abstract class MainResIds {
    public static final int mainResId = ad.mainApp.R.id.amlNotification;
}

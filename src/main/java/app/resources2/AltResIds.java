/*
 * Exposes one view id from the app's generated R class as a constant.
 */
package app.resources2;

public abstract class AltResIds {
    public static final int altResId = ad.mainApp.R.id.qa_sdk_title_text_view;
}

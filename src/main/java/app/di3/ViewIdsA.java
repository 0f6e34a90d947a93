package app.di3;

/**
 * Groups three view ids from the app's generated R class; the third is the logout screen's web view.
 */
public abstract class ViewIdsA {
    public static final int primaryViewId = ad.mainApp.R.id.baseline;
    public static final int secondaryViewId = ad.mainApp.R.id.startButton;
    public static final int tertiaryViewId = ad.mainApp.R.id.logoutWebView;
}

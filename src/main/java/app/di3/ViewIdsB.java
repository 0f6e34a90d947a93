package app.di3;

/**
 * Groups three resource ids from the app's generated R class; the third is the logout screen's layout.
 */
public abstract class ViewIdsB {
    public static final int firstResId = ad.mainApp.R.id.buildTab;
    public static final int secondResId = ad.mainApp.R.id.commandsTab;
    public static final int thirdResId = ad.mainApp.R.layout.activity_dsauth_logout;
}

package app.di3;

/**
 * Groups three view ids from the app's generated R class.
 */
public abstract class ViewIdsB {
    public static final int firstResId = ad.mainApp.R.id.buildTab;
    public static final int secondResId = ad.mainApp.R.id.commandsTab;
    public static final int thirdResId = ad.mainApp.R.id.repositoriesTab;
}

// Stand-in for androidx.webkit's SafeBrowsingResponseCompat: the answer to a Safe Browsing hit.
package androidx.webkit;

public abstract class SafeBrowsingResponseCompat {
    public abstract void showInterstitial(boolean allowReporting);

    public abstract void proceed(boolean report);

    public abstract void backToSafety(boolean report);
}

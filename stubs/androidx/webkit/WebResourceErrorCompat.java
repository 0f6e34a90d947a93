// Stand-in for androidx.webkit's WebResourceErrorCompat: a load error's code and description.
package androidx.webkit;

import android.webkit.WebResourceError;

public abstract class WebResourceErrorCompat {
    public abstract int getErrorCode();

    public abstract CharSequence getDescription();

    static WebResourceErrorCompat of(WebResourceError error) {
        return new WebResourceErrorCompat() {
            @Override
            public int getErrorCode() {
                return error.getErrorCode();
            }

            @Override
            public CharSequence getDescription() {
                return error.getDescription();
            }
        };
    }
}

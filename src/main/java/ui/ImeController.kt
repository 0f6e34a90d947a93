package ui

import android.content.Context
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Holds the input method manager of a view and an IME helper chosen by the platform version.
 */
internal class ImeController(private val mView: View) : ImeHost {

    /**
     * NONE skips locking, so the first access must come from a single thread.
     */
    private val mInputMethodManager by lazy(LazyThreadSafetyMode.NONE) {
        mView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    /**
     * Below API 30 (R) the legacy helper is used; otherwise ImeCompat30.
     */
    private val mCompat = if (SDK_INT < Build.VERSION_CODES.R) LegacyImeCompat(mView) else ImeCompat30(mView)
}

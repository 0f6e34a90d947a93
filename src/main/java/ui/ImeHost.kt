package ui

import android.view.View

/**
 * What a view's IME controller offers; ImeController implements it.
 */
internal interface ImeHost

/**
 * IME helper used below API 30 (R).
 */
internal class LegacyImeCompat(private val view: View)

/**
 * IME helper used from API 30 (R) on.
 */
internal class ImeCompat30(private val view: View)

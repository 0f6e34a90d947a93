/*
 * Shows a browser error panel: it inflates its layout into itself and maps a network error string
 * to an image, title, description and either a retry button or an error-code line. Kotlin runs the
 * init block before each secondary constructor body, so the logger exists before initViews binds
 * the child views. setErrorView and onClick both rely on those bindings. A retry tap goes to the
 * callback given through setCallback.
 */
package com.pelvaro.browserview.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.log.Logger
import app.logging.AndroidLogger
import browserview.R

class BrowserErrorView : LinearLayout, View.OnClickListener {
    /**
     * Stays null until setCallback is called, so retry taps before then are ignored.
     */
    private var callback: ErrorViewCallback? = null
    private val logger: Logger
    private val TAG: String = "BrowserErrorView"
    internal lateinit var errorImageView: ImageView
    internal lateinit var errorTitleView: TextView
    internal lateinit var errorDescriptionView: TextView
    internal lateinit var errorCodeView: TextView
    internal lateinit var errorRetryView: TextView

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initViews(context)
    }

    init {
        logger = AndroidLogger()
    }

    private fun initViews(context: Context?) {
        // Passing this as the root attaches the layout's children to this view, so the lookups
        // below find them inside it.
        val view = View.inflate(context, R.layout.browser_error_view, this)
        errorImageView = view.findViewById(R.id.errorViewImage)
        errorTitleView = view.findViewById(R.id.errorViewTitle)
        errorDescriptionView = view.findViewById(R.id.errorViewDescription)
        errorCodeView = view.findViewById(R.id.errorViewCodeButton)
        errorRetryView = view.findViewById(R.id.errorViewRetryButton)
        errorRetryView.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Only the retry button is given this listener, so this id check just guards against other
        // views.
        if (v?.id == R.id.errorViewRetryButton) {
            callback?.onRetry()
        }
    }

    internal fun setErrorView(errorDescription: String) {
        logger.debug(TAG, "setErrorView called for error description : $errorDescription")
        // Defaults are reset on every call, so a state left over from an earlier error never
        // carries over; only the disconnected case flips them.
        errorRetryView.visibility = GONE
        errorCodeView.visibility = VISIBLE
        when (errorDescription) {
            "net::ERR_INTERNET_DISCONNECTED" -> {
                errorImageView.setImageResource(R.drawable.no_connection)
                errorTitleView.text = context.getString(R.string.noInternetTitle)
                errorDescriptionView.text = context.getString(R.string.noInternetDescription)
                errorRetryView.visibility = VISIBLE
                errorCodeView.visibility = GONE
            }

            "net::ERR_NAME_NOT_RESOLVED" -> {
                errorImageView.setImageResource(R.drawable.error)
                errorTitleView.text = context.getString(R.string.errorTitle)
                errorDescriptionView.text = context.getString(R.string.nameNotResolvedDescription)
                errorCodeView.text = context.getString(R.string.errorCodeFormat, errorDescription)
            }

            else -> {
                errorImageView.setImageResource(R.drawable.error)
                errorTitleView.text = context.getString(R.string.errorTitle)
                errorDescriptionView.text = context.getString(R.string.genericErrorDescription)
                errorCodeView.text = context.getString(R.string.errorCodeFormat, errorDescription)
            }
        }
    }

    internal fun setCallback(errorViewCallback: ErrorViewCallback) {
        callback = errorViewCallback
    }

    interface ErrorViewCallback {
        fun onRetry()
    }
}

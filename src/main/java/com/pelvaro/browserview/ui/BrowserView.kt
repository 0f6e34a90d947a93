/*
 * Hosts a web view under a toolbar and keeps the toolbar, progress bar, padlock and error page in
 * step with page loading. The constructor inflates the layout and binds the views, then
 * attachWebView places a BrowserWebView in the content area and registers this view as its
 * BrowserCallback, so URL, progress, page and error events come back here. A load error swaps the
 * web view for an error view over about:blank, and both the refresh menu item and the error view's
 * retry go through reloadOrGoBack. Close, back and forward clicks and page start and finish are
 * passed on to an optional BrowserViewCallback.
 */
package com.pelvaro.browserview.ui

import android.app.AlertDialog
import android.content.Context
import android.net.http.SslError
import android.util.AttributeSet
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import browserview.R
import callbacks.BrowserCallback
import callbacks.BrowserViewCallback
import app.log.Logger
import app.logging.AndroidLogger

/**
 * View holding the browser toolbar and the web view content.
 */
class BrowserView @JvmOverloads constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int = 0)

  : LinearLayout(context, attrs, defStyleAttr), View.OnClickListener,
  Toolbar.OnMenuItemClickListener, BrowserCallback, BrowserErrorView.ErrorViewCallback {

  private val logger: Logger = AndroidLogger()
  private val tag: String = "BrowserView"

  internal lateinit var toolbar: Toolbar
  private lateinit var contentView: FrameLayout
  internal lateinit var errorView: BrowserErrorView
  internal lateinit var toolbarFooter: FrameLayout
  internal lateinit var dividerView: View
  /**
   * Set only by attachWebView; any callback, click or retry that reaches the web view before that
   * throws UninitializedPropertyAccessException.
   */
  internal lateinit var webView: BrowserWebView
  internal lateinit var progressBarFrame: View
  internal lateinit var progressBar: ProgressBar
  internal lateinit var padLockIcon: ImageView
  internal lateinit var closeButton: View
  internal lateinit var refreshButton: MenuItem
  internal lateinit var addressBar: TextView
  /**
   * Holds the open page info dialog and is cleared when its positive button dismisses it.
   */
  internal var alertDialog: AlertDialog? = null
  /**
   * Read from a resource in inflateLayout before bindViews runs, because bindViews only looks up
   * the back and forward buttons when this is true.
   */
  private var showNavButtons = false
  private var backButton: ImageView? = null
  private var forwardButton: ImageView? = null
  private var menuItemClickListener: Toolbar.OnMenuItemClickListener? = null
  /**
   * Starts true, so the padlock shows secure until setSecure reports otherwise.
   */
  private var secure = true
  /**
   * When false, back and forward clicks still reach browserViewCallback but do not move the web
   * view.
   */
  private var navEnabled = true
  private var browserViewCallback: BrowserViewCallback? = null


  init {
    init(context)
  }

  /**
   * Inflate the layout and bind the views
   *
   * @param context The context to use
   */
  private fun init(context: Context?) {
    // Inflation must come first, since bindViews finds views inside the inflated layout and relies
    // on showNavButtons set during inflation.
    inflateLayout(context)
    bindViews()
  }

  /**
   * Bind the layout to the object references
   */
  private fun bindViews() {
    toolbar = findViewById(R.id.toolbar)
    toolbarFooter = findViewById(R.id.toolbar_footer_view)

    closeButton = toolbar.findViewById(R.id.close_button)
    addressBar = toolbar.findViewById(R.id.url)
    progressBarFrame = findViewById(R.id.progress_bar_layout)
    progressBar = findViewById(R.id.progress_horizontal)
    refreshButton = toolbar.menu.findItem(R.id.refresh)

    toolbar.setOnMenuItemClickListener(this)
    toolbar.findViewById<ImageView>(R.id.close_button).setOnClickListener(this)

    // When nav buttons are off, backButton and forwardButton stay null and the null-safe calls in
    // updateNavButtons skip them.
    if (showNavButtons) {
      forwardButton = toolbar.findViewById(R.id.forward)
      backButton = toolbar.findViewById(R.id.back)

      backButton?.setOnClickListener(this)
      forwardButton?.setOnClickListener(this)
    }

    addressBar = toolbar.findViewById(R.id.url)
    progressBarFrame = findViewById(R.id.progress_bar_layout)
    progressBar = findViewById(R.id.progress_horizontal)
    // Starts in the idle state that resetProgressUi also leaves: progress hidden, divider shown.
    progressBarFrame.visibility = View.GONE

    padLockIcon = findViewById(R.id.padlock)
    padLockIcon.setOnClickListener(this)

    dividerView = findViewById(R.id.divider)
    dividerView.visibility = View.VISIBLE
  }

  /**
   * Inflate the layout
   *
   * @param context The context to use
   */
  private fun inflateLayout(context: Context?) {
    // Falls back to false when there is no context.
    showNavButtons = context?.resources?.getBoolean(R.bool.show_nav_buttons) ?: false
    // Passing this as root attaches the layout to this LinearLayout.
    val layout = inflate(context, R.layout.browser_view, this)
    contentView = layout.findViewById(R.id.contentLayout)
    errorView = layout.findViewById(R.id.errorView)
    errorView.setCallback(this)
  }

  private fun isSecure(): Boolean {
    return secure
  }

  private fun reloadOrGoBack() {
    // The error page is shown on about:blank, so return to the failed page instead of reloading it
    if (webView.url == "about:blank") {
      webView.goBack()
      // goBack leaves the about:blank error page, so the error view is hidden and the web view
      // shown again.
      errorView.visibility = View.GONE
      webView.visibility = View.VISIBLE
    } else {
      webView.reload()
    }
  }

  /**
   * Update the UI to indicate progress
   */
  private fun showProgress() {
    progressBarFrame.visibility = View.VISIBLE
    dividerView.visibility = View.GONE
    // Resets the bar so a new load does not start from the previous page's value.
    progressBar.progress = 0
  }

  /**
   * Displays a dialog showing whether connection is secure(padlock) or not (no padlock) with the
   * associated URL
   */
  private fun showPageInfoDialog() {
    val secured = isSecure()
    val url = webView.url
    @StringRes val titleId: Int = if (secured) R.string.secure_title else R.string.insecure_title

    // The message is the web view's current URL, and the title depends on the secure flag at the
    // moment of the click.
    alertDialog = AlertDialog.Builder(context)
      .setTitle(titleId)
      .setMessage(url)
      .setPositiveButton(R.string.positive_button) { dialog, _ ->
        dialog.dismiss()
        alertDialog = null
      }
      .show()
  }

  private fun updateNavButtons(webView: BrowserWebView) {
    if (showNavButtons) {
      backButton?.isEnabled = webView.canGoBack()
      forwardButton?.isEnabled = webView.canGoForward()
    }
  }

  override fun onReceivedError(errorDescription: String) {
    logger.error(tag, "onReceivedError in BrowserView, errorDescription : $errorDescription")
    // Loading about:blank goes through BrowserWebView.loadUrl, but onUrlChanged ignores that URL,
    // so the address bar keeps the failed page's address while the error text is shown.
    webView.loadUrl("about:blank")
    errorView.visibility = View.VISIBLE
    webView.visibility = View.GONE
    errorView.setErrorView(errorDescription)
  }

  override fun onReceivedSslError(error: SslError) {
    logger.error(tag, "onReceivedSSLError in BrowserView")
    // The padlock follows the stored secure flag rather than anything read from the SSL error.
    setPadlockImage(isSecure())
  }

  override fun onProgressChanged(view: WebView?, newProgress: Int) {
    progressBar.progress = newProgress
    // For example, 40 moves the bar to 40 and keeps it visible, while 100 hides the bar, shows the
    // divider and brings back the refresh button.
    if (newProgress == 100) {
      resetProgressUi()
    }
  }

  override fun onUrlChanged(url: String?) {
    if (url != "about:blank") {
      addressBar.text = url
    }
  }

  override fun setSecure(flag: Boolean) {
    secure = flag
  }

  override fun onPageStarted(url: String?) {
    updateNavButtons(webView)
    // A start on about:blank is the error page, so it shows no progress and keeps refresh
    // available. Any other URL hides refresh until progress reaches 100.
    if (url != "about:blank") {
      addressBar.text = url
      showProgress()
      refreshButton.isVisible = false
    } else {
      resetProgressUi()
    }
    browserViewCallback?.onPageStarted(url)
  }

  override fun onPageFinished(url: String?) {
    updateNavButtons(webView)
    setPadlockImage(isSecure())
    browserViewCallback?.onPageFinished(url)
  }

  override fun onClick(view: View?) {
    when (view?.id) {
      R.id.close_button -> browserViewCallback?.onCloseClicked()
      R.id.padlock -> showPageInfoDialog()
      R.id.back -> {
        if (navEnabled) {
          webView.goBack()
          updateNavButtons(webView)
        }
        // The callback is notified whether or not the web view moved.
        browserViewCallback?.onBackClicked()
      }
      R.id.forward -> {
        if (navEnabled) {
          webView.goForward()
          updateNavButtons(webView)
        }
        browserViewCallback?.onForwardClicked()
      }
    }
  }

  override fun onMenuItemClick(item: MenuItem): Boolean {
    when (item.itemId) {
      R.id.refresh -> {
        logger.debug(tag, "Refresh button clicked from Menu")
        reloadOrGoBack()
        return true
      }
    }
    // Items other than refresh go to menuItemClickListener, returning false when none is set.
    return menuItemClickListener?.onMenuItemClick(item) ?: false
  }

  override fun onRetry() {
    logger.debug(tag, "Refresh button clicked from error view")
    reloadOrGoBack()
  }

  /**
   * Add the web view to the content area and register this view as its callback
   *
   * @param webView View for displaying web pages
   */
  fun attachWebView(webView: BrowserWebView) {
    contentView.addView(webView)
    this.webView = webView
    // Registering here is what routes the web view's URL changes into this view.
    webView.setBrowserCallback(this)
  }

  fun setBrowserViewCallback(callback: BrowserViewCallback?) {
    browserViewCallback = callback
  }

  /**
   * Update the UI when page load finishes
   */
  private fun resetProgressUi() {
    refreshButton.isVisible = true
    progressBarFrame.visibility = View.GONE
    dividerView.visibility = View.VISIBLE
  }

  /**
   * Show the padlock image based on the SSL certificate validation status
   *
   * @param secured whether SSL certificate passed or not
   */
  private fun setPadlockImage(secured: Boolean) {
    val imageResource = if (!secured) R.drawable.padlock_insecure else R.drawable.padlock_secure
    // Posting queues the image change on the icon's message queue instead of setting it during the
    // callback.
    padLockIcon.post {
      padLockIcon.setImageResource(imageResource)
    }
  }
}

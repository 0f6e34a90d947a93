package callbacks

/**
 * What BrowserView reports to its screen: page loads and the toolbar's close, back and forward.
 */
interface BrowserViewCallback {
    fun onPageStarted(url: String?) {}

    fun onPageFinished(url: String?) {}

    fun onCloseClicked()

    fun onBackClicked() {}

    fun onForwardClicked() {}
}

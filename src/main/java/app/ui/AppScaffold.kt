package app.ui

import androidx.compose.material.MaterialTheme
import androidx.compose.material.TextKt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pelvaro.CitrixVPN.R

/**
 * The app's screen frame for Compose content: an optional top bar with the app name above the content.
 */
@Composable
fun AppScaffold(showTopBar: Boolean = true, content: @Composable () -> Unit) {
    if (showTopBar) {
        val style = MaterialTheme.INSTANCE.getTypography(currentComposer, MaterialTheme.`$stable`).h6
        TextKt.Text__4IGK_g(stringResource(id = R.string.app_name), Modifier.Companion, 0L, 0L, null, null, null, 0L, null, null,
            0L, 0, true, Int.MAX_VALUE, 1, null, style, currentComposer, 0, 0, 0)
    }
    content()
}

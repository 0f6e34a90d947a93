// Stands in for androidx.compose.ui.res.StringResources_androidKt (Compose UI): a string resource in the composition.
@file:JvmName("StringResources_androidKt")

package androidx.compose.ui.res

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt

/** Called from Kotlin as stringResource(id = ..), and in its compiled form with the composer. */
@Composable
fun stringResource(id: Int, composer: Composer = currentComposer, changed: Int = 0): String =
    composer.consume(AndroidCompositionLocals_androidKt.getLocalContext()).getString(id)

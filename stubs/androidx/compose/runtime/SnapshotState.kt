// Stands in for androidx.compose.runtime.SnapshotStateKt (Compose runtime): a StateFlow read as State; a new value runs the pass again.
@file:JvmName("SnapshotStateKt")

package androidx.compose.runtime

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Suppress("NOTHING_TO_INLINE")
inline operator fun <T> State<T>.getValue(thisObj: Any?, property: KProperty<*>): T = value

fun <T> StateFlow<T>.collectAsState(context: CoroutineContext = EmptyCoroutineContext): State<T> {
    val composer = ComposerImpl.current()
    val read = value
    // One change of the value read runs the pass once more, which reads the flow anew.
    CoroutineScope(Dispatchers.Unconfined + context).launch {
        first { it != read }
        Handler(Looper.getMainLooper()).post { composer.invalidate() }
    }
    return object : State<T> {
        override fun getValue(): T = read
    }
}

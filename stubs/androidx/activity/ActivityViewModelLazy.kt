// Stands in for androidx.activity.ActivityViewModelLazyKt (AndroidX activity-ktx): the activity's view model, made on first use
// (with the Application when its constructor takes one).
@file:JvmName("ActivityViewModelLazyKt")

package androidx.activity

import android.app.Application
import androidx.lifecycle.ViewModel

inline fun <reified VM : ViewModel> ComponentActivity.viewModels(): Lazy<VM> = lazy {
    val type = VM::class.java
    val withApplication = type.constructors.firstOrNull { it.parameterTypes.contentEquals(arrayOf(Application::class.java)) }
    (withApplication?.newInstance(application) ?: type.getConstructor().newInstance()) as VM
}

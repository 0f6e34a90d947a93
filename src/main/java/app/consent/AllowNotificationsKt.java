package app.consent;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import androidx.activity.compose.ActivityResultRegistryKt;
import androidx.activity.compose.ManagedActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

public abstract class AllowNotificationsKt {
  /**
   * Remembers an activity-result launcher whose boolean grant result is passed to
   * [onGrantResult].
   *
   * @param onGrantResult Behavior to apply once the user has responded to the request.
   */
  public static final ManagedActivityResultLauncher allowNotificationsGrant(final Function1 onGrantResult, Composer composer, int changed) {
    Intrinsics.checkNotNullParameter(onGrantResult, "onGrantResult");

    // Each startReplaceableGroup here is closed by an endReplaceableGroup below, in reverse order.
    composer.startReplaceableGroup(351496366);
    if (ComposerKt.isTraceInProgress()) {
      ComposerKt.traceEventStart(351496366, changed, -1, "com.pelvaro.citrixvpn.ui.allowNotificationsGrant (AllowNotificationsNoticeActivity.kt:113)");
    }
    ActivityResultContracts.RequestPermission contract = new ActivityResultContracts.RequestPermission();
    composer.startReplaceableGroup(1157296644);
    boolean callbackChanged = composer.changed(onGrantResult);
    Object callback = composer.rememberedValue();
    // GrantCallback is rebuilt only when composer.changed(onGrantResult) is true or the slot holds
    // Composer.Companion.getEmpty(); otherwise the stored instance is reused.
    if (callbackChanged || callback == Composer.Companion.getEmpty()) {
      final class GrantCallback extends Lambda implements Function1 {
        GrantCallback() {
          super(1);
        }

        public final void grant(boolean granted) {
          onGrantResult.invoke(granted);
        }

        @Override
        public Object invoke(Object granted) {
          // A non-Boolean argument throws ClassCastException, and null throws NullPointerException
          // on unboxing.
          grant((Boolean) granted);
          return Unit.INSTANCE;
        }
      }
      callback = new GrantCallback();
      composer.updateRememberedValue(callback);
    }
    composer.endReplaceableGroup();
    ManagedActivityResultLauncher postNotificationsPermission = ActivityResultRegistryKt.rememberLauncherForActivityResult(contract, (Function1) callback, composer, 8);
    if (ComposerKt.isTraceInProgress()) {
      ComposerKt.traceEventEnd();
    }
    composer.endReplaceableGroup();
    return postNotificationsPermission;
  }
}

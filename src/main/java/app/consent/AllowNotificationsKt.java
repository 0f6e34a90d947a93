package app.consent;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import e.e_2;

import g0.j_2;

public abstract class AllowNotificationsKt {
  /**
   * Remembers an activity-result launcher whose boolean grant result is passed to
   * [onGrantResult].
   *
   * @param onGrantResult Behavior to apply once the user has responded to the request.
   */
  public static final e_2 allowNotificationsGrant(final Function1 onGrantResult, j_2 composer, int changed) {
    Intrinsics.checkNotNullParameter(onGrantResult, "onGrantResult");

    // Each composer.d here is closed by a composer.H below, in reverse order.
    composer.d(351496366);
    if (g0.l_2.M()) {
      g0.l_2.X(351496366, changed, -1, "com.pelvaro.citrixvpn.ui.allowNotificationsGrant (AllowNotificationsNoticeActivity.kt:113)");
    }
    g.c_2 contract = new g.c_2();
    composer.d(1157296644);
    boolean callbackChanged = composer.K(onGrantResult);
    Object callback = composer.f();
    // GrantCallback is rebuilt only when composer.K(onGrantResult) is true or the slot holds
    // j_2.a.a(); otherwise the stored instance is reused.
    if (callbackChanged || callback == j_2.a.a()) {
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
      composer.C(callback);
    }
    composer.H();
    e_2 postNotificationsPermission = e.b_2.a(contract, (Function1) callback, composer, 8);
    if (g0.l_2.M()) {
      g0.l_2.W();
    }
    composer.H();
    return postNotificationsPermission;
  }
}

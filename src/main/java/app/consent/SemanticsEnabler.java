package app.consent;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import n1.r_2;
import n1.t_2;

/**
 * Semantics block of the consent column; sets a boolean semantics property to true.
 */
final class SemanticsEnabler extends Lambda implements Function1 {

  /**
   * Holds no state, so one shared instance serves every use.
   */
  public static final SemanticsEnabler INSTANCE = new SemanticsEnabler();

  SemanticsEnabler() {
    super(1);
  }

  public final void applySemantics(t_2 semantics) {
    Intrinsics.checkNotNullParameter(semantics, "$this$semantics");
    r_2.a(semantics, true);
  }

  @Override
  public Object invoke(Object semantics) {
    // Any argument that is not a t_2 throws ClassCastException.
    applySemantics((t_2) semantics);
    return Unit.INSTANCE;
  }
}

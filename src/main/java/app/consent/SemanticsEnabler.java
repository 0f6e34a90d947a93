package app.consent;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import androidx.compose.ui.semantics.SemanticsPropertiesKt;
import androidx.compose.ui.semantics.SemanticsPropertyReceiver;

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

  public final void applySemantics(SemanticsPropertyReceiver semantics) {
    Intrinsics.checkNotNullParameter(semantics, "$this$semantics");
    SemanticsPropertiesKt.setContainer(semantics, true);
  }

  @Override
  public Object invoke(Object semantics) {
    // Any argument that is not a SemanticsPropertyReceiver throws ClassCastException.
    applySemantics((SemanticsPropertyReceiver) semantics);
    return Unit.INSTANCE;
  }
}

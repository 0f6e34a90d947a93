package app.consent;

import cd.l_2;

import dd.m_2;
import dd.o_2;

import n1.r_2;
import n1.t_2;

import pc.y_2;

/**
 * Semantics block of the consent column; sets a boolean semantics property to true.
 */
final class SemanticsEnabler extends o_2 implements l_2 {

  /**
   * Holds no state, so one shared instance serves every use.
   */
  public static final SemanticsEnabler INSTANCE = new SemanticsEnabler();

  SemanticsEnabler() {
    super(1);
  }

  public final void applySemantics(t_2 semantics) {
    m_2.f(semantics, "$this$semantics");
    r_2.a(semantics, true);
  }

  @Override
  public Object invoke(Object semantics) {
    // Any argument that is not a t_2 throws ClassCastException.
    applySemantics((t_2) semantics);
    return y_2.a;
  }
}

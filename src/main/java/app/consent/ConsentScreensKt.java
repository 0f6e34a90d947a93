package app.consent;

import app.text.style.i_2;

import androidx.compose.ui.platform.i3_2;
import androidx.compose.ui.platform.n3_2;
import androidx.compose.ui.platform.t0_2;

import b2.o_2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import com.pelvaro.CitrixVPN.R;

import e0.a0_2;

import g0.e1_2;
import g0.h2_2;
import g0.h_2;
import g0.j_2;
import g0.k1_2;
import g0.l_2;
import g0.m1_2;

import h1.n_2;
import h1.t_2;

import p1.f0_2;

import r0.g_2;

import z.e_2;
import z.f_2;
import z.u_2;
import z.v_2;
import z.w_2;
import z.x_2;

/**
 * Compose content that asks the user for consent.
 */
public abstract class ConsentScreensKt {

  /**
   * Shows the consent title, the app image and the consent body text in a column.
   */
  public static final void consentInformation(final String titleText, final String bodyText, j_2 composer, final int changed) {
    Intrinsics.checkNotNullParameter(titleText, "titleText");
    Intrinsics.checkNotNullParameter(bodyText, "bodyText");

    // Only the composer returned by o(...) is used from here on; the restart callback is handed
    // its own.
    composer = composer.o(1071877694);
    int dirty = changed;
    // changed packs three bits per parameter: mask 14 for titleText and mask 112 for bodyText. An
    // empty title slot gets 4 when composer.K is true and 2 otherwise; the body slot gets 32 or
    // 16.
    if ((changed & 14) == 0) {
      dirty = (composer.K(titleText) ? 4 : 2) | changed;
    }
    if ((changed & 112) == 0) {
      dirty |= composer.K(bodyText) ? 32 : 16;
    }
    // 91 = 1+2+8+16+64. The test passes for slot codes 2 and 16, never for 4 or 32, and only with
    // bit 0 clear; a set bit 0 always leads to the else branch.
    if ((dirty & 91) == 18 && composer.q()) {
      composer.v();
    } else {
      if (l_2.M()) {
        l_2.X(1071877694, dirty, -1, "com.pelvaro.citrixvpn.ui.ConsentInformation (QueryAllPackagesConsentActivity.kt:96)");
      }
      g_2.a_2 modifier = g_2.o;
      g_2 w_320 = x_2.n(modifier, b2.g_2.j(320), b2.g_2.j(150));
      // One spacing value serves the title padding, both spacers and the body padding, so changing
      // it moves all four.
      float dp_Scaled = b2.g_2.j(16);
      g_2 columnModifier = x_2.k(modifier, 0.0f, 1, null);
      r0.b_2.b_3 horizontalAlignment = r0.b_2.a.b();

      composer.d(-483455358);
      t_2 measurePolicy = e_2.a(z.a_2.a.e(), horizontalAlignment, composer, 48);
      composer.d(-1323940314);
      b2.d_2 density = (b2.d_2) composer.D(t0_2.c());
      o_2 layoutDirection = (o_2) composer.D(t0_2.f());
      n3_2 viewConfiguration = (n3_2) composer.D(t0_2.h());
      j1.g_2.a_2 node = j1.g_2.m;
      Function0 factory = node.a();
      Function3 columnContent = n_2.a(columnModifier);
      if (!(composer.s() instanceof g0.e_2)) {
        h_2.b();
      }
      composer.p();
      if (composer.m()) {
        composer.e(factory);
      } else {
        composer.B();
      }
      composer.r();
      j_2 updater = h2_2.a(composer);
      // Every layout in this file sets these four node values in this order; keep them in step.
      h2_2.b(updater, measurePolicy, node.d());
      h2_2.b(updater, density, node.b());
      h2_2.b(updater, layoutDirection, node.c());
      h2_2.b(updater, viewConfiguration, node.f());
      composer.h();
      columnContent.G(m1_2.a(m1_2.b(composer)), composer, 0);
      composer.d(2058660585);
      f_2 columnScope = f_2.a;

      // Test tags identify the composables.
      g_2 titleModifier = i3_2.a(z.l_2.c(modifier, dp_Scaled), "consent:title");
      i_2.a_2 textAlign = i_2.b;
      i_2 titleAlign = i_2.g(textAlign.a());
      f0_2 titleStyle = e0.t_2.a.c(composer, e0.t_2.b).c();
      // dirty & 14 hands the title's slot bits to the first slot of this call, and 48 fills the
      // second.
      a0_2.b(titleText, titleModifier, 0L, 0L, null, null, null, 0L, null, titleAlign, 0L, 0, false, 0, 0, null,
          titleStyle, composer, dirty & 14 | 48, 0, 65020);

      z.a0_2.a(x_2.m(modifier, dp_Scaled), composer, 6);

      ((w.m_2) null).a(m1.c_2.d(R.drawable.ic_about_background_center, composer, 0), m1.e_2.a(R.string.app_name, composer, 0), w_320,
          null, h1.e_2.a.a(), 0.0f, null, composer, 24968, 104);
      z.a0_2.a(x_2.m(modifier, dp_Scaled), composer, 6);

      // Shifting by 3 moves bodyText's slot (bits 4-6) into bits 1-3; for example, 32 becomes 4.
      a0_2.b(bodyText, i3_2.a(z.l_2.c(modifier, dp_Scaled), "consent:text"), 0L, 0L, null, null, null, 0L, null, i_2.g(textAlign.c()), 0L, 0, false, 0, 0, null,
          null, composer, dirty >> 3 & 14 | 48, 0, 130556);

      // These four calls mirror d(2058660585), p(), d(-1323940314) and d(-483455358) in reverse;
      // keep the counts equal.
      composer.H();
      composer.I();
      composer.H();
      composer.H();
      if (l_2.M()) {
        l_2.W();
      }
    }
    k1_2 scope = composer.t();
    if (scope != null) {
      final class RestartConsentInformation extends Lambda implements Function2 {
        RestartConsentInformation() {
          super(2);
        }

        public final void restart(j_2 nextComposer, int force) {
          // changed | 1 sets bit 0 before e1_2.a, and the captured strings are passed again.
          consentInformation(titleText, bodyText, nextComposer, e1_2.a(changed | 1));
        }

        @Override
        public Object invoke(Object nextComposer, Object force) {
          restart((j_2) nextComposer, ((Number) force).intValue());
          return Unit.INSTANCE;
        }
      }
      scope.a(new RestartConsentInformation());
    }
  }


  /**
   * Shows the consent information with an agree and a disagree button.
   *
   * @param titleStr Title of the consent text.
   * @param bodyStr Body of the consent text.
   * @param onUserResponse Receives true when the user agrees and false when the user disagrees.
   * @param onAgree String resource of the agree button label, R.string.agreeDialog by default.
   * @param onDeny String resource of the disagree button label, R.string.deny by default.
   */
  public static final void myContent(final String titleStr, final String bodyStr,
      final Function1 onUserResponse,
      int onAgree, int onDeny, j_2 composer,
      final int changed, final int defaultBits) {

    Intrinsics.checkNotNullParameter(titleStr, "title");
    Intrinsics.checkNotNullParameter(bodyStr, "body");
    Intrinsics.checkNotNullParameter(onUserResponse, "onUserResponse");

    int changed2 = changed;
    composer = composer.o(-569256244);
    // defaultBits uses bit 1 for title, 2 for body, 4 for onUserResponse, 8 for onAgree and 16 for
    // onDeny. A flagged parameter skips the composer check; the first three get slot codes 6, 48
    // and 384.
    if ((defaultBits & 1) != 0) {
      changed2 |= 6;
    } else if ((changed & 14) == 0) {
      changed2 |= composer.K(titleStr) ? 4 : 2;
    }
    if ((defaultBits & 2) != 0) {
      changed2 |= 48;
    } else if ((changed & 112) == 0) {
      changed2 |= composer.K(bodyStr) ? 32 : 16;
    }

    if ((defaultBits & 4) != 0) {
      changed2 |= 384;
    } else if ((changed & 896) == 0) {
      changed2 |= composer.l(onUserResponse) ? 256 : 128;
    }

    if ((changed & 7168) == 0) {
      int agreeDirty;
      // Only reached when the caller left this slot empty. It gets 1024 when defaulted or when
      // composer.i(onAgree) is false, and 2048 otherwise.
      if ((defaultBits & 8) == 0 && composer.i(onAgree)) {
        agreeDirty = 2048;
      } else {
        agreeDirty = 1024;
      }
      changed2 |= agreeDirty;
    }

    if ((57344 & changed) == 0) {
      changed2 |= (defaultBits & 16) == 0 && composer.i(onDeny) ? 16384 : 8192;
    }
    // 46811 checks five 3-bit slots plus bit 0: each slot's low bit must be set and its high bit
    // clear, matching 9362 = 2+16+128+1024+8192. A defaulted title (6) still passes.
    if ((46811 & changed2) == 9362 && composer.q()) {
      composer.v();
    } else {
      composer.n();
      // -7169 is ~7168 and -57345 is ~57344, clearing the onAgree and onDeny slots. Defaults
      // replace the labels only on this branch; the else branch keeps the passed values.
      if ((changed & 1) == 0 || composer.A()) {
        if ((defaultBits & 8) != 0) {
          changed2 &= -7169;
          onAgree = R.string.agreeDialog;
        }
        if ((defaultBits & 16) != 0) {
          changed2 &= -57345;
          onDeny = R.string.deny;
        }
      } else {
        composer.v();
        if ((defaultBits & 8) != 0) {
          changed2 &= -7169;
        }
        if ((defaultBits & 16) != 0) {
          changed2 &= -57345;
        }
      }
      final int dirty = changed2;
      composer.J();
      if (l_2.M()) {
        l_2.X(-569256244, dirty, -1, "com.pelvaro.citrixvpn.ui.MyContent (QueryAllPackagesConsentActivity.kt:133)");
      }

      float dp_Scaled = b2.g_2.j(16);
      r0.b_2.a_2 alignment = r0.b_2.a;
      r0.b_2.b_3 horizontalAlignment = alignment.b();
      z.a_2 arrangement = ((z.a_2) null).a;
      z.a_2.e_2 columnArrangement = arrangement.b();
      g_2.a_2 modifier = g_2.o;

      SemanticsEnabler semantics = SemanticsEnabler.INSTANCE;
      // The labels are copied after defaults are resolved, so the button content uses the final
      // resource ids.
      final int denyLabel = onDeny;
      g_2 columnModifier = ((z.l_2) null).e(x_2.i(n1.j_2.b(modifier, false, semantics, 1, null), 0.0f, 1, null), 0.0f, 0.0f, 0.0f, dp_Scaled, 7, null);
      composer.d(-483455358);
      t_2 measurePolicy = e_2.a(columnArrangement, horizontalAlignment, composer, 54);
      composer.d(-1323940314);
      b2.d_2 density = (b2.d_2) composer.D(t0_2.c());
      o_2 layoutDirection = (o_2) composer.D(t0_2.f());
      n3_2 viewConfiguration = (n3_2) composer.D(t0_2.h());
      j1.g_2.a_2 node = j1.g_2.m;
      Function0 factory = node.a();
      Function3 columnContent = n_2.a(columnModifier);
      final int agreeLabel = onAgree;
      if (!(composer.s() instanceof g0.e_2)) {
        h_2.b();
      }
      composer.p();
      if (composer.m()) {
        composer.e(factory);
      } else {
        composer.B();
      }
      composer.r();
      j_2 updater = h2_2.a(composer);
      h2_2.b(updater, measurePolicy, node.d());
      h2_2.b(updater, density, node.b());
      h2_2.b(updater, layoutDirection, node.c());
      h2_2.b(updater, viewConfiguration, node.f());
      composer.h();
      columnContent.G(m1_2.a(m1_2.b(composer)), composer, 0);
      composer.d(2058660585);
      final f_2 consentInformationColumnScope = f_2.a;
      // consentInformation takes title and body in the same first two slots, so both masks pass
      // through unshifted.
      consentInformation(titleStr, bodyStr, composer, (dirty & 14) | (dirty & 112));

      ((z.a0_2) null).a(x_2.m(modifier, dp_Scaled), composer, 6);

      // Row holding the agree and disagree buttons.
      g_2 fillMaxWidthModifier = x_2.k(modifier, 0.0f, 1, null);

      r0.b_2.c_2 rowAlignment = alignment.c();
      z.a_2.e_2 arrangeAtEnd = arrangement.c();
      composer.d(693286680);
      t_2 rowMeasurePolicy = u_2.a(arrangeAtEnd, rowAlignment, composer, 54);
      composer.d(-1323940314);
      b2.d_2 rowDensity = (b2.d_2) composer.D(t0_2.c());
      o_2 rowLayoutDirection = (o_2) composer.D(t0_2.f());
      n3_2 rowViewConfiguration = (n3_2) composer.D(t0_2.h());
      Function0 rowFactory = node.a();
      Function3 rowContent = n_2.a(fillMaxWidthModifier);
      if (!(composer.s() instanceof g0.e_2)) {
        h_2.b();
      }
      composer.p();
      if (composer.m()) {
        composer.e(rowFactory);
      } else {
        composer.B();
      }
      composer.r();
      j_2 rowUpdater = h2_2.a(composer);
      h2_2.b(rowUpdater, rowMeasurePolicy, node.d());
      h2_2.b(rowUpdater, rowDensity, node.b());
      h2_2.b(rowUpdater, rowLayoutDirection, node.c());
      h2_2.b(rowUpdater, rowViewConfiguration, node.f());
      composer.h();
      rowContent.G(m1_2.a(m1_2.b(composer)), composer, 0);
      composer.d(2058660585);
      final w_2 rowScope = w_2.a;
      composer.d(1157296644);
      // AcceptResponse captures onUserResponse. It is rebuilt when composer.K(onUserResponse) is
      // true or the slot holds j_2.a.a(), and reused otherwise; DenyResponse follows the same
      // rule.
      boolean acceptChanged = composer.K(onUserResponse);
      Object acceptObj = composer.f();
      if (acceptChanged || acceptObj == j_2.a.a()) {
        final class AcceptResponse extends Lambda implements Function0 {
          AcceptResponse() {
            super(0);
          }

          @Override
          public Object invoke() {
            accept();
            return Unit.INSTANCE;
          }

          public final void accept() {
            onUserResponse.invoke(Boolean.TRUE);
          }
        }
        acceptObj = new AcceptResponse();
        composer.C(acceptObj);
      }
      composer.H();
      Function0 onAcceptanceButtonLambda = (Function0) acceptObj;

      g_2 semComm = i3_2.a(modifier, "consent:agree");

      final class AgreeButtonContent extends Lambda implements Function3 {
        AgreeButtonContent() {
          super(3);
        }

        @Override
        public Object G(Object button, Object buttonComposer, Object buttonChanged) {
          invoke((v_2) button, (j_2) buttonComposer, ((Number) buttonChanged).intValue());
          return Unit.INSTANCE;
        }

        public final void invoke(v_2 button, j_2 buttonComposer, int buttonChanged) {
          Intrinsics.checkNotNullParameter(button, "$this$Button");

          // 81 = 1+16+64; skipping needs bit 4 set and bits 0 and 6 clear.
          if ((buttonChanged & 81) == 16 && buttonComposer.q()) {
            buttonComposer.v();
            return;
          }

          if (l_2.M()) {
            l_2.X(-1332596926, buttonChanged, -1, "com.pelvaro.citrixvpn.ui.MyContent.<anonymous>.<anonymous>.<anonymous> (QueryAllPackagesConsentActivity.kt:158)");
          }
          // dirty >> 9 & 14 moves onAgree's slot (mask 7168) into bits 1-3; for example, 2048
          // becomes 4.
          a0_2.b(m1.e_2.a(agreeLabel, buttonComposer, dirty >> 9 & 14), null, 0L, 0L, null, null, null, 0L, null, null,
              0L, 0, false, 0, 0, null, null, buttonComposer, 0, 0, 131070);
          if (l_2.M()) {
            l_2.W();
          }
        }
      }

      n0.a_2 agreeContent = n0.c_2.b(composer, -1332596926, true, new AgreeButtonContent());
      e0.d_2.a(onAcceptanceButtonLambda, semComm, false, null, null, null, null, null, null,
          agreeContent, composer, 805306416, 508);

      composer.d(1157296644);
      boolean rejectChanged = composer.K(onUserResponse);
      Object rejectObj = composer.f();
      if (rejectChanged || rejectObj == j_2.a.a()) {
        final class DenyResponse extends Lambda implements Function0 {
          DenyResponse() {
            super(0);
          }

          @Override
          public Object invoke() {
            deny();
            return Unit.INSTANCE;
          }

          public final void deny() {
            onUserResponse.invoke(Boolean.FALSE);
          }
        }
        rejectObj = new DenyResponse();
        composer.C(rejectObj);
      }
      composer.H();

      final class DenyButtonContent extends Lambda implements Function3 {
        DenyButtonContent() {
          super(3);
        }

        @Override
        public Object G(Object button, Object buttonComposer, Object buttonChanged) {
          invoke((v_2) button, (j_2) buttonComposer, ((Number) buttonChanged).intValue());
          return Unit.INSTANCE;
        }

        public final void invoke(v_2 button, j_2 buttonComposer, int buttonChanged) {
          Intrinsics.checkNotNullParameter(button, "$this$Button");

          if ((buttonChanged & 81) == 16 && buttonComposer.q()) {
            buttonComposer.v();
            return;
          }

          if (l_2.M()) {
            l_2.X(1073174443, buttonChanged, -1, "com.pelvaro.citrixvpn.ui.MyContent.<anonymous>.<anonymous>.<anonymous> (QueryAllPackagesConsentActivity.kt:161)");
          }
          // dirty >> 12 & 14 moves onDeny's slot (mask 57344) into bits 1-3; for example, 16384
          // becomes 4.
          a0_2.b(m1.e_2.a(denyLabel, buttonComposer, dirty >> 12 & 14), null, 0L, 0L, null, null, null, 0L, null, null,
              0L, 0, false, 0, 0, null, null, buttonComposer, 0, 0, 131070);
          if (l_2.M()) {
            l_2.W();
          }
        }
      }

      e0.d_2.a((Function0) rejectObj, i3_2.a(modifier, "consent:disagree"), false, null, null, null, null, null, null,
          n0.c_2.b(composer, 1073174443, true, new DenyButtonContent()), composer, 805306416, 508);
      // Two mirrored sets of four: first the row's groups, then the column's.
      composer.H();
      composer.I();
      composer.H();
      composer.H();
      composer.H();
      composer.I();
      composer.H();
      composer.H();
      if (l_2.M()) {
        l_2.W();
      }
    }
    k1_2 scope = composer.t();
    if (scope != null) {
      // The labels are captured after possible defaulting, and defaultBits is passed again
      // unchanged, so the rerun sees the same flags.
      final int restartAgree = onAgree;
      final int restartDeny = onDeny;
      final class RestartMyContent extends Lambda implements Function2 {
        RestartMyContent() {
          super(2);
        }

        public final void restart(j_2 nextComposer, int force) {
          myContent(titleStr, bodyStr,
              onUserResponse, restartAgree, restartDeny, nextComposer, e1_2.a(changed | 1), defaultBits);
        }

        @Override
        public Object invoke(Object nextComposer, Object force) {
          restart((j_2) nextComposer, ((Number) force).intValue());
          return Unit.INSTANCE;
        }
      }
      scope.a(new RestartMyContent());
    }
  }

}

/*
 * Builds a consent screen with Jetpack Compose. consentInformation lays out a column with a
 * centered title, a fixed-size app image and start-aligned body text. myContent places that block
 * in a full-size column above a row holding agree and disagree buttons, and each button reports
 * the user's choice to onUserResponse as true or false. Each function opens a restart group, can
 * skip its body when the change bits say every parameter is unchanged, and registers a restart
 * lambda so recomposition can call it again with the same arguments. Every group or node start
 * needs a matching end in reverse order.
 */
package app.consent;

import androidx.compose.foundation.ImageKt;
import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.ColumnKt;
import androidx.compose.foundation.layout.ColumnScopeInstance;
import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.layout.RowKt;
import androidx.compose.foundation.layout.RowScope;
import androidx.compose.foundation.layout.RowScopeInstance;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.foundation.layout.SpacerKt;
import androidx.compose.material.ButtonKt;
import androidx.compose.material.MaterialTheme;
import androidx.compose.material.TextKt;
import androidx.compose.runtime.Applier;
import androidx.compose.runtime.ComposablesKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ScopeUpdateScope;
import androidx.compose.runtime.SkippableUpdater;
import androidx.compose.runtime.Updater;
import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.layout.ContentScale;
import androidx.compose.ui.layout.LayoutKt;
import androidx.compose.ui.layout.MeasurePolicy;
import androidx.compose.ui.node.ComposeUiNode;
import androidx.compose.ui.platform.CompositionLocalsKt;
import androidx.compose.ui.platform.TestTagKt;
import androidx.compose.ui.platform.ViewConfiguration;
import androidx.compose.ui.res.PainterResources_androidKt;
import androidx.compose.ui.res.StringResources_androidKt;
import androidx.compose.ui.semantics.SemanticsModifierKt;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.style.TextAlign;
import androidx.compose.ui.unit.Density;
import androidx.compose.ui.unit.DpKt;
import androidx.compose.ui.unit.LayoutDirection;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import com.pelvaro.CitrixVPN.R;

/**
 * Compose content that asks the user for consent.
 */
public abstract class ConsentScreensKt {

  /**
   * Shows the consent title, the app image and the consent body text in a column.
   */
  public static final void consentInformation(final String titleText, final String bodyText, Composer composer, final int changed) {
    // A null string throws here, before the restart group is opened, so the composer's group stack
    // is not left unbalanced.
    Intrinsics.checkNotNullParameter(titleText, "titleText");
    Intrinsics.checkNotNullParameter(bodyText, "bodyText");

    // Only the composer returned by startRestartGroup(...) is used from here on; the restart callback is handed
    // its own.
    composer = composer.startRestartGroup(1071877694);
    int dirty = changed;
    // changed packs three bits per parameter: mask 14 for titleText and mask 112 for bodyText. An
    // empty title slot gets 4 when composer.changed is true and 2 otherwise; the body slot gets 32 or
    // 16.
    if ((changed & 14) == 0) {
      dirty = (composer.changed(titleText) ? 4 : 2) | changed;
    }
    if ((changed & 112) == 0) {
      dirty |= composer.changed(bodyText) ? 32 : 16;
    }
    // Mask 91 checks bit 0 (a forced restart) and the two low bits of the title and body slots.
    // The value 18 is 2 | 16, meaning both strings were reported unchanged and nothing forces a
    // redraw. Example: changed = 0 with both strings unchanged gives dirty = 18, and 18 & 91 = 18,
    // so the body is skipped while the composer is skipping.
    if ((dirty & 91) == 18 && composer.getSkipping()) {
      composer.skipToGroupEnd();
    } else {
      if (ComposerKt.isTraceInProgress()) {
        ComposerKt.traceEventStart(1071877694, dirty, -1, "com.pelvaro.citrixvpn.ui.ConsentInformation (QueryAllPackagesConsentActivity.kt:96)");
      }
      Modifier.Companion modifier = Modifier.Companion;
      // The image is drawn inside a fixed 320 by 150 dp box. dp_Scaled, 16 dp, is reused for the
      // padding and for the spacer heights.
      Modifier w_320 = SizeKt.size_VpY3zN4(modifier, DpKt.getDp(320), DpKt.getDp(150));
      float dp_Scaled = DpKt.getDp(16);
      Modifier columnModifier = SizeKt.fillMaxWidth$default(modifier, 0.0f, 1, null);
      Alignment.Horizontal horizontalAlignment = Alignment.Companion.getCenterHorizontally();

      // Opens the column. Its measure policy stacks children from the top and centers them
      // horizontally, and the column fills the available width.
      composer.startReplaceableGroup(-483455358);
      MeasurePolicy measurePolicy = ColumnKt.columnMeasurePolicy(Arrangement.INSTANCE.getTop(), horizontalAlignment, composer, 48);
      composer.startReplaceableGroup(-1323940314);
      Density density = (Density) composer.consume(CompositionLocalsKt.getLocalDensity());
      LayoutDirection layoutDirection = (LayoutDirection) composer.consume(CompositionLocalsKt.getLocalLayoutDirection());
      ViewConfiguration viewConfiguration = (ViewConfiguration) composer.consume(CompositionLocalsKt.getLocalViewConfiguration());
      ComposeUiNode.Companion node = ComposeUiNode.Companion;
      Function0 factory = node.getConstructor();
      Function3 columnContent = LayoutKt.materializerOf(columnModifier);
      // invalidApplier throws when the composer's applier is not an Applier, so the node calls
      // below only run on a valid tree.
      if (!(composer.getApplier() instanceof Applier)) {
        ComposablesKt.invalidApplier();
      }
      composer.startReusableNode();
      // On first composition a new layout node is created with the factory. On later compositions
      // the node already at this position is reused.
      if (composer.getInserting()) {
        composer.createNode(factory);
      } else {
        composer.useNode();
      }
      // Reusing is turned off while the measure policy, density, layout direction and view
      // configuration are pushed onto the node through their setters, then turned back on.
      composer.disableReusing();
      Composer updater = Updater.constructor_impl(composer);
      Updater.set_impl(updater, measurePolicy, node.getSetMeasurePolicy());
      Updater.set_impl(updater, density, node.getSetDensity());
      Updater.set_impl(updater, layoutDirection, node.getSetLayoutDirection());
      Updater.set_impl(updater, viewConfiguration, node.getSetViewConfiguration());
      composer.enableReusing();
      // Applies the column modifier to the node before any children are emitted.
      columnContent.invoke(SkippableUpdater.box_impl(SkippableUpdater.constructor_impl(composer)), composer, 0);
      composer.startReplaceableGroup(2058660585);
      ColumnScopeInstance columnScope = ColumnScopeInstance.INSTANCE;

      // Test tags identify the composables.
      Modifier titleModifier = TestTagKt.testTag(PaddingKt.padding_3ABfNKs(modifier, dp_Scaled), "consent:title");
      TextAlign.Companion textAlign = TextAlign.Companion;
      TextAlign titleAlign = TextAlign.box_impl(textAlign.getCenter_e0LSkKk());
      TextStyle titleStyle = MaterialTheme.INSTANCE.getTypography(composer, MaterialTheme.$stable).getH6();
      // The title is centered and uses the theme's h6 typography. dirty & 14 forwards the title's
      // change bits in the first argument slot.
      TextKt.Text__4IGK_g(titleText, titleModifier, 0L, 0L, null, null, null, 0L, null, titleAlign, 0L, 0, false, 0, 0, null,
          titleStyle, composer, dirty & 14 | 48, 0, 65020);

      // A 16 dp spacer sits on each side of the image, separating it from the title above and the
      // body below.
      SpacerKt.Spacer(SizeKt.height_3ABfNKs(modifier, dp_Scaled), composer, 6);

      // The painter is scaled to fit inside the 320 by 150 dp box, and the app name string serves
      // as its content description.
      ImageKt.Image(PainterResources_androidKt.painterResource(R.drawable.ic_about_background_center, composer, 0), StringResources_androidKt.stringResource(R.string.app_name, composer, 0), w_320,
          null, ContentScale.Companion.getFit(), 0.0f, null, composer, 24968, 104);
      SpacerKt.Spacer(SizeKt.height_3ABfNKs(modifier, dp_Scaled), composer, 6);

      // The body text is start-aligned with the default style. dirty >> 3 & 14 moves the body bits
      // from mask 112 down to the first slot; for example, 32 >> 3 = 4.
      TextKt.Text__4IGK_g(bodyText, TestTagKt.testTag(PaddingKt.padding_3ABfNKs(modifier, dp_Scaled), "consent:text"), 0L, 0L, null, null, null, 0L, null, TextAlign.box_impl(textAlign.getStart_e0LSkKk()), 0L, 0, false, 0, 0, null,
          null, composer, dirty >> 3 & 14 | 48, 0, 130556);

      // These four calls mirror startReplaceableGroup(2058660585), startReusableNode(), startReplaceableGroup(-1323940314) and startReplaceableGroup(-483455358) in reverse;
      // keep the counts equal.
      composer.endReplaceableGroup();
      composer.endNode();
      composer.endReplaceableGroup();
      composer.endReplaceableGroup();
      if (ComposerKt.isTraceInProgress()) {
        ComposerKt.traceEventEnd();
      }
    }
    // When endRestartGroup returns a scope, the lambda registered on it lets recomposition call
    // consentInformation again with the captured strings.
    ScopeUpdateScope scope = composer.endRestartGroup();
    if (scope != null) {
      final class RestartConsentInformation extends Lambda implements Function2 {
        RestartConsentInformation() {
          super(2);
        }

        /**
         * force is not used. The replayed call takes its flags from the captured changed value
         * instead.
         */
        public final void restart(Composer nextComposer, int force) {
          // changed | 1 sets bit 0 before updateChangedFlags, and the captured strings are passed again.
          consentInformation(titleText, bodyText, nextComposer, RecomposeScopeImplKt.updateChangedFlags(changed | 1));
        }

        @Override
        public Object invoke(Object nextComposer, Object force) {
          // Unboxes the composer and flag arguments and returns Unit, as Function2 requires.
          restart((Composer) nextComposer, ((Number) force).intValue());
          return Unit.INSTANCE;
        }
      }
      scope.updateScope(new RestartConsentInformation());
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
      int onAgree, int onDeny, Composer composer,
      final int changed, final int defaultBits) {

    // A null title, body or callback throws before the restart group is opened.
    Intrinsics.checkNotNullParameter(titleStr, "title");
    Intrinsics.checkNotNullParameter(bodyStr, "body");
    Intrinsics.checkNotNullParameter(onUserResponse, "onUserResponse");

    int changed2 = changed;
    // changed2 collects three bits per parameter: title at mask 14, body at 112, onUserResponse at
    // 896, onAgree at 7168 and onDeny at 57344. Bits 1, 2, 4, 8 and 16 of defaultBits mark the
    // same parameters, in that order, as left at their defaults.
    composer = composer.startRestartGroup(-569256244);
    // A defaulted title, body or callback gets the fixed value 6, 48 or 384 without asking the
    // composer. Otherwise an empty slot gets its changed or same value from composer.changed.
    if ((defaultBits & 1) != 0) {
      changed2 |= 6;
    } else if ((changed & 14) == 0) {
      changed2 |= composer.changed(titleStr) ? 4 : 2;
    }
    if ((defaultBits & 2) != 0) {
      changed2 |= 48;
    } else if ((changed & 112) == 0) {
      changed2 |= composer.changed(bodyStr) ? 32 : 16;
    }

    if ((defaultBits & 4) != 0) {
      changed2 |= 384;
    } else if ((changed & 896) == 0) {
      // The callback is checked with changedInstance, which compares the lambda as an object
      // reference rather than by value.
      changed2 |= composer.changedInstance(onUserResponse) ? 256 : 128;
    }

    if ((changed & 7168) == 0) {
      int agreeDirty;
      // Only reached when the caller left this slot empty. It gets 1024 when defaulted or when
      // composer.changed(onAgree) is false, and 2048 otherwise.
      if ((defaultBits & 8) == 0 && composer.changed(onAgree)) {
        agreeDirty = 2048;
      } else {
        agreeDirty = 1024;
      }
      changed2 |= agreeDirty;
    }

    if ((57344 & changed) == 0) {
      // Works like onAgree: a defaulted or unchanged deny label gets 8192, and a changed one gets
      // 16384.
      changed2 |= (defaultBits & 16) == 0 && composer.changed(onDeny) ? 16384 : 8192;
    }
    // Mask 46811 covers bit 0 and the two low bits of each of the five slots. 9362 is 2 | 16 | 128
    // | 1024 | 8192, meaning all five are reported unchanged and no restart is forced. Only in
    // that case, and only while the composer is skipping, is the body skipped.
    if ((46811 & changed2) == 9362 && composer.getSkipping()) {
      composer.skipToGroupEnd();
    } else {
      composer.startDefaults();
      // On a fresh call (bit 0 clear), or when defaults are invalid, defaulted labels become
      // R.string.agreeDialog and R.string.deny. On a forced restart the stored defaults group is
      // skipped, and the labels passed in are kept. Both branches clear a defaulted label's slot;
      // for example, & -7169 zeroes mask 7168.
      if ((changed & 1) == 0 || composer.getDefaultsInvalid()) {
        if ((defaultBits & 8) != 0) {
          changed2 &= -7169;
          onAgree = R.string.agreeDialog;
        }
        if ((defaultBits & 16) != 0) {
          changed2 &= -57345;
          onDeny = R.string.deny;
        }
      } else {
        composer.skipToGroupEnd();
        if ((defaultBits & 8) != 0) {
          changed2 &= -7169;
        }
        if ((defaultBits & 16) != 0) {
          changed2 &= -57345;
        }
      }
      // dirty is final so the button content classes can read the label bits from it.
      final int dirty = changed2;
      composer.endDefaults();
      if (ComposerKt.isTraceInProgress()) {
        ComposerKt.traceEventStart(-569256244, dirty, -1, "com.pelvaro.citrixvpn.ui.MyContent (QueryAllPackagesConsentActivity.kt:133)");
      }

      float dp_Scaled = DpKt.getDp(16);
      Alignment.Companion alignment = Alignment.Companion;
      Alignment.Horizontal horizontalAlignment = alignment.getCenterHorizontally();
      Arrangement arrangement = Arrangement.INSTANCE;
      Arrangement.HorizontalOrVertical columnArrangement = arrangement.getCenter();
      Modifier.Companion modifier = Modifier.Companion;

      // The outer column carries the SemanticsEnabler semantics block and fills the maximum size.
      // Mask 7 leaves start, top and end padding at their defaults, so only the bottom gets 16 dp.
      SemanticsEnabler semantics = SemanticsEnabler.INSTANCE;
      final int denyLabel = onDeny;
      Modifier columnModifier = PaddingKt.padding_qDBjuR0$default(SizeKt.fillMaxSize$default(SemanticsModifierKt.semantics$default(modifier, false, semantics, 1, null), 0.0f, 1, null), 0.0f, 0.0f, 0.0f, dp_Scaled, 7, null);
      composer.startReplaceableGroup(-483455358);
      // Children are centered both vertically and horizontally in the column.
      MeasurePolicy measurePolicy = ColumnKt.columnMeasurePolicy(columnArrangement, horizontalAlignment, composer, 54);
      composer.startReplaceableGroup(-1323940314);
      Density density = (Density) composer.consume(CompositionLocalsKt.getLocalDensity());
      LayoutDirection layoutDirection = (LayoutDirection) composer.consume(CompositionLocalsKt.getLocalLayoutDirection());
      ViewConfiguration viewConfiguration = (ViewConfiguration) composer.consume(CompositionLocalsKt.getLocalViewConfiguration());
      ComposeUiNode.Companion node = ComposeUiNode.Companion;
      Function0 factory = node.getConstructor();
      Function3 columnContent = LayoutKt.materializerOf(columnModifier);
      // agreeLabel and denyLabel are final copies of the resolved labels, so the button content
      // classes can capture them.
      final int agreeLabel = onAgree;
      if (!(composer.getApplier() instanceof Applier)) {
        ComposablesKt.invalidApplier();
      }
      composer.startReusableNode();
      if (composer.getInserting()) {
        composer.createNode(factory);
      } else {
        composer.useNode();
      }
      composer.disableReusing();
      Composer updater = Updater.constructor_impl(composer);
      Updater.set_impl(updater, measurePolicy, node.getSetMeasurePolicy());
      Updater.set_impl(updater, density, node.getSetDensity());
      Updater.set_impl(updater, layoutDirection, node.getSetLayoutDirection());
      Updater.set_impl(updater, viewConfiguration, node.getSetViewConfiguration());
      composer.enableReusing();
      columnContent.invoke(SkippableUpdater.box_impl(SkippableUpdater.constructor_impl(composer)), composer, 0);
      composer.startReplaceableGroup(2058660585);
      final ColumnScopeInstance consentInformationColumnScope = ColumnScopeInstance.INSTANCE;
      // Title and body bits sit at masks 14 and 112 in both functions, so they are passed on
      // unshifted, and every other slot stays 0.
      consentInformation(titleStr, bodyStr, composer, (dirty & 14) | (dirty & 112));

      SpacerKt.Spacer(SizeKt.height_3ABfNKs(modifier, dp_Scaled), composer, 6);

      // Row holding the agree and disagree buttons.
      Modifier fillMaxWidthModifier = SizeKt.fillMaxWidth$default(modifier, 0.0f, 1, null);

      Alignment.Vertical rowAlignment = alignment.getCenterVertically();
      // The row centers the buttons vertically and spaces them evenly across its full width.
      Arrangement.HorizontalOrVertical arrangeAtEnd = arrangement.getSpaceEvenly();
      composer.startReplaceableGroup(693286680);
      MeasurePolicy rowMeasurePolicy = RowKt.rowMeasurePolicy(arrangeAtEnd, rowAlignment, composer, 54);
      composer.startReplaceableGroup(-1323940314);
      Density rowDensity = (Density) composer.consume(CompositionLocalsKt.getLocalDensity());
      LayoutDirection rowLayoutDirection = (LayoutDirection) composer.consume(CompositionLocalsKt.getLocalLayoutDirection());
      ViewConfiguration rowViewConfiguration = (ViewConfiguration) composer.consume(CompositionLocalsKt.getLocalViewConfiguration());
      Function0 rowFactory = node.getConstructor();
      Function3 rowContent = LayoutKt.materializerOf(fillMaxWidthModifier);
      if (!(composer.getApplier() instanceof Applier)) {
        ComposablesKt.invalidApplier();
      }
      composer.startReusableNode();
      if (composer.getInserting()) {
        composer.createNode(rowFactory);
      } else {
        composer.useNode();
      }
      composer.disableReusing();
      Composer rowUpdater = Updater.constructor_impl(composer);
      Updater.set_impl(rowUpdater, rowMeasurePolicy, node.getSetMeasurePolicy());
      Updater.set_impl(rowUpdater, rowDensity, node.getSetDensity());
      Updater.set_impl(rowUpdater, rowLayoutDirection, node.getSetLayoutDirection());
      Updater.set_impl(rowUpdater, rowViewConfiguration, node.getSetViewConfiguration());
      composer.enableReusing();
      rowContent.invoke(SkippableUpdater.box_impl(SkippableUpdater.constructor_impl(composer)), composer, 0);
      composer.startReplaceableGroup(2058660585);
      final RowScopeInstance rowScope = RowScopeInstance.INSTANCE;
      composer.startReplaceableGroup(1157296644);
      // AcceptResponse captures onUserResponse. It is rebuilt when composer.changed(onUserResponse) is
      // true or the slot holds Composer.Companion.getEmpty(), and reused otherwise; DenyResponse follows the same
      // rule.
      boolean acceptChanged = composer.changed(onUserResponse);
      Object acceptObj = composer.rememberedValue();
      if (acceptChanged || acceptObj == Composer.Companion.getEmpty()) {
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
        composer.updateRememberedValue(acceptObj);
      }
      composer.endReplaceableGroup();
      Function0 onAcceptanceButtonLambda = (Function0) acceptObj;

      // The test tags consent:agree and consent:disagree let tests find the two buttons.
      Modifier semComm = TestTagKt.testTag(modifier, "consent:agree");

      final class AgreeButtonContent extends Lambda implements Function3 {
        AgreeButtonContent() {
          super(3);
        }

        @Override
        public Object invoke(Object button, Object buttonComposer, Object buttonChanged) {
          invoke((RowScope) button, (Composer) buttonComposer, ((Number) buttonChanged).intValue());
          return Unit.INSTANCE;
        }

        public final void invoke(RowScope button, Composer buttonComposer, int buttonChanged) {
          Intrinsics.checkNotNullParameter(button, "$this$Button");

          // Mask 81 checks bit 0 and the two low bits of the scope slot. The value 16 means the
          // scope is unchanged and nothing is forced, so the label is skipped while the composer
          // is skipping.
          if ((buttonChanged & 81) == 16 && buttonComposer.getSkipping()) {
            buttonComposer.skipToGroupEnd();
            return;
          }

          if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1332596926, buttonChanged, -1, "com.pelvaro.citrixvpn.ui.MyContent.<anonymous>.<anonymous>.<anonymous> (QueryAllPackagesConsentActivity.kt:158)");
          }
          // dirty >> 9 & 14 moves the onAgree bits from mask 7168 to the first slot; for example,
          // 2048 >> 9 = 4. A defaulted label contributes 0, because its bits were cleared earlier.
          TextKt.Text__4IGK_g(StringResources_androidKt.stringResource(agreeLabel, buttonComposer, dirty >> 9 & 14), null, 0L, 0L, null, null, null, 0L, null, null,
              0L, 0, false, 0, 0, null, null, buttonComposer, 0, 0, 131070);
          if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
          }
        }
      }

      // The key -1332596926 matches the traceEventStart key inside AgreeButtonContent.
      ComposableLambda agreeContent = ComposableLambdaKt.composableLambda(composer, -1332596926, true, new AgreeButtonContent());
      ButtonKt.Button(onAcceptanceButtonLambda, semComm, false, null, null, null, null, null, null,
          agreeContent, composer, 805306416, 508);

      composer.startReplaceableGroup(1157296644);
      boolean rejectChanged = composer.changed(onUserResponse);
      Object rejectObj = composer.rememberedValue();
      if (rejectChanged || rejectObj == Composer.Companion.getEmpty()) {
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
        composer.updateRememberedValue(rejectObj);
      }
      composer.endReplaceableGroup();

      final class DenyButtonContent extends Lambda implements Function3 {
        DenyButtonContent() {
          super(3);
        }

        @Override
        public Object invoke(Object button, Object buttonComposer, Object buttonChanged) {
          invoke((RowScope) button, (Composer) buttonComposer, ((Number) buttonChanged).intValue());
          return Unit.INSTANCE;
        }

        public final void invoke(RowScope button, Composer buttonComposer, int buttonChanged) {
          Intrinsics.checkNotNullParameter(button, "$this$Button");

          if ((buttonChanged & 81) == 16 && buttonComposer.getSkipping()) {
            buttonComposer.skipToGroupEnd();
            return;
          }

          if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1073174443, buttonChanged, -1, "com.pelvaro.citrixvpn.ui.MyContent.<anonymous>.<anonymous>.<anonymous> (QueryAllPackagesConsentActivity.kt:161)");
          }
          // dirty >> 12 & 14 moves the onDeny bits from mask 57344 to the first slot; for example,
          // 16384 >> 12 = 4.
          TextKt.Text__4IGK_g(StringResources_androidKt.stringResource(denyLabel, buttonComposer, dirty >> 12 & 14), null, 0L, 0L, null, null, null, 0L, null, null,
              0L, 0, false, 0, 0, null, null, buttonComposer, 0, 0, 131070);
          if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
          }
        }
      }

      ButtonKt.Button((Function0) rejectObj, TestTagKt.testTag(modifier, "consent:disagree"), false, null, null, null, null, null, null,
          ComposableLambdaKt.composableLambda(composer, 1073174443, true, new DenyButtonContent()), composer, 805306416, 508);
      // In order, these calls close the row's content group, the row node and the row's two layout
      // groups, then the column's content group, the column node and the column's two layout
      // groups. Their count must match the starts above.
      composer.endReplaceableGroup();
      composer.endNode();
      composer.endReplaceableGroup();
      composer.endReplaceableGroup();
      composer.endReplaceableGroup();
      composer.endNode();
      composer.endReplaceableGroup();
      composer.endReplaceableGroup();
      if (ComposerKt.isTraceInProgress()) {
        ComposerKt.traceEventEnd();
      }
    }
    // The restart lambda captures the resolved labels and replays them with changed | 1. Bit 0 is
    // then set, so unless defaults are invalid the defaults group is skipped and the captured
    // labels are used as they are.
    ScopeUpdateScope scope = composer.endRestartGroup();
    if (scope != null) {
      final int restartAgree = onAgree;
      final int restartDeny = onDeny;
      final class RestartMyContent extends Lambda implements Function2 {
        RestartMyContent() {
          super(2);
        }

        public final void restart(Composer nextComposer, int force) {
          myContent(titleStr, bodyStr,
              onUserResponse, restartAgree, restartDeny, nextComposer, RecomposeScopeImplKt.updateChangedFlags(changed | 1), defaultBits);
        }

        @Override
        public Object invoke(Object nextComposer, Object force) {
          restart((Composer) nextComposer, ((Number) force).intValue());
          return Unit.INSTANCE;
        }
      }
      scope.updateScope(new RestartMyContent());
    }
  }

}

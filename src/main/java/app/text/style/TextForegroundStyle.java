package app.text.style;

import androidx.compose.ui.graphics.Brush;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.text.style.BrushStyle;
import androidx.compose.ui.text.style.ColorStyle;
import androidx.compose.ui.text.style.TextDrawStyleKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Interface for expressing foreground style on text.
 */
public interface TextForegroundStyle {
  public static final class Companion {
    static final Companion INSTANCE = new Companion();

    private Companion() {
    }

    public final TextForegroundStyle from(long color) {
      // A color equal to Color.Unspecified maps to Unspecified, whose getColor returns that same value.
      return color != Color.Companion.getUnspecified_0d7_KjU() ? new ColorStyle(color, null) : Unspecified.INSTANCE;
    }
  }

  long getColor();

  Brush getBrush();

  float getAlpha();

  public static final class Unspecified implements TextForegroundStyle {
    public static final Unspecified INSTANCE = new Unspecified();

    private Unspecified() {
    }

    @Override
    public long getColor() {
      return Color.Companion.getUnspecified_0d7_KjU();
    }

    @Override
    public Brush getBrush() {
      return null;
    }

    @Override
    public float getAlpha() {
      // NaN never equals itself, so test this alpha with Float.isNaN, not ==.
      return Float.NaN;
    }
  }

  /**
   * Merges this style with [other]; the values of [other] take precedence.
   */
  default TextForegroundStyle merge(final TextForegroundStyle other) {
    Intrinsics.checkNotNullParameter(other, "other");

    TextForegroundStyle single;

    // Both sides are BrushStyle: other's getValue() is kept, and this alpha reaches takeOrElse only through
    // AlphaProvider, which reads it when invoked.
    if (other instanceof BrushStyle && (this instanceof BrushStyle)) {
      final class AlphaProvider extends Lambda implements Function0 {
        AlphaProvider() {
          super(0);
        }

        @Override
        public final Float invoke() {
          return Float.valueOf(getAlpha());
        }
      }

      return new BrushStyle(((BrushStyle) other).getValue(), TextDrawStyleKt.access$takeOrElse(other.getAlpha(), new AlphaProvider()));
    }

    // When exactly one side is a BrushStyle, that side wins even if it is this.
    if ((single = other instanceof BrushStyle && !(this instanceof BrushStyle) ? other : (!(other instanceof BrushStyle) && this instanceof BrushStyle ? this : null)) != null) {
      return single;
    }

    final class StyleProvider extends Lambda implements Function0 {
      StyleProvider() {
        super(0);
      }

      @Override
      public final TextForegroundStyle invoke() {
        return TextForegroundStyle.this;
      }
    }

    // Neither side is BrushStyle: other wins unless it is Unspecified.
    return other.takeOrElse(new StyleProvider());
  }

  default TextForegroundStyle takeOrElse(final Function0 other) {
    Intrinsics.checkNotNullParameter(other, "other");

    return !Intrinsics.areEqual(this, Unspecified.INSTANCE) ? this : (TextForegroundStyle) other.invoke();
  }

  public static final Companion Companion = TextForegroundStyle.Companion.INSTANCE;
}

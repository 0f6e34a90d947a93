package app.text.style;

import app.text.style.c_2;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import w0.a2_2;
import w0.q1_2;

/**
 * Interface for expressing foreground style on text.
 */
public interface TextForegroundStyle {
  public static final class Companion {
    static final Companion INSTANCE = new Companion();

    private Companion() {
    }

    public final TextForegroundStyle from(long color) {
      // A color equal to a2_2.b.e() maps to Unspecified, whose getColor returns that same value.
      return color != a2_2.b.e() ? new c_2(color, null) : Unspecified.INSTANCE;
    }
  }

  long getColor();

  q1_2 getBrush();

  float getAlpha();

  public static final class Unspecified implements TextForegroundStyle {
    public static final Unspecified INSTANCE = new Unspecified();

    private Unspecified() {
    }

    @Override
    public long getColor() {
      return a2_2.b.e();
    }

    @Override
    public q1_2 getBrush() {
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

    // Both sides are a2.b_2: other's b() is kept, and this alpha reaches a2.l_2.a only through
    // AlphaProvider, which reads it when invoked.
    if (other instanceof a2.b_2 && (this instanceof a2.b_2)) {
      final class AlphaProvider extends Lambda implements Function0 {
        AlphaProvider() {
          super(0);
        }

        @Override
        public final Float invoke() {
          return Float.valueOf(getAlpha());
        }
      }

      return new a2.b_2(((a2.b_2) other).b(), a2.l_2.a(other.getAlpha(), new AlphaProvider()));
    }

    // When exactly one side is an a2.b_2, that side wins even if it is this.
    if ((single = other instanceof a2.b_2 && !(this instanceof a2.b_2) ? other : (!(other instanceof a2.b_2) && this instanceof a2.b_2 ? this : null)) != null) {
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

    // Neither side is a2.b_2: other wins unless it is Unspecified.
    return other.takeOrElse(new StyleProvider());
  }

  default TextForegroundStyle takeOrElse(final Function0 other) {
    Intrinsics.checkNotNullParameter(other, "other");

    return !Intrinsics.areEqual(this, Unspecified.INSTANCE) ? this : (TextForegroundStyle) other.invoke();
  }

  public static final Companion Companion = TextForegroundStyle.Companion.INSTANCE;
}

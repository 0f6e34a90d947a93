/*
 * An immutable value made of a linearity code and a subpixel flag. It has two shared instances:
 * Static (Linear, no subpixel) and Animated (None, with subpixel). Linearity keeps its three codes
 * as plain ints 1, 2 and 3, and TextMotion compares and hashes them through Linearity's helpers.
 * Any other combination still works as a value but prints as Invalid.
 */
package app.text.style;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Text motion setting made of a linearity value and a subpixel flag, with the two predefined
 * values [TextMotion.Static] and [TextMotion.Animated].
 */
public final class TextMotion {

  private final int linearity;
  private final boolean subpixel;

  private TextMotion(int linearity, boolean subpixel) {
    this.linearity = linearity;
    this.subpixel = subpixel;
  }

  public static final TextMotion getStatic() {
    return Static;
  }

  public final int getLinearity() {
    return this.linearity;
  }

  public final boolean getSubpixel() {
    return this.subpixel;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof TextMotion)) {
      return false;
    }
    TextMotion textMotion = (TextMotion) obj;
    // Two motions are equal only when both their linearity codes and their subpixel flags match.
    if (!Linearity.equalsValue(this.linearity, textMotion.linearity)) {
      return false;
    }
    return this.subpixel == textMotion.subpixel;
  }

  @Override
  public int hashCode() {
    return (Linearity.hashValue(this.linearity) * 31) + Boolean.hashCode(this.subpixel);
  }

  @Override
  public String toString() {
    // The names come from an equals comparison with the two shared instances, so a separately
    // built motion with Linear and false also prints TextMotion.Static. Linear with subpixel true
    // prints Invalid.
    if (Intrinsics.areEqual(this, Static)) {
      return "TextMotion.Static";
    }
    return Intrinsics.areEqual(this, Animated) ? "TextMotion.Animated" : "Invalid";
  }

  /**
   * Building Static reads Linearity's codes, which initializes Linearity first. Animated is built
   * afterwards in the same way.
   */
  private static final TextMotion Static = new TextMotion(Linearity.Companion.getLinear(), false, null);

  public static final class Companion {
    private Companion() {
    }

    public final TextMotion getStatic() {
      return TextMotion.getStatic();
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }

  private static final TextMotion Animated = new TextMotion(Linearity.Companion.getNone(), true, null);

  public static final Companion Companion = new Companion(null);

  public TextMotion(int linearity, boolean subpixel, DefaultConstructorMarker marker) {
    this(linearity, subpixel);
  }

  /**
   * Linearity only holds codes and has no instances: None = 1, Linear = 2 and Fallback = 3.
   */
  public static abstract class Linearity {

    private static final int None = toLinearity(1);

    private static final int Linear = toLinearity(2);

    private static final int Fallback = toLinearity(3);

    public static final int getNone() {
      return None;
    }

    public static final int getLinear() {
      return Linear;
    }

    public static final int getFallback() {
      return Fallback;
    }

    /**
     * An identity mapping, so the code is the int itself. equalsValue is therefore plain int
     * equality, and hashValue returns the value; for example, Linear hashes to 2.
     */
    private static final int toLinearity(int value) {
      return value;
    }

    public static final boolean equalsValue(int first, int second) {
      return first == second;
    }

    public static int hashValue(int value) {
      return Integer.hashCode(value);
    }

    public static final class Companion {
      private Companion() {
      }

      public final int getNone() {
        return Linearity.getNone();
      }

      public final int getLinear() {
        return Linearity.getLinear();
      }

      public final int getFallback() {
        return Linearity.getFallback();
      }

      public Companion(DefaultConstructorMarker marker) {
        this();
      }
    }

    public static final Companion Companion = new Companion(null);
  }
}

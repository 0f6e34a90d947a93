/*
 * An immutable pair of horizontal scale and skew with value equality. A shared Default of scale 1
 * and skew 0 is returned by both getDefault and Companion.getDefault.
 */
package app.text.style;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Geometric transformation of text: a horizontal scale and a horizontal skew.
 */
public final class TextGeometricTransform {

  private final float scaleX;
  private final float skewX;

  public TextGeometricTransform(float scaleX, float skewX) {
    this.scaleX = scaleX;
    this.skewX = skewX;
  }

  public static final TextGeometricTransform getDefault() {
    return Default;
  }

  /**
   * Returns the text horizontal scaling factor.
   */
  public final float getScaleX() {
    return this.scaleX;
  }

  /**
   * Returns the horizontal skew factor.
   */
  public final float getSkewX() {
    return this.skewX;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof TextGeometricTransform)) {
      return false;
    }
    TextGeometricTransform textGeometricTransform = (TextGeometricTransform) obj;
    // The fields are compared with ==, so a transform with a NaN field equals only itself, through
    // the identity check above.
    return this.scaleX == textGeometricTransform.scaleX && this.skewX == textGeometricTransform.skewX;
  }

  @Override
  public int hashCode() {
    // The hash is 31 * hash(scaleX) + hash(skewX), so the order of the two fields matters.
    return (Float.hashCode(this.scaleX) * 31) + Float.hashCode(this.skewX);
  }

  @Override
  public String toString() {
    return "TextGeometricTransform(scaleX=" + this.scaleX + ", skewX=" + this.skewX + ')';
  }

  /**
   * Default leaves text unscaled and unskewed, and each getDefault call returns this same
   * instance.
   */
  private static final TextGeometricTransform Default = new TextGeometricTransform(1.0f, 0.0f);

  public static final class Companion {
    private Companion() {
    }

    public final TextGeometricTransform getDefault() {
      return TextGeometricTransform.getDefault();
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }

  public static final Companion Companion = new Companion(null);
}

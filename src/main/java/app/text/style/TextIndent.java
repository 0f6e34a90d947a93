package app.text.style;

import androidx.compose.ui.unit.TextUnit;
import androidx.compose.ui.unit.TextUnitKt;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Indentation of the first line and of the following lines of a text paragraph.
 */
public final class TextIndent {

  private final long firstLine;
  private final long restLine;

  /**
   * Callers outside the class use the masked or marker constructors.
   */
  private TextIndent(long firstLine, long restLine) {
    this.firstLine = firstLine;
    this.restLine = restLine;
  }

  public static final TextIndent getNone() {
    return None;
  }

  /**
   * The indentation of the first line.
   */
  public final long getFirstLine() {
    return this.firstLine;
  }

  /**
   * The indentation of the following lines.
   */
  public final long getRestLine() {
    return this.restLine;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof TextIndent)) {
      return false;
    }
    TextIndent textIndent = (TextIndent) obj;
    // Equality and hashCode both go through TextUnit, so change them together.
    if (TextUnit.equals_impl0(this.firstLine, textIndent.firstLine)) {
      return TextUnit.equals_impl0(this.restLine, textIndent.restLine);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return (TextUnit.hashCode_impl(this.firstLine) * 31) + TextUnit.hashCode_impl(this.restLine);
  }

  @Override
  public String toString() {
    return "TextIndent(firstLine=" + ((Object) TextUnit.toString_impl(this.firstLine)) + ", restLine=" + ((Object) TextUnit.toString_impl(this.restLine)) + ')';
  }

  /**
   * Mask 3 sets both bits, so both indents become TextUnitKt.getSp(0) and the 0L arguments are ignored.
   */
  private static final TextIndent None = new TextIndent(0L, 0L, 3, null);

  public static final class Companion {
    private Companion() {
    }

    public final TextIndent getNone() {
      return TextIndent.getNone();
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }

  public static final Companion Companion = new Companion(null);

  // Bits of mask select the default (zero) for firstLine (1) and restLine (2).
  public TextIndent(long firstLine, long restLine, int mask, DefaultConstructorMarker marker) {
    // Example: mask 1 replaces only firstLine, mask 2 only restLine, and mask 0 keeps both as
    // passed.
    this((mask & 1) != 0 ? TextUnitKt.getSp(0) : firstLine, (mask & 2) != 0 ? TextUnitKt.getSp(0) : restLine, null);
  }

  public TextIndent(long firstLine, long restLine, DefaultConstructorMarker marker) {
    this(firstLine, restLine);
  }
}

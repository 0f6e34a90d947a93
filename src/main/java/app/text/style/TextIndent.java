package app.text.style;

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
    // Equality and hashCode both go through b2.p_2, so change them together.
    if (b2.p_2.e(this.firstLine, textIndent.firstLine)) {
      return b2.p_2.e(this.restLine, textIndent.restLine);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return (b2.p_2.i(this.firstLine) * 31) + b2.p_2.i(this.restLine);
  }

  @Override
  public String toString() {
    return "TextIndent(firstLine=" + ((Object) b2.p_2.j(this.firstLine)) + ", restLine=" + ((Object) b2.p_2.j(this.restLine)) + ')';
  }

  /**
   * Mask 3 sets both bits, so both indents become b2.q_2.c(0) and the 0L arguments are ignored.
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
    this((mask & 1) != 0 ? b2.q_2.c(0) : firstLine, (mask & 2) != 0 ? b2.q_2.c(0) : restLine, null);
  }

  public TextIndent(long firstLine, long restLine, DefaultConstructorMarker marker) {
    this(firstLine, restLine);
  }
}

// Stands in for androidx.compose.ui.graphics.ShaderBrush (Compose UI graphics): the brush a BrushStyle holds.
package androidx.compose.ui.graphics;

public abstract class ShaderBrush extends Brush {
}

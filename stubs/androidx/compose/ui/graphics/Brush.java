// Stands in for androidx.compose.ui.graphics.Brush (Compose UI graphics): the type of a text's brush; nothing here paints.
package androidx.compose.ui.graphics;

public abstract class Brush {
}

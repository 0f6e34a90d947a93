// Stands in for androidx.compose.ui.unit.LayoutDirection (Compose UI unit).
package androidx.compose.ui.unit;

public enum LayoutDirection {
    Ltr, Rtl
}

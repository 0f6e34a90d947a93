// Stands in for androidx.compose.ui.unit.Density (Compose UI unit).
package androidx.compose.ui.unit;

public interface Density {
    float getDensity();
}

// Stand-in for androidx.browser's CustomTabColorSchemeParams: the toolbar colour of a Custom Tab.
package androidx.browser.customtabs;

/**
 * Holds the toolbar colour only, while AndroidX also holds navigation bar colours.
 */
public final class CustomTabColorSchemeParams {
    public final Integer toolbarColor;

    CustomTabColorSchemeParams(Integer toolbarColor) {
        this.toolbarColor = toolbarColor;
    }

    public static final class Builder {
        private Integer toolbarColor;

        public Builder setToolbarColor(int color) {
            toolbarColor = color;
            return this;
        }

        public CustomTabColorSchemeParams build() {
            return new CustomTabColorSchemeParams(toolbarColor);
        }
    }
}

/*
 * Immutable set of six strings read from the language resources: the user-name label, the two
 * password labels for the login form, and three error-message labels numbered 4017 to 4019. The
 * no-argument constructor yields all empty strings, which the parser returns when it finds
 * nothing.
 */
package citrix.auth;

public final class LangResourceValues {
    private final String userNameLabel;
    private final String passwordLabel;
    private final String password2Label;
    private final String nacErrorMsgLabel4017;
    private final String nacErrorMsgLabel4018;
    private final String nacErrorMsgLabel4019;

    /**
     * Every argument must be non-null, because equals and hashCode dereference each field and
     * would throw NullPointerException.
     */
    public LangResourceValues(String userNameLabel, String passwordLabel, String password2Label,
            String nacErrorMsgLabel4017, String nacErrorMsgLabel4018, String nacErrorMsgLabel4019) {
        this.userNameLabel = userNameLabel;
        this.passwordLabel = passwordLabel;
        this.password2Label = password2Label;
        this.nacErrorMsgLabel4017 = nacErrorMsgLabel4017;
        this.nacErrorMsgLabel4018 = nacErrorMsgLabel4018;
        this.nacErrorMsgLabel4019 = nacErrorMsgLabel4019;
    }

    public LangResourceValues() {
        this("", "", "", "", "", "");
    }

    public final String getNacErrorMsgLabel4017() {
        return nacErrorMsgLabel4017;
    }

    public final String getNacErrorMsgLabel4018() {
        return nacErrorMsgLabel4018;
    }

    public final String getNacErrorMsgLabel4019() {
        return nacErrorMsgLabel4019;
    }

    public final String getPassword2Label() {
        return password2Label;
    }

    public final String getPasswordLabel() {
        return passwordLabel;
    }

    public final String getUserNameLabel() {
        return userNameLabel;
    }

    /**
     * Two instances are equal only when all six labels match by String.equals, compared in
     * declaration order; the first mismatch returns false.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LangResourceValues)) return false;
        LangResourceValues that = (LangResourceValues) other;

        if (!userNameLabel.equals(that.userNameLabel)) return false;
        if (!passwordLabel.equals(that.passwordLabel)) return false;
        if (!password2Label.equals(that.password2Label)) return false;
        if (!nacErrorMsgLabel4017.equals(that.nacErrorMsgLabel4017)) return false;
        if (!nacErrorMsgLabel4018.equals(that.nacErrorMsgLabel4018)) return false;
        if (!nacErrorMsgLabel4019.equals(that.nacErrorMsgLabel4019)) return false;
        return true;
    }

    /**
     * Folds the field hashes in a fixed order with multiplier 31, h = ((h1*31 + h2)*31 + h3)...
     * with int overflow wrapping silently. Equal instances therefore get equal hashes, and
     * swapping two different labels usually changes the result.
     */
    @Override
    public int hashCode() {
        int result = userNameLabel.hashCode();
        result = 31 * result + passwordLabel.hashCode();
        result = 31 * result + password2Label.hashCode();
        result = 31 * result + nacErrorMsgLabel4017.hashCode();
        result = 31 * result + nacErrorMsgLabel4018.hashCode();
        result = 31 * result + nacErrorMsgLabel4019.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Lists every label by field name, e.g. LangResourceValues(userNameLabel=User name,
        // passwordLabel=Password, ...).
        return "LangResourceValues(userNameLabel=" + userNameLabel + ", passwordLabel=" + passwordLabel
                + ", password2Label=" + password2Label + ", nacErrorMsgLabel4017=" + nacErrorMsgLabel4017
                + ", nacErrorMsgLabel4018=" + nacErrorMsgLabel4018 + ", nacErrorMsgLabel4019=" + nacErrorMsgLabel4019
                + ")";
    }
}

/*
 * Serializable value for a named alias with an optional description. The name is fixed at
 * construction; the description can be set later and stays null when it is not given.
 */
package app.cookie;

import java.io.Serializable;

public class Alias implements Serializable {
    private String name;
    private String description;

    public Alias(String name) {
        this.name = name;
    }

    public Alias(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }
}

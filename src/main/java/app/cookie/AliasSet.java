/*
 * Collects aliases into a hash set and looks one up by name, ignoring case, or copies them all
 * into an array.
 */
package app.cookie;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AliasSet {
    private Set aliases = new HashSet();

    public void addAliases(Set aliases) {
        this.aliases.addAll(aliases);
    }

    /**
     * Scans linearly and returns the first case-insensitive match, or null when none matches; the
     * set's iteration order decides which of several matching names wins.
     */
    public Alias findAlias(String aliasName) {
        Iterator iterator = this.aliases.iterator();
        while (iterator.hasNext()) {
            Alias alias = (Alias) iterator.next();
            if (aliasName.equalsIgnoreCase(alias.getName())) return alias;
        }

        return null;
    }

    public Alias[] toArray() {
        return (Alias[]) aliases.toArray(new Alias[0]);
    }
}

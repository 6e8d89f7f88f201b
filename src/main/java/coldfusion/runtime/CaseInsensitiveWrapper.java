/*
 * Makes the String elements of a case-insensitive set compare by their lower-cased form. wrap
 * turns a String into a wrapper before it is stored or looked up, and unwrap gives back the string
 * as it was written.
 */
package coldfusion.runtime;

import java.io.Serializable;
import java.util.Locale;

/**
 * Holds a String so that it equals and hashes like any other String that differs from it only in
 * case. Case-insensitive sets store their String elements wrapped; other values are stored as they
 * are.
 */
final class CaseInsensitiveWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String value;
    private final String folded;

    private CaseInsensitiveWrapper(String value) {
        this.value = value;
        // Locale.ROOT keeps the folding the same under any default locale.
        this.folded = value.toLowerCase(Locale.ROOT);
    }

    /**
     * A String is wrapped; any other value (null included) is returned unchanged.
     */
    static Object wrap(Object o) {
        if (o instanceof String s) {
            return new CaseInsensitiveWrapper(s);
        }
        return o;
    }

    static Object unwrap(Object o) {
        if (o instanceof CaseInsensitiveWrapper w) {
            return w.value;
        }
        return o;
    }

    @Override
    public boolean equals(Object o) {
        // A wrapper never equals a bare String, so every lookup has to wrap its argument too.
        return o instanceof CaseInsensitiveWrapper w && folded.equals(w.folded);
    }

    @Override
    public int hashCode() {
        return folded.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}

/*
 * Holds the constant keys of a member chain after its stem and produces them for code generation.
 * Keys can be appended as the chain grows. getStructureKeys returns an upper-cased copy unless the
 * reference is case-sensitive, and getAssignedParameterName recognises arguments.x as an
 * assignment to parameter X.
 */
package coldfusion.compiler;

/**
 * A struct member chain stem.key1.key2, where the keys are constant names. Assignments through
 * it (isLHS) create the missing intermediate structs.
 */
public final class ASTstructureReference extends VariableReference
{
    /**
     * Keys in source case, in chain order.
     */
    private String[] keys;

    /** Set while the reference is the target of an assignment. */
    boolean isLHS;

    private boolean caseSensitive;

    private boolean safePreHook;

    private boolean safePostHook;

    ASTstructureReference(String[] keys)
    {
        super(10003);
        this.keys = keys;
    }

    /**
     * The keys as the code sets and reads them: upper-cased, unless the reference is
     * case-sensitive (a key of a ${...} literal).
     */
    public String[] getStructureKeys()
    {
        if (caseSensitive)
            return keys;
        // A new array on each call, so callers can change it without touching keys; [a, Bc] gives
        // [A, BC].
        String[] upper = new String[keys.length];
        for (int i = 0; i < keys.length; i++)
            upper[i] = keys[i].toUpperCase();
        return upper;
    }

    /**
     * Appends a key, for a longer member chain (a.b.c).
     */
    void addKey(String key)
    {
        // Copies into an array one longer: [a, b] plus c becomes [a, b, c].
        String[] k = new String[keys.length + 1];
        System.arraycopy(keys, 0, k, 0, keys.length);
        k[keys.length] = key;
        keys = k;
    }

    public boolean isCaseSensitive()
    {
        return caseSensitive;
    }

    void setCaseSensitive(boolean caseSensitive)
    {
        this.caseSensitive = caseSensitive;
    }

    /**
     * True when the stem is followed by the safe navigation operator, so a missing stem gives
     * null instead of an error.
     */
    public boolean isSafePreHook()
    {
        return safePreHook;
    }

    void setSafePreHook(boolean safePreHook)
    {
        this.safePreHook = safePreHook;
    }

    /**
     * True when the member itself is read with the safe navigation operator (stem?.key).
     */
    public boolean isSafePostHook()
    {
        return safePostHook;
    }

    void setSafePostHook(boolean safePostHook)
    {
        this.safePostHook = safePostHook;
    }

    String getAssignedParameterName()
    {
        VariableReference stem = getStem();
        // Only a single key directly under the ARGUMENTS scope names a parameter: arguments.x
        // gives X, while arguments.x.y gives null.
        if (keys.length == 1 && stem instanceof ASTsimpleVariableReference
                && "ARGUMENTS".equals(((ASTsimpleVariableReference) stem).getCodegenVariableName()))
            return keys[0].toUpperCase();
        return null;
    }

    public String toString()
    {
        return "ASTstructureReference " + String.join(".", keys);
    }
}

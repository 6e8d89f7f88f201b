/*
 * Collector that gathers validation errors into one parse error, keeping a count of them and
 * taking its position from the first error collected.
 */
package coldfusion.compiler.validation;

import coldfusion.compiler.ParseException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * All the errors that a validation of a page found, thrown together once the whole page was
 * checked (when the translator aggregates errors).
 *
 * @message The page has {count} compilation errors.
 */
public class CFMLCompileError extends ParseException implements ValidationResultCollector
{
    public int count;

    private final List<CFMLValidationException> errors = new ArrayList<CFMLValidationException>();

    public CFMLCompileError()
    {
    }

    public void collectValidationResult(CFMLValidationException error)
    {
        errors.add(error);
        count = errors.size();
        // The position fields are written while errorToken is still null, so an error without a
        // token lets a later error set them.
        if (errorToken == null) {
            errorToken = error.errorToken;
            line = error.getBeginLine();
        }
    }

    public Collection getValidationResult()
    {
        return errors;
    }

    public void reset()
    {
        // The list and count are emptied, but the position taken from earlier errors is kept.
        errors.clear();
        count = 0;
    }
}

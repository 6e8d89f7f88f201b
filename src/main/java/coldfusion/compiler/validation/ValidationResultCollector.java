/*
 * The contract a validation uses to gather the errors found in one file, read them back and clear
 * them between files.
 */
package coldfusion.compiler.validation;

import java.util.Collection;

/**
 * Collects the problems that a validation of CFML code finds.
 */
public interface ValidationResultCollector
{
    void collectValidationResult(CFMLValidationException error);

    Collection getValidationResult();

    /**
     * Forgets what was collected, before the next file.
     */
    void reset();
}

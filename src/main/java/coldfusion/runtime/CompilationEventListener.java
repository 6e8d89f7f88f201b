/*
 * Receives a callback with the page file after each page translation.
 */
package coldfusion.runtime;

import java.io.File;

/**
 * Told each time a page has been translated.
 */
public interface CompilationEventListener
{
    void afterCompilation(File page) throws Exception;
}

/*
 * Carries no message or token; its type alone is the signal.
 */
package coldfusion.compiler;

/**
 * The component is written in script; it is parsed again as script.
 *
 * Raised by the parser when a component page starts like a script component, so the translator
 * restarts the parse in script mode.
 */
public class ChangeToComponentStateException extends ParseException
{
    public ChangeToComponentStateException()
    {
    }
}

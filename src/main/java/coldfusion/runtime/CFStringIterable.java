/*
 * Passes the string to CFObjectIterable as its value; all of the iteration is inherited.
 */
package coldfusion.runtime;

/**
 * A string literal being spread: its characters, one at a time.
 */
public class CFStringIterable extends CFObjectIterable
{
    public CFStringIterable(String value)
    {
        super(value);
    }
}

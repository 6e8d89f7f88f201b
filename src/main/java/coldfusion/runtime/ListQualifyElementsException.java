/*
 * Holds the rejected elements argument in a public field, the value the {elements} placeholder of
 * its message names.
 */
package coldfusion.runtime;

/**
 * The elements value {elements} is not valid. It must be char or all.
 */
public class ListQualifyElementsException extends ExpressionException
{
    public String elements;

    public ListQualifyElementsException(String elements) {
        this.elements = elements;
    }
}

/*
 * Records the position of the element that stopped a text or numeric sort.
 */
package coldfusion.runtime;

/**
 * The array element at position {index} is not a simple value. Only arrays of simple values can be sorted by text or numeric order.
 */
public class ArraySortSimpleValueException extends ExpressionException
{
    public int index;

    public ArraySortSimpleValueException(int index) {
        this.index = index;
    }
}

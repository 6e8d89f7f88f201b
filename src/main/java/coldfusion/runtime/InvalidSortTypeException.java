/*
 * Reports a sort type other than numeric, text or textnocase, and keeps the rejected value.
 */
package coldfusion.runtime;

/**
 * The sort type {sortType} is not valid. The sort type must be numeric, text or textnocase.
 */
public class InvalidSortTypeException extends ExpressionException
{
    public String sortType;

    public InvalidSortTypeException(String sortType) {
        this.sortType = sortType;
    }
}

/*
 * Reports a struct sort type other than text or numeric, and keeps the rejected value.
 */
package coldfusion.runtime;

/**
 * The sort type {sortType} is not valid. A struct is sorted by text or numeric.
 */
public class InvalidStructSortTypeException extends ExpressionException
{
    public String sortType;

    public InvalidStructSortTypeException(String sortType) {
        this.sortType = sortType;
    }
}

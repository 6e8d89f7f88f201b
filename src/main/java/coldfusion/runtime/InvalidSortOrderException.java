/*
 * Reports a sort order other than asc or desc, and keeps the rejected value.
 */
package coldfusion.runtime;

/**
 * The sort order {sortOrder} is not valid. The sort order must be asc or desc.
 */
public class InvalidSortOrderException extends ExpressionException
{
    public String sortOrder;

    public InvalidSortOrderException(String sortOrder) {
        this.sortOrder = sortOrder;
    }
}

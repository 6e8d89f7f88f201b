/*
 * Expression error raised for a 1-based child position outside a node list; its public fields
 * carry the position and the list size.
 */
package coldfusion.xml;

import coldfusion.runtime.ExpressionException;

/**
 * There is no XML child at position {index}. The node list has {size} elements; positions start at 1.
 */
public class XmlChildIndexException extends ExpressionException
{
    public int index;
    public int size;

    public XmlChildIndexException(int index, int size) {
        this.index = index;
        this.size = size;
    }
}

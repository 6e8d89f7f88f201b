/*
 * Wraps an object array as a map or set key whose equality and hash come from the array's
 * contents; the array is kept by reference, not copied.
 */
package coldfusion.sql.imq;

import java.util.Arrays;

public class RowObjectKey 
{
	private final Object[] arr;
	
	public RowObjectKey(Object[] arr) 
	{
        this.arr = arr;
	}

	@Override
    public boolean equals(Object obj) 
	{
        if (this == obj) 
        {
            return true;
        }
        if (!(obj instanceof RowObjectKey other)) 
        {
            return false;
        }
        return Arrays.equals(this.arr, other.arr);
	}
	
	@Override
	public int hashCode() 
	{
      return Arrays.hashCode(arr);
	}
}

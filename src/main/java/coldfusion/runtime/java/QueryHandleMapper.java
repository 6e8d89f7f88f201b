/*
 * Fills the inherited methodMapping table with CFML query function names as keys and, as values,
 * the member-method names they resolve to.
 */
package coldfusion.runtime.java;

public class QueryHandleMapper extends AbstractMethodHandleMapper {

	// cfml --> java name Mapper
	public void defineMethodMapping() {
		// Some keys begin with an underscore and are stored that way, so a lookup must use the
		// exact same spelling to find them.
		methodMapping.put("_QueryAddColumn","addColumn");
		methodMapping.put("_QueryAddRow","addRow");
		methodMapping.put("QueryConvertForGrid","convertForGrid");
		methodMapping.put("_QuerySetCell","setCell");
		methodMapping.put("QueryGetRow","getRow");
		methodMapping.put("QueryKeyExists","keyExists");
		methodMapping.put("ValueArray","valueArray");
		methodMapping.put("QueryEach","each");
		methodMapping.put("QueryFilter","filter");
		methodMapping.put("QueryMap","map");
		methodMapping.put("QueryReduce","reduce");
		methodMapping.put("QuerySort","sort");
		methodMapping.put("QueryRecordCount","recordCount");
		methodMapping.put("QueryRecordCount","len");
		methodMapping.put("QuerySlice","slice");
		methodMapping.put("Queryclear","clear");
		methodMapping.put("QueryAppend","append");
		methodMapping.put("QueryPrepend","prepend");
		methodMapping.put("QueryRowSwap","rowswap");
		methodMapping.put("QuerySome","some");
		methodMapping.put("QueryEvery","every");
		// The delete functions map to index-style names, deleteAt and deleteColumnAt, rather than
		// to names taken from the CFML suffix.
		methodMapping.put("QueryDeleteRow", "deleteAt");
        methodMapping.put("QueryDeleteColumn", "deleteColumnAt"); 
        methodMapping.put("QueryReverse", "reverse");
		methodMapping.put("QueryInsertAt","insertAt");
		methodMapping.put("QueryIsEmpty","isEmpty");
	}
}

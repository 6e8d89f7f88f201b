/*
 * Fills the inherited methodMapping with array function names as keys and short member names as
 * values, such as ArrayLen to len and _arrayAppend to append. Keys come in two spellings:
 * underscore-prefixed lower-camel names like _arrayClear, and Array-prefixed names like ArrayAvg.
 * Entries are added in one override, with no other logic.
 */
package coldfusion.runtime.java;

public class ArrayHandleMapper extends AbstractMethodHandleMapper {
	@Override
	public void defineMethodMapping() {
		methodMapping.put("_arrayAppend", "append");
		methodMapping.put("ArrayAvg", "avg");
		methodMapping.put("_arrayClear", "clear");
		methodMapping.put("_arrayDeleteAt", "deleteAt");
		methodMapping.put("_arrayInsertAt", "insertAt");
		methodMapping.put("ArrayContains", "contains");
		methodMapping.put("ArrayContainsNoCase", "containsNoCase");
		methodMapping.put("ArrayEach", "each");
		methodMapping.put("ArraySlice", "slice");
		methodMapping.put("ArrayIsEmpty", "isEmpty");
		methodMapping.put("ArrayLen", "len");
		methodMapping.put("ArrayMax", "max");
		methodMapping.put("ArrayMin", "min");
		methodMapping.put("_arrayDelete", "delete"); 
		methodMapping.put("ArrayFilter", "filter"); 
		methodMapping.put("ArrayFindAllNoCase", "findAllNoCase");
		methodMapping.put("_arrayPrepend", "prepend");
		methodMapping.put("_arrayResize", "resize");
		methodMapping.put("_arraySetVal", "set");
		methodMapping.put("_arraySort", "sort");
		methodMapping.put("ArrayFind", "find");
		methodMapping.put("ArrayFindAll", "findAll");
		methodMapping.put("ArraySum", "sum");
		methodMapping.put("_arraySwap", "swap");
		methodMapping.put("ArrayToList", "toList");
		methodMapping.put("ArrayFindNoCase", "findNoCase");
		methodMapping.put("ArrayIsDefined", "isDefined");
		methodMapping.put("ArrayMap", "map");
		methodMapping.put("ArrayReduce", "reduce");
		methodMapping.put("_arrayDeleteNoCase", "deleteNoCase");
		methodMapping.put("ArraySetMetaData", "setMetaData");
		methodMapping.put("ArrayGetMetaData", "getMetaData");
		methodMapping.put("ArrayFirst", "first");
		methodMapping.put("ArrayLast", "last");
		methodMapping.put("ArraySome", "some");
		methodMapping.put("ArrayEvery", "every");
		methodMapping.put("ArraySplice", "splice");
		methodMapping.put("ArrayReduceRight", "reduceRight");
		methodMapping.put("ArrayShift", "shift");
		methodMapping.put("ArrayUnshift", "unshift");
		methodMapping.put("ArrayPush", "push");
		methodMapping.put("ArrayPop", "pop");
		methodMapping.put("ArrayFindLast", "findLast");
		// A member name is not always the function name minus its Array prefix: ArrayGetAt maps to
		// at, and _arraySetVal maps to set.
		methodMapping.put("ArrayGetAt", "at");
	}
}

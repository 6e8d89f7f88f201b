/*
 * Fills the inherited methodMapping with struct function names as keys and method names as values.
 * Most values drop the Struct prefix and lower-case the next letter, so StructCount gives count.
 */
package coldfusion.runtime.java;

public class StructHandleMapper extends AbstractMethodHandleMapper {

    /**
     * Keys with a leading underscore, such as _structAppend and _StructClear, map to the bare
     * verb, and each key is used with exactly the casing written after its underscore.
     */
    @Override
    public void defineMethodMapping() {
        methodMapping.put("StructIsEmpty", "isEmpty");
        methodMapping.put("_structAppend","append");
        methodMapping.put("_StructClear", "clear");
        methodMapping.put("StructCopy", "copy");
        methodMapping.put("StructCount", "count");
        methodMapping.put("_StructDelete", "delete");
        methodMapping.put("StructFind", "find");
        methodMapping.put("StructFindValue", "findValue");
        methodMapping.put("_structUpdate", "update");
        methodMapping.put("StructSort", "sort");
        methodMapping.put("_structInsert", "insert");
        methodMapping.put("StructEach", "each");
        methodMapping.put("StructKeyArray", "keyArray");
        methodMapping.put("StructValueArray", "valueArray");
        // This value keeps an upper-case K, and StructGetEntries below maps to entries rather than
        // getEntries, so these two do not follow the prefix-dropping pattern.
        methodMapping.put("StructKeyExists", "KeyExists");
        methodMapping.put("StructKeyList", "keyList");
        methodMapping.put("StructMap", "map");
        methodMapping.put("StructReduce", "reduce");
        methodMapping.put("StructFindKey", "findKey");
        methodMapping.put("StructFilter", "filter");
        methodMapping.put("StructSetMetaData", "setMetaData");
        methodMapping.put("StructGetMetaData", "getMetaData");
        methodMapping.put("StructToSorted", "toSorted");
        methodMapping.put("StructIsOrdered", "isOrdered");
        methodMapping.put("StructSome", "some");
        methodMapping.put("StructEvery", "every");
        methodMapping.put("StructIsCaseSensitive","isCaseSensitive");
        methodMapping.put("StructGetEntries", "entries");
    }
}

/*
 * Fills the inherited methodMapping table with CFML set function names as keys and the
 * member-method names they resolve to as values. Several CFML names are paired with closely
 * related Java names, such as SetCount and SetDelete or SetContains and SetHas. Each pair keeps
 * separate keys and separate target names, so every CFML spelling has its own entry. Nothing is
 * computed here; the table is plain data for the base class to use.
 */
package coldfusion.runtime.java;

public class SetHandleMapper extends AbstractMethodHandleMapper {

	// cfml --> java name Mapper
	public void defineMethodMapping() {
		methodMapping.put("SetIsEmpty","isEmpty");

		methodMapping.put("SetAdd","add");
		methodMapping.put("SetRemove","remove");
		methodMapping.put("SetRemoveIf","removeIf");
		methodMapping.put("SetClear","clear");
		methodMapping.put("SetCopy","copy");

		methodMapping.put("SetCount","count");
		methodMapping.put("SetDelete","delete");

		// Both spellings are kept as separate keys so that either CFML form resolves, each to its
		// own Java name.
		methodMapping.put("SetContains","contains");
		methodMapping.put("SetHas","has");

		methodMapping.put("SetClone","clone");
		methodMapping.put("SetDuplicate","duplicate");

		methodMapping.put("SetEach","each");
		methodMapping.put("SetMap","map");
		methodMapping.put("SetReduce","reduce");
		methodMapping.put("SetFilter","filter");
		methodMapping.put("SetSome","some");
		methodMapping.put("SetEvery","every");

		// The set-algebra group maps to names that keep the CFML wording in camel case.
		methodMapping.put("SetUnion","union");
		methodMapping.put("SetIntersection","intersection");
		methodMapping.put("SetDifference","difference");
		methodMapping.put("SetSymmetricDifference","symmetricDifference");
		methodMapping.put("SetIsDisjointFrom","isDisjointFrom");
		methodMapping.put("SetIsSubsetOf","isSubsetOf");
		methodMapping.put("SetIsSupersetOf","isSupersetOf");

		methodMapping.put("SetContainsAll","containsAll");
		methodMapping.put("SetAddAll","addAll");
		methodMapping.put("SetRetainAll","retainAll");
		methodMapping.put("SetRemoveAll","removeAll");
		methodMapping.put("SetToArray","toArray");
		methodMapping.put("SetToList","toList");
		methodMapping.put("SetValuesIterator","valuesIterator");
		methodMapping.put("SetValues","values");
		methodMapping.put("SetKeys","keys");
        methodMapping.put("SetGetMetaData","getMetaData");
        methodMapping.put("SetSetMetaData","setMetaData");
	}
}

/*
 * Scans indexes begin to end - 1 with Utils.cfobjectEquals and returns the matches as a new List
 * of Integer. Chunks over disjoint ranges can run in parallel; their lists, joined in range order,
 * list the positions in ascending order.
 */
package coldfusion.runtime.async;

import coldfusion.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Searches one chunk of a list (from begin, inclusive, to end, exclusive) for a value, for the
 * parallel ArrayFindAll ("FINDALL") and ArrayFindAllNoCase ("FINDALLNOCASE"). The result is the
 * 1-based positions of the matches in the whole list.
 */
public class ListProcessingCallable implements Callable<Object> {

	private final List list;
	private final int begin;
	private final int end;
	private final Object value;
	private final boolean ignoreCase;

	public ListProcessingCallable(List list, int begin, int end, Object value, String operation) {
		// The operation name is matched ignoring case; any other name fails at construction,
		// before a task is ever run.
		if (!"FINDALL".equalsIgnoreCase(operation) && !"FINDALLNOCASE".equalsIgnoreCase(operation)) {
			throw new IllegalArgumentException("Unknown list operation: " + operation);
		}
		this.list = list;
		this.begin = begin;
		this.end = end;
		this.value = value;
		this.ignoreCase = "FINDALLNOCASE".equalsIgnoreCase(operation);
	}

	@Override
	public Object call() {
		List<Integer> positions = new ArrayList<>();
		for (int i = begin; i < end; i++) {
			if (Utils.cfobjectEquals(list.get(i), value, ignoreCase)) {
				// i + 1 turns the 0-based index into a 1-based position: a match at index 4 of
				// chunk [4, 8) is reported as 5.
				positions.add(i + 1);
			}
		}
		return positions;
	}
}

/*
 * call starts from the metric's neutral value, converts each item from begin to end - 1 with
 * Cast._double, folds it in, and returns a double. A conversion failure becomes
 * ValueNotNumericException with the item's 1-based position. Unlike ListProcessingCallable's
 * operation check, metric names must match exactly, in upper case.
 */
package coldfusion.runtime.async;

import coldfusion.runtime.Cast;
import coldfusion.runtime.ValueNotNumericException;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Computes a metric ("SUM", "MAX" or "MIN") of one chunk of a list of numbers (from begin,
 * inclusive, to end, exclusive) for the parallel ArraySum, ArrayMax and ArrayMin. An empty chunk
 * gives the metric's neutral value, so it does not change the combined result.
 */
public class NumericListMetricCallable implements Callable<Object> {

	private final List list;
	private final int begin;
	private final int end;
	private final String metric;
	private final boolean ignoreEmpty;

	public NumericListMetricCallable(List list, int begin, int end, String metric, boolean ignoreEmpty) {
		if (!"SUM".equals(metric) && !"MAX".equals(metric) && !"MIN".equals(metric)) {
			throw new IllegalArgumentException("Unknown metric: " + metric);
		}
		this.list = list;
		this.begin = begin;
		this.end = end;
		this.metric = metric;
		this.ignoreEmpty = ignoreEmpty;
	}

	@Override
	public Object call() {
		// The neutral starts are 0 for SUM, -Double.MAX_VALUE for MAX (Double.MIN_VALUE is the
		// smallest positive double, not the most negative) and Double.MAX_VALUE for MIN; a chunk
		// whose items are all skipped returns these.
		double result = "SUM".equals(metric) ? 0 : "MAX".equals(metric) ? -Double.MAX_VALUE : Double.MAX_VALUE;
		for (int i = begin; i < end; i++) {
			Object item = list.get(i);
			// With ignoreEmpty, null and the empty string are skipped, as in the serial ArraySum.
			if (ignoreEmpty && (item == null || "".equals(item))) {
				continue;
			}
			double d;
			try {
				d = Cast._double(item);
			} catch (Exception e) {
				// The position counts from the start of the whole list: a bad item at index 9
				// reports 10, whatever begin is. The cause is not kept.
				throw new ValueNotNumericException(i + 1);
			}
			switch (metric) {
				case "SUM":
					result += d;
					break;
				case "MAX":
					result = Math.max(result, d);
					break;
				default:
					result = Math.min(result, d);
			}
		}
		return result;
	}
}

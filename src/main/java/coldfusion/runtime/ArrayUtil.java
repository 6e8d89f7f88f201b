/*
 * Static helpers behind the array built-in functions: creating, copying, slicing, changing,
 * searching, sorting, reducing and totalling lists. Positions seen by script code are 1-based and
 * are turned into 0-based Java indices here. Many operations first check for a Java functional
 * interface (Predicate, Function, Consumer, BinaryOperator or Comparator) and run it directly.
 * Otherwise they call a script callback (UDFMethod or CFPageMethod) through CFPage._invokeUDF,
 * using the page of the current FusionContext. Overloads that take maxThreads build a pool through
 * ParallelCallUtil and submit per-element or per-chunk tasks. They read the futures in submission
 * order, or in completion order in the some/every/each variants, and shut the pool down in a
 * finally block.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.async.CallableCompletionService;
import coldfusion.runtime.async.CallableResult;
import coldfusion.runtime.async.ColdfusionFuture;
import coldfusion.runtime.async.ListProcessingCallable;
import coldfusion.runtime.async.NumericListMetricCallable;
import coldfusion.runtime.parallel.ParallelCallUtil;
import coldfusion.sql.QueryColumn;
import coldfusion.sql.QueryTable;
import coldfusion.sql.Table;
import coldfusion.util.DateUtils;
import coldfusion.util.Key;
import coldfusion.util.RB;
import coldfusion.util.RuntimeWrapper;
import coldfusion.util.SortedStructMap;
import coldfusion.util.Utils;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class ArrayUtil {
	/**
	 * Sentinel that findWithCallback returns when a callback's result cannot be used as a boolean.
	 * Its callers then fall back to a plain equality search that treats the callback object itself
	 * as the value. Integer.MIN_VALUE can never be a 1-based position or the not-found value 0, so
	 * it cannot be mistaken for a real search result.
	 */
	private static final int CALLBACK_NOT_APPLICABLE = Integer.MIN_VALUE;

	/**
	 * The synchronized flag picks the Array subclass and otherwise plain FastArray. Both are
	 * returned through the FastArray type, so callers can use either kind in the same way.
	 */
	public static FastArray createArray(int dimension, boolean isSynchronized) {
		FastArray array = null;
		if (isSynchronized) {
			array = new Array(dimension);
		} else {
			array = new FastArray(dimension);
		}

		return array;
	}

	/**
	 * Same choice as the overload above, but also records typeName on the new array so the element
	 * type of a typed array survives.
	 */
	public static FastArray createArray(int dimension, boolean isSynchronized, String typeName) {
		FastArray array = null;
		if (isSynchronized) {
			array = new Array(dimension, typeName);
		} else {
			array = new FastArray(dimension, typeName);
		}
		return array;
	}

	/**
	 * Builds a new container of the same kind (Array or FastArray) with the source's dimension,
	 * typeName and metadata. Nested lists are copied recursively, so every nested level becomes a
	 * new container. Leaf elements are added by reference and are not duplicated; that is what
	 * separates this from Duplicate.
	 */
	static FastArray copy(List lst) {
		FastArray result = null;

		if (lst instanceof Array) {
			result = new Array();
		} else {
			result = new FastArray();
		}
		// For a plain java.util.List, dimensionOf gives 1 and typeOf gives null, so the copy comes
		// out one-dimensional and untyped.
		result.dimension = dimensionOf(lst);
		result.typeName = typeOf(lst);
		int count = lst.size();

		for (int i = 0; i < count; i++) {
			// Only nested List elements are copied again. A Java array element passes isArray but
			// fails the second test, so it is appended as the same reference and not rebuilt.
			if (isArray(lst.get(i)) && lst.get(i).getClass().isArray() == false) {
				result.addElement(copy(Cast._Array(lst.get(i))));
			} else {
				result.addElement(lst.get(i));
			}

		}

		if (lst instanceof FastArray) {
			// The copy refers to the same metadata object as the source, so changes made to that
			// map later are seen through both arrays.
			result.metadata = ((FastArray) lst).metadata;
		}

		return result;
	}

	/**
	 * True for any List or Java array. A null value gives false, because the null check comes
	 * before getClass.
	 */
	static boolean isArray(Object value) {
        return value instanceof List || (value != null && value.getClass().isArray());
	}

	static FastArray Duplicate(FastArray src) throws IllegalAccessException {
		return Duplicate(src, null);
	}

	/**
	 * Deep duplicate through ObjectDuplicator. The src-to-dst pair is put into refCache before any
	 * element is duplicated, so ObjectDuplicator, working with the same cache, can map later
	 * references to src onto dst. The IdentityHashMap keys by reference, so two equal but distinct
	 * lists each get their own duplicate.
	 */
	static FastArray Duplicate(FastArray src, IdentityHashMap refCache) throws IllegalAccessException {
		FastArray dst = null;
		if (src instanceof Array) {
			dst = new Array(src.getDimension());
		} else {
			dst = new FastArray(src.dimension);
		}

		dst.typeName = src.typeName;

		if (refCache == null) {
			refCache = new IdentityHashMap();
		}
		refCache.put(src, dst);
		for (int i = 0; i < src.size(); i++) {
			Object obj = src.get(i);
			dst.addElement(ObjectDuplicator.duplicate(obj, refCache));
		}
		// Elements are duplicated, but metadata is shared by reference, in the same way as in
		// copy.
		dst.metadata = src.metadata;
		return dst;
	}

	/**
	 * Start is 1-based, and a negative start counts from the end. A negative count means
	 * everything up to the end. Example: with size 5, start 2 and count 3, start becomes 1 and end
	 * becomes 4, so subList(1,4) returns elements 2 to 4. With start -2 and count -1, start
	 * becomes 3 and end 5, giving elements 4 and 5.
	 */
	public static List ArraySlice(List v, int start, int count) {
		verifySingleDimension(v);
		// Start 0 is rejected outright, and a start equal to size is allowed, for example the last
		// element alone. Count 0 gives an empty result.
		if (start > v.size() || start == 0) {
			throw new InvalidArrayIndexException(start, v.size());
		}
        if (start < 0) {
            start = v.size() + start;
        } else {
            start--;
        }

		// This catches negative starts beyond the front. For example, -6 on size 5 becomes -1, and
		// that converted value is the one reported.
		if (start < 0) {
			throw new InvalidArrayIndexException(start, v.size());
		}
		int end = 0;
		// Example of the range check: start 4 with count 3 on size 5 gives end 6, which fails the
		// check below and is reported as 6.
		if (count >= 0) {
			end = start + count;
		} else {
			end = v.size();
		}
		if (end > v.size()) {
			throw new InvalidArrayIndexException(end, v.size());
		}

		List returnList = new Array(1);
        // A FastArray source gets a FastArray result that keeps its typeName. Any other list keeps
        // the one-dimensional Array created above.
        if (v instanceof FastArray) {
            returnList = new FastArray(1);
            String typeName = ((FastArray) v).typeName;
            ((FastArray) returnList).typeName = typeName;
        } else if (v instanceof Array) {
            String typeName = ((Array) v).typeName;
            ((Array) returnList).typeName = typeName;
        }
		// addAll copies the element references out of the subList view into the new list. Later
		// structural changes to v therefore do not reach the result, but the elements themselves
		// are shared.
		returnList.addAll(v.subList(start, end));
		return returnList;
	}

	public static List ArrayAppend(List v, Object obj) {
		return ArrayAppend(v, obj, false);
	}

	/**
	 * For a multi-dimensional Array target, obj must itself be an Array exactly one dimension
	 * lower; a 2D array accepts only 1D arrays. Otherwise the value goes through _arrayAssign
	 * before it is appended. The same list is returned, so calls can be chained.
	 */
	public static List ArrayAppend(List v, Object obj, boolean arrayConcat) {
		if (v instanceof Array && ((Array) v).getDimension() > 1) {
			if (obj instanceof Array == false) {
				throw new ArrayGenericMultiDimException();
			}
			if (((Array) obj).getDimension() + 1 != ((Array) v).getDimension()) {
				throw new ArrayGenericMultiDimException();
			}
		}
		// A query column stands for its cell at the parent query's current row. Rows are 1-based
		// here, so row 3 reads index 2, and a row of 0 or less reads the first cell.
		if (obj instanceof QueryColumn) {
			Table aTable = ((QueryColumn) obj).getParentTable();
			if (aTable != null && aTable instanceof QueryTable) {
				int row = ((QueryTable) aTable).getCurrentRow();
				obj = ((QueryColumn) obj).get((row > 0) ? (row - 1) : 0);
			}
		}
		try {
			Object ObjBeingAppended = CfJspPage._arrayAssign(obj);
			// With arrayConcat, a List is spread with addAll and a Java array is appended element
			// by element through reflection. Any other value is still appended as a single
			// element.
			if (arrayConcat) {
				if (ObjBeingAppended instanceof List) {
					v.addAll((List) ObjBeingAppended);
				} else if (ObjBeingAppended.getClass().isArray()) {
					int length = java.lang.reflect.Array.getLength(ObjBeingAppended);
					for (int i = 0; i < length; i++) {
						v.add(java.lang.reflect.Array.get(ObjBeingAppended, i));
					}
				} else {
					v.add(ObjBeingAppended);
				}
			} else {
				v.add(ObjBeingAppended);
			}
		} catch (UnsupportedOperationException e) {
			throw new UnsupportedFunctionException("ArrayAppend", v.getClass().getName());
		}

		return v;
	}

	/**
	 * Used as a guard by the aggregate, sort, slice and join helpers. Only lists whose dimensionOf
	 * is exactly 1 pass.
	 */
	public static void verifySingleDimension(List a) {
		if (dimensionOf(a) != 1) {
			throw new ArrayNotOneDimensionException();
		}
	}

	/**
	 * List overload: a non-FastArray list counts as one-dimensional. The Object overload further
	 * down reads a dimension only from Array and returns 0 for values that are not lists.
	 */
	public static int dimensionOf(List list) {
		if (list instanceof FastArray) {
			return ((FastArray) list).getDimension();
		}

		return 1;
	}

	public static String typeOf(List list) {
		if (list instanceof FastArray) {
			return ((FastArray) list).typeName;
		}

		return null;
	}

	/**
	 * A null metadata map is left alone. A null typeName is stored as the resource string for
	 * "Any", so the data-type entry is filled whenever a map is given.
	 */
	public static void populateDataTypeInfo(Map metadata, String typeName) {
		if (metadata != null) {
			if (typeName != null) {
				metadata.put(RB.getString(ArrayUtil.class, "Array.DataType"), typeName);
			} else {
				metadata.put(RB.getString(ArrayUtil.class, "Array.DataType"),
						RB.getString(ArrayUtil.class, "Array.DataType.Any"));
			}
		}
	}

	/**
	 * Sums through ArraySum, which throws ValueNotNumericException on the first element that is
	 * not numeric, then divides by the element count using BigDecimal. Example: [1,2,4] gives 7/3,
	 * about 2.333. An empty list returns 0 before any division.
	 */
	public static double ArrayAvg
			(
					List v
			) {
		int count = v.size();
		verifySingleDimension(v);
		if (v.size() == 0) {
			return 0;
		}
		double arraySum = ArraySum(v);
		BigDecimal arraySumObj = new BigDecimal(arraySum);
		return (CfJspPage._divideBD(arraySumObj, new BigDecimal(count))).doubleValue();
	}

	/**
	 * Same result as the sequential form, but the sum comes from the chunked parallel ArraySum
	 * with ignoreEmpty off.
	 */
	public static double ArrayAvg
			(
					List v, int maxThreads
			) {
		int count = v.size();
		verifySingleDimension(v);
		if (v.size() == 0) {
			return 0;
		}
		double arraySum = ArraySum(v, false, maxThreads);
		BigDecimal arraySumObj = new BigDecimal(arraySum);
		return (CfJspPage._divideBD(arraySumObj, new BigDecimal(count))).doubleValue();
	}

	/**
	 * Empties the caller's list in place and returns that same instance, not a new one.
	 */
	public static List ArrayClear
			(
					List v
			) {
		v.clear();
		return v;
	}

	/**
	 * Pos is 1-based: pos 3 removes index 2. The int argument selects List.remove(int), so the
	 * removal is by position and not by an equal value.
	 */
	public static List ArrayDeleteAt(List v, int pos) {
		if (pos <= 0 || pos > v.size()) {
			throw new InvalidArrayIndexException(pos, v.size());
		}
		v.remove((pos - 1));
		return v;
	}

    /**
     * A FastArray does the work itself. Any other list is driven through StructBean, which invokes
     * a member named push on the list object. Any failure there is reported as
     * MemberFunctionInvocationException for push.
     */
    public static Object ArrayPush(List v, Object val) {
        if (v instanceof FastArray) {
            return ((FastArray) v).push(val);
        } else {
            Object[] args = new Object[1];
            args[0] = val;
            try {
                return new StructBean(v).invoke("push", args);
            } catch (Throwable throwable) {
                throw new CfJspPage.MemberFunctionInvocationException(throwable, "push");
            }
        }
    }

    /**
     * Same dispatch as ArrayPush, with an empty argument array for the pop member.
     */
    public static Object ArrayPop(List v) {
        if (v instanceof FastArray) {
            return ((FastArray) v).pop();
        } else {
            Object[] args = new Object[0];
            try {
                return new StructBean(v).invoke("pop", args);
            } catch (Throwable throwable) {
                throw new CfJspPage.MemberFunctionInvocationException(throwable, "pop");
            }
        }
    }

    /**
     * Same dispatch as ArrayPush, with an empty argument array for the shift member.
     */
    public static Object ArrayShift(List v) {
        if (v instanceof FastArray) {
            return ((FastArray) v).shift();
        } else {
            Object[] args = new Object[0];
            try {
                return new StructBean(v).invoke("shift", args);
            } catch (Throwable throwable) {
                throw new CfJspPage.MemberFunctionInvocationException(throwable, "shift");
            }
        }
    }

    /**
     * The index, removal count and replacements are passed through unchanged, in that order, to
     * FastArray.splice or to the reflective splice member. The result is cast back to List.
     */
    public static List ArraySplice(List v, int index, int elementCountForRemoval, List replacements) {
        if (v instanceof FastArray) {
            return ((FastArray) v).splice(index, elementCountForRemoval, replacements);
        } else {
            try {
                Object[] args = new Object[3];
                args[0] = index;
                args[1] = elementCountForRemoval;
                args[2] = replacements;
                return (List) new StructBean(v).invoke("splice", args);
            } catch (Throwable throwable) {
                throw new CfJspPage.MemberFunctionInvocationException(throwable, "splice");
            }
        }
    }

    /**
     * Same dispatch as ArrayPush, with the value as the only argument to unshift.
     */
    public static Object ArrayUnshift(List v, Object val) {
        if (v instanceof FastArray) {
            return ((FastArray) v).unshift(val);
        } else {
            try {
                return new StructBean(v).invoke("unshift", new Object[]{val});
            } catch (Throwable throwable) {
                throw new CfJspPage.MemberFunctionInvocationException(throwable, "unshift");
            }
        }
    }

	/**
	 * Pos is 1-based. A pos past the end pads with nulls so that the value lands exactly at pos,
	 * and pos equal to size+1 appends. A multi-dimensional list only accepts an Array one
	 * dimension lower, as in ArrayAppend.
	 */
	public static List ArrayInsertAt
			(
					List v, int pos, Object val
			) {
		int listSize = v.size();
		if (pos <= 0) {
			throw new InvalidArrayIndexException(pos, listSize);
		}

		int listDimension = dimensionOf(v);

		if (listDimension > 1) {
			if (val instanceof Array == false) {
				throw new ArrayGenericMultiDimException();
			}
			Array valArray = (Array) val;
			if (valArray.getDimension() + 1 != listDimension) {
				throw new ArrayGenericMultiDimException();
			}
		}

		try {
			// Padding trace for size 2 and pos 5: listSize 2 and then 3 are below 4, so two nulls
			// are added, giving size 4. The insert at index 4 then places the value at position 5.
			while (listSize++ < (pos - 1)) {
				v.add(null);
			}
			v.add(pos - 1, CfJspPage._arrayAssign(val));
		} catch (UnsupportedOperationException e) {
			throw new UnsupportedFunctionException("ArrayInsertAt", v.getClass().getName());
		}

		return v;
	}

	/**
	 * Pos 0 or below throws, while any pos past the end simply answers false. Inside the range, a
	 * null element, such as padding left by ArrayInsertAt, ArraySet or ArrayResize, counts as
	 * undefined.
	 */
	public static boolean ArrayIsDefined(List v, int pos) {
		if (pos <= 0) {
			throw new InvalidArrayIndexException(pos, v.size());
		}

		if (pos > v.size()) {
			return false;
		}

		Object o = v.get(pos - 1);
		return (null != o) ? true : false;
	}

	/**
	 * A null list gives false, not true, because the null check comes first and short-circuits
	 * before size is read.
	 */
	public static boolean ArrayIsEmpty(List v) {
		return (null != v) && (v.size() == 0) ? true : false;
	}

	public static int ArrayLen
			(
					List array
			) {
		return array.size();
	}

	/**
	 * The first element seeds max, so a list with only negative values is handled correctly. An
	 * empty list returns 0. An element that fails Cast._double is reported by its 1-based
	 * position.
	 */
	public static double ArrayMax
			(
					List v
			) {
		verifySingleDimension(v);
		double max = 0;
		int vsize = v.size();
		for (int i = 0; i < vsize; i++) {
			try {
				if (i == 0) {
					max = Cast._double(v.get(i));
				} else {
					double comp = Cast._double(v.get(i));
					if (comp > max) {
						max = comp;
					}
				}
			} catch (Exception e) {
				throw new ValueNotNumericException(i + 1);
			}
		}
		return max;
	}

	/**
	 * Starts from -Double.MAX_VALUE, the most negative finite double, because Double.MIN_VALUE is
	 * positive and would hide negative maxima. Each chunk's result is folded in with Math.max. Any
	 * exception from creating the pool or from a chunk's future, ExecutionException included,
	 * leaves wrapped in RuntimeWrapper.
	 */
	public static double ArrayMax
			(
					List v, int maxThreads
			) {
		double result = -Double.MAX_VALUE;
		verifySingleDimension(v);
		// an empty list gives 0, as in the sequential form
		if (v.size() == 0) {
			return 0;
		}
		ExecutorService executor = null;
		try {
			executor = ParallelCallUtil.createThreadPool(maxThreads);
			List<Future> futures = new ArrayList<>(maxThreads);
			// The chunk size is size divided by maxThreads; splitAndSubmitTasks explains how the
			// chunks are cut.
			splitAndSubmitTasks(v, executor, futures, 0, v.size() / maxThreads, "MAX", false);

			for (int index = 0; index < futures.size(); index++) {
				Future resFut = futures.get(index);
				Object res = resFut.get();
				result = Math.max(Cast._double(res), result);
			}
		} catch (Exception e) {
			throw new RuntimeWrapper(e);
		} finally {
			if (executor != null) {
				executor.shutdown();
			}
		}
		return result;
	}

	/**
	 * The first element seeds min, and an empty list returns 0. An element that is not numeric is
	 * reported by its 1-based position.
	 */
	public static double ArrayMin
			(
					List v
			) {
		verifySingleDimension(v);
		double min = 0;
		int vsize = v.size();
		for (int i = 0; i < vsize; i++) {
			try {
				if (i == 0) {
					min = Cast._double(v.get(i));
				} else {
					double comp = Cast._double(v.get(i));
					if (comp < min) {
						min = comp;
					}
				}
			} catch (Exception e) {
				throw new ValueNotNumericException(i + 1);
			}
		}
		return min;
	}

	/**
	 * Starts from Double.MAX_VALUE so that any chunk minimum replaces it. Pool and chunk failures
	 * are wrapped in RuntimeWrapper, as in the parallel ArrayMax.
	 */
	public static double ArrayMin
			(
					List v, int maxThreads
			) {
		double result = Double.MAX_VALUE;
		verifySingleDimension(v);
		// an empty list gives 0, as in the sequential form
		if (v.size() == 0) {
			return 0;
		}
		ExecutorService executor = null;
		try {
			executor = ParallelCallUtil.createThreadPool(maxThreads);
			List<Future> futures = new ArrayList<>(maxThreads);
			splitAndSubmitTasks(v, executor, futures, 0, v.size() / maxThreads, "MIN", false);

			for (int index = 0; index < futures.size(); index++) {
				Future resFut = futures.get(index);
				Object res = resFut.get();
				result = Math.min(Cast._double(res), result);
			}
		} catch (Exception e) {
			throw new RuntimeWrapper(e);
		} finally {
			if (executor != null) {
				executor.shutdown();
			}
		}
		return result;
	}

	/**
	 * Inserting at index 0 moves every existing element one position later. The dimension check
	 * and the unsupported-operation handling match ArrayAppend.
	 */
	public static List ArrayPrepend
			(
					List v, Object val
			) {
		if (v instanceof Array && ((Array) v).getDimension() > 1) {
			if (val instanceof Array == false) {
				throw new ArrayGenericMultiDimException();
			}
			if (((Array) val).getDimension() + 1 != ((Array) v).getDimension()) {
				throw new ArrayGenericMultiDimException();
			}
		}

		try {
			v.add(0, CfJspPage._arrayAssign(val));
		} catch (UnsupportedOperationException e) {
			throw new UnsupportedFunctionException("ArrayPrepend", v.getClass().getName());
		}

		return v;
	}

    /**
     * Only grows the list. A target size at or below the current size returns the list unchanged,
     * and a size of 0 or below throws. Example: a 2D Array of size 1 resized to 3 gets two empty
     * 1D Arrays appended.
     */
    public static List ArrayResize(List v, int size) {
        if (size <= 0) {
            throw new ArrayResizeException();
        }

        if (v.size() >= size) {
            return v;
        }

        Object filler;
        // Argument lists and one-dimensional lists are padded with null. Deeper lists are padded
        // with a new empty array one dimension lower, of the same Array or FastArray kind.
        if (v instanceof ArgumentList) {
            filler = null;
        } else if (dimensionOf(v) == 1) {
            filler = null;
        } else {
            // The cast holds because dimensionOf(List) only reports a dimension above 1 for a
            // FastArray.
            int newdim = ((FastArray) v).getDimension() - 1;
            if (v instanceof Array) {
                filler = new Array(newdim);
            } else {
                filler = new FastArray(newdim);
            }
        }

        try {
            for (int i = v.size(); i < size; i++) {
                v.add(CfJspPage._arrayAssign(filler));
            }
        } catch (UnsupportedOperationException e) {
            throw new UnsupportedFunctionException("ArrayResize", v.getClass().getName());
        }

        return v;
    }

	public static List ArraySet
			(
					List v, int s, int e, Object val
			) {

		// Positions are 1-based and e is inclusive. s < 1 or s > e is rejected before anything
		// changes.
		if (s > e || s < 1) {
			throw new ArraySetRangeException(s, e);
		}

		// Multi-dimensional targets take only an Array value exactly one dimension lower.
		int dimension = dimensionOf(v);
		if (dimension > 1) {
			if (val instanceof Array == false) {
				throw new ArrayGenericMultiDimException();
			}
			if (((Array) val).getDimension() + 1 != dimension) {
				throw new ArrayGenericMultiDimException();
			}
		}

		try {

			// Padding trace for size 2, s=5 and e=6: nulls are added at indices 2 and 3, then the
			// loop below adds at indices 4 and 5. Positions 5 and 6 receive the value, and
			// positions already inside the list are overwritten with set.
			if (v.size() < s) {
				// The padding stops at s-1 so that index s-1 is filled by the assignment loop
				// itself and not left null.
				for (int i = v.size(); i < s - 1; i++) {
					v.add(null);
				}
			}
			boolean isValArray = (val instanceof Array);
			for (int i = s - 1; i < e; i++) {

				// for array assignement for multidimensional arrays, we should
				// copy the array
				// instead of referring to same reference  
				Object obj = isValArray ? copy((Array) val) : val;

				if (i < v.size()) {
					v.set(i, obj);
				} else {
					v.add(obj);
				}
			}
		} catch (UnsupportedOperationException exp) {
			throw new UnsupportedFunctionException("ArraySet", v.getClass().getName());
		}

		return v;
	}

	/**
	 * Delegates with locale-sensitive collation turned off.
	 */
	public static List ArraySort
			(
					List v,
					String sort_type,
					String sort_order

			) {
		return ArraySort(v, sort_type, sort_order, false);
	}

	/**
	 * Sorts in place. "text" or an empty type compares case-sensitively, "textnocase" uses the
	 * case-insensitive comparator, and "numeric" needs each element to be numeric or a numeric
	 * date. Each element is validated before sorting, and the first bad one is reported by its
	 * 1-based position. The order is only checked after sorting, so the list is already reordered
	 * when an invalid order value is rejected.
	 */
	public static List ArraySort
			(
					List v,
					String sort_type,
					String sort_order,
					boolean localeSensitive

			) {
		verifySingleDimension(v);
		if (sort_type.equalsIgnoreCase("text")
				|| sort_type.length() == 0) {
			int vsize = v.size();
			for (int i = 0; i < vsize; i++) {
				if (CFPage.IsSimpleValue(v.get(i)) == false) {
					throw new ArraySortSimpleValueException(i + 1);
				}
			}

			// The locale-sensitive path uses the default-locale Collator with canonical
			// decomposition, at IDENTICAL strength for "text".
			if (localeSensitive) {
				Collator collator = Collator.getInstance();
				collator.setStrength(Collator.IDENTICAL);
				collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
				Collections.sort(v, collator);
			} else {
				Collections.sort(v, new MyStringCompare());
			}
		} else if (sort_type.equalsIgnoreCase("numeric")) {
			int vsize = v.size();
			for (int i = 0; i < vsize; i++) {
				if ((CFPage.IsNumeric(v.get(i)) == false) && (CFPage.IsNumericDate(v.get(i)) == false)) {
					throw new ValueNotNumericException((i + 1));
				}
			}
			Collections.sort(v, new NumberCompare());
		} else if (sort_type.equalsIgnoreCase("textnocase")) {
			int vsize = v.size();
			for (int i = 0; i < vsize; i++) {
				if (CFPage.IsSimpleValue(v.get(i)) == false) {
					throw new ArraySortSimpleValueException(i + 1);
				}
			}
			// The locale-sensitive "textnocase" path uses a default-locale Collator at TERTIARY
			// strength with canonical decomposition.
			if (localeSensitive) {
				Collator collator = Collator.getInstance();
				collator.setStrength(Collator.TERTIARY);
				collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
				Collections.sort(v, collator);
			} else {
				Collections.sort(v, new MyStringCompare(false));
			}
		} else {
			throw new InvalidSortTypeException(sort_type);
		}
		if (sort_order.length() == 0) {
			sort_order = "asc";
		}
		if (sort_order.equalsIgnoreCase("desc") == false && sort_order.equalsIgnoreCase("asc") == false) {
			throw new InvalidSortOrderException(sort_order);
		}

		// Descending order reverses the stable ascending sort. Equal elements therefore end up in
		// the reverse of their original relative order.
		if (sort_order.equalsIgnoreCase("desc")) {
			Collections.reverse(v);
		}

		return v;
	}

	/**
	 * Maps the name of a built-in callback to a comparator: compare and comparenocase go through
	 * StringFunc.compare, and datecompare through DateUtils.compareDate. Any other built-in name
	 * leaves the list as it was, without an error.
	 */
	private static void useBuiltInComparator(List array, Object callback) {
		String comparator = ((CFPageMethod) callback).getName().toLowerCase();

		if (comparator.equals("comparenocase")) {
			Collections.sort(array, new Comparator<String>() {
				@Override
				public int compare(String string1, String string2) {
					return StringFunc.compare(string1, string2, true);
				}
			});
		} else if (comparator.equals("compare")) {
			Collections.sort(array, new Comparator<String>() {
				@Override
				public int compare(String string1, String string2) {
					return StringFunc.compare(string1, string2, false);
				}
			});
		} else if (comparator.equals("datecompare")) {
			Collections.sort(array, new Comparator<Date>() {
				@Override
				public int compare(Date date1, Date date2) {
					// A null date on either side is reported as an invalid DateCompare argument
					// and not ordered.
					if (date1 == null || date2 == null) {
						throw new CFPage.InvalidDateException("DateCompare");
					}
					return DateUtils.compareDate(date1, date2);
				}
			});
		}
	}

	/**
	 * Sorts in place with a UDF comparator, a built-in comparator or a Java Comparator. Any other
	 * callback type leaves the list unchanged. The only value returned is true.
	 */
	public static boolean ArraySort(List list, Object callback) {
		verifySingleDimension(list);
		if (callback instanceof UDFMethod) {
			Collections.sort(list, new FunctionBasedComparator((UDFMethod) callback));
		} else if (callback instanceof CFPageMethod) {
			useBuiltInComparator(list, callback);
		} else if (callback instanceof Comparator) {
			list.sort((Comparator) callback);
		}
		return true;
	}

    /**
     * A Java Consumer runs through List.forEach. A UDF receives (element, 1-based index, list),
     * while a built-in receives only the element. The args array is reused across iterations, and
     * list.size() is read again on each pass, so a callback that changes the list's length changes
     * how many elements are visited.
     */
    public static void ArrayEach(List list, Object callback) {
        if (callback instanceof Consumer) {
            list.forEach((Consumer) callback);
            return;
        }
        boolean isUDF = callback instanceof UDFMethod;
        FusionContext fusionContext = FusionContext.getCurrent();
        CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
        String callbackName = Utils.getCallbackName(callback, isUDF);
        Object[] args = isUDF ? new Object[]{null, null, list} : new Object[]{null};

		for (int i = 0; i < list.size(); i++) {
			try {
				args[0] = list.get(i);
                if (isUDF) {
                    args[1] = i + 1;
                }
				CFPage._invokeUDF(callback, callbackName, cfpage, args);
			} catch (Throwable throwable) {
				throw new RuntimeWrapper(throwable);
			}
		}
	}

	/**
	 * find returns a 1-based position or 0, so any non-zero result means a match was found.
	 */
	public static boolean ArrayContains(List list, Object obj) {
		return find(list, obj) != 0;
	}

	public static boolean ArrayContainsNoCase(List list, Object obj) {
		return findNoCase(list, obj) != 0;
	}

	public static int findLast(List list, Object obj) {
		return findLast(list, obj, false);
	}

	/**
	 * Searches forward over the whole list, from index 0 up to but not including size.
	 */
	public static int find(List list, Object findClosure) {
		return find(list, findClosure, 0, list.size());
	}

	/**
	 * Walks backward from the last index down to index 0, so the result is the 1-based position of
	 * the last match. Example: searching "a" in [a,b,a] matches at index 2 first and returns 3. On
	 * an empty list start and end are both -1, so the loop does not run and 0 is returned.
	 */
	private static int findLast(List list, Object obj, boolean ignoreCase) {
		if (obj instanceof Predicate) {
			return find(list, obj, list.size() - 1, -1);
		}

		// If the callback's result cannot be used as a boolean, the search falls back to comparing
		// elements with the callback object itself as the value.
		if (Utils.isCFMethod(obj)) {
			int result = findWithCallback(list, obj, list.size() - 1, -1);
			if (result != CALLBACK_NOT_APPLICABLE) {
				return result;
			}
		}
		return find(list, obj, ignoreCase, list.size() - 1, -1);
	}

    /**
     * A Predicate ignores the no-case flag and is tested as is. The final fallback compares values
     * with ignoreCase set.
     */
    public static int findNoCase(List list, Object obj) {
        if (obj instanceof Predicate) {
            return find(list, obj, 0, list.size());
        }

        if (Utils.isCFMethod(obj)) {
            int result = findWithCallback(list, obj, 0, list.size());
            if (result != CALLBACK_NOT_APPLICABLE) {
                return result;
            }
        }
        return find(list, obj, true, 0, list.size());
    }

    /**
     * Start is inclusive and end is exclusive. start <= end walks forward, otherwise it walks
     * backward. Returns the 1-based position of the first match in walking order, or 0.
     */
    public static int find(List list, Object callback, int start, int end) {
        if (callback instanceof Predicate) {
			Predicate predicate = (Predicate) callback;
			int step = (start <= end) ? 1 : -1;
			for (int i = start; i != end; i += step) {
				Object item = list.get(i);
                if (predicate.test(item)) {
                    return i + 1;
                }
            }
            return 0;
        }

        // CF callbacks are tried first. The CALLBACK_NOT_APPLICABLE sentinel sends control on to
        // the case-sensitive value comparison.
        if (Utils.isCFMethod(callback)) {
            int result = findWithCallback(list, callback, start, end);
            if (result != CALLBACK_NOT_APPLICABLE) {
                return result;
            }
        }
        return find(list, callback, false, start, end);
    }

    /**
     * Calls the callback once per index in walking order. A UDF gets (item, index, list) and a
     * built-in gets (item). The first truthy result returns its 1-based position. A null result is
     * an error for a UDF and returns the sentinel for a built-in. A result that cannot become a
     * boolean returns the sentinel for either kind, and the caller then switches to value
     * comparison.
     */
    private static int findWithCallback(List list, Object callback, int start, int end) {
        boolean isUDF = callback instanceof UDFMethod;
        FusionContext fusionContext = FusionContext.getCurrent();
        CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
        String callbackName = Utils.getCallbackName(callback, isUDF);
        int step = (start <= end) ? 1 : -1;

		for (int i = start; i != end; i += step) {
			try {
				Object[] args = getArgsForArrayOperations(list, isUDF, i);
				Object retVal = CFPage._invokeUDF(callback, callbackName, cfpage, args);

				if (retVal == null) {
                    if (isUDF) {
                        throw new InvalidReturnTypeForArrayFindException();
                    }
                    return CALLBACK_NOT_APPLICABLE;
                }
                if (Cast._boolean(retVal)) {
                    return i + 1;
				}
			} catch (Cast.BooleanConversionException | Cast.BooleanStringConversionException ex) {
				return CALLBACK_NOT_APPLICABLE;
			} catch (Throwable throwable) {
				// Runtime errors of the NeoException family pass through unchanged. Anything else
				// is wrapped.
				if (throwable instanceof NeoException) {
					throw (NeoException) throwable;
				}
				throw new RuntimeWrapper(throwable);
			}
		}
		return 0;
	}

    /**
     * A Predicate uses anyMatch, which stops at the first match. Script callbacks stop at the
     * first truthy result, and a null or non-boolean result raises
     * InvalidReturnTypeForArraySomeException. An empty list returns false.
     */
    public static boolean some(List list, Object callback) {
        if (callback instanceof Predicate) {
            return list.stream().anyMatch((Predicate) callback);
        }

        boolean isUDF = callback instanceof UDFMethod;
        FusionContext fusionContext = FusionContext.getCurrent();
        CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
        String callbackName = Utils.getCallbackName(callback, isUDF);
        Object[] args = isUDF ? new Object[]{null, null, list} : new Object[]{null};

		for (int i = 0; i < list.size(); i++) {
			try {
				args[0] = list.get(i);
				if (isUDF) {
                    args[1] = i + 1;
                }
				Object retVal = CFPage._invokeUDF(callback, callbackName, cfpage, args);
				if (retVal == null) {
					throw new InvalidReturnTypeForArraySomeException();
				}
				if (Cast._boolean(retVal)) {
                    return true;
				}
			} catch (Cast.BooleanConversionException ex) {
				throw new InvalidReturnTypeForArraySomeException();
			} catch (Cast.BooleanStringConversionException ex) {
				throw new InvalidReturnTypeForArraySomeException();
			} catch (Throwable throwable) {
				if (throwable instanceof NeoException) {
					throw (NeoException) throwable;
				}
				throw new RuntimeWrapper(throwable);
			}
		}
		return false;
	}

    /**
     * The mirror of some: the walk stops at the first falsy result, and an empty list returns
     * true. Null or non-boolean results raise InvalidReturnTypeForArrayEveryException.
     */
    public static boolean every(List list, Object callback) {
        if (callback instanceof Predicate) {
            return list.stream().allMatch((Predicate) callback);
        }

        boolean isUDF = callback instanceof UDFMethod;
        FusionContext fusionContext = FusionContext.getCurrent();
        CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
        String callbackName = Utils.getCallbackName(callback, isUDF);
        Object[] args = isUDF ? new Object[]{null, null, list} : new Object[]{null};

		for (int i = 0; i < list.size(); i++) {
			try {
				args[0] = list.get(i);
				if (isUDF) {
                    args[1] = i + 1;
                }
				Object retVal = CFPage._invokeUDF(callback, callbackName, cfpage, args);
				if (retVal == null) {
					throw new InvalidReturnTypeForArrayEveryException();
				}
				if (!Cast._boolean(retVal)) {
                    return false;
                }
			} catch (Cast.BooleanConversionException ex) {
				throw new InvalidReturnTypeForArrayEveryException();
			} catch (Cast.BooleanStringConversionException ex) {
				throw new InvalidReturnTypeForArrayEveryException();
			} catch (Throwable throwable) {
				if (throwable instanceof NeoException) {
					throw (NeoException) throwable;
				}
				throw new RuntimeWrapper(throwable);
			}
		}
		return true;
	}

	/**
	 * Null elements are skipped, so a null element never matches. With ignoreCase, only the
	 * non-null items reached before a match are type-checked. For example, searching "x" in ["x",
	 * aStruct] returns 1 without ever looking at the struct.
	 */
	private static int find(List list, Object obj, boolean ignoreCase, int start, int end) {
		int step = (start <= end) ? 1 : -1;

		for (int i = start; i != end; i += step) {
			Object item = list.get(i);
            if (item != null) {
                if (ignoreCase && !(item instanceof String) && !(item instanceof Number) && !(item instanceof CFBoolean) && !(item instanceof Boolean)) {
                    throw new InvalidArgumentforArrayFindNoCase("Valid datatypes in array are String|Boolean|Number. ");
                }
                if (Utils.cfobjectEquals(item, obj, ignoreCase)) {
                    return i + 1;
                }
            }
		}
		return 0;
	}

    /**
     * A Predicate is handled directly. A CF callback is tried first, and if findAllWithCallback
     * throws InvalidReturnTypeForArrayFindException, the search falls back to value equality with
     * the callback as the value.
     */
    public static List findAll(List list, Object obj) {
        if (obj instanceof Predicate) {
            return findAllWithCallback(list, obj);
        }

        if (Utils.isCFMethod(obj)) {
            try {
                return findAllWithCallback(list, obj);
            } catch (InvalidReturnTypeForArrayFindException ignored) {
            }
        }
        return findAll(list, obj, false);
    }

    /**
     * Always a value comparison with ignoreCase set; callbacks get no special handling here.
     */
    public static List findAllNoCase(List list, Object obj) {
        return findAll(list, obj, true);
    }

	static List findAllNoCase
			(
					List list, Object obj, int maxThreads
			) {
		List arrayOfIndices = findAll(list, obj, maxThreads, "FINDALLNOCASE");
		return arrayOfIndices;
	}

	/**
	 * Returns an Array of Integer positions, 1-based and ascending. Unlike find, null elements are
	 * still passed to cfobjectEquals, and no element types are checked.
	 */
	private static List findAll(List list, Object obj, boolean ignoreCase) {
		List arrayOfIndices = new Array(1);
		for (int i = 0; i < list.size(); i++) {
			Object item = list.get(i);
			if (Utils.cfobjectEquals(item, obj, ignoreCase)) {
				arrayOfIndices.add(Integer.valueOf(i+1));
			}
		}
		return arrayOfIndices;
	}

	/**
	 * Same dispatch as the sequential findAll, but the value search runs in chunks on a pool.
	 */
	static List findAll(List list, Object obj, int maxThreads) {
		if (obj instanceof Predicate) {
			return findAllWithCallback(list, obj, maxThreads);
		}

		if (Utils.isCFMethod(obj)) {
			try {
				return findAllWithCallback(list, obj, maxThreads);
			} catch (InvalidReturnTypeForArrayFindException ignored) {
			}
		}
		return findAll(list, obj, maxThreads, "FINDALL");
	}

	/**
	 * Cuts the list into chunks the same way splitAndSubmitTasks does, with one
	 * ListProcessingCallable for each chunk. The do-while submits at least one task, so an empty
	 * list gives one chunk [0,0). The chunk results are appended in the order they were submitted,
	 * which is list order, and a null chunk result is skipped.
	 */
	private static List findAll(List list, Object obj, int maxThreads, String operation) {
		List arrayOfIndices = new Array(1);
		ExecutorService executor = null;

		try {
			executor = ParallelCallUtil.createThreadPool(maxThreads);
			List<Future> futures = new ArrayList<>(maxThreads);
			int subListBeginIndex = 0;
			int sublistSize = list.size() / maxThreads;
			int subListEndIndex;

				do {
				if (sublistSize == 0) {
					subListEndIndex = list.size();
				} else {
					subListEndIndex = ((subListBeginIndex + sublistSize) <= list.size())
							? subListBeginIndex + sublistSize : list.size();
					}

				ListProcessingCallable callable = new ListProcessingCallable(list, subListBeginIndex, subListEndIndex,
							obj, operation);

				futures.add(ParallelCallUtil.submitMetricCalculatorTask(callable, executor));

					subListBeginIndex += sublistSize;
				} while (subListEndIndex < list.size());

			for (int index = 0; index < futures.size(); index++) {
				Future resFut = futures.get(index);
				Object res = resFut.get();
				if (res != null) {
					arrayOfIndices.addAll((List) res);
				}
			}
		} catch (Exception e) {
			throw new RuntimeWrapper(e);
		} finally {
			if (executor != null) {
				executor.shutdown();
			}
		}
		return arrayOfIndices;
	}

	/**
	 * The sequential callback search: a Predicate tests each element, and a CF method receives the
	 * same arguments ArrayFilter builds. A UDF with exactly two parameters gets null in the third
	 * slot instead of the list. Each truthy result adds its 1-based position. Any other callback
	 * type is rejected with IllegalArgumentException.
	 */
	private static List findAllWithCallback(List list, Object callback) {
		List arrayOfIndices = new Array(1);
		if (callback instanceof Predicate) {
			Predicate predicate = (Predicate) callback;
			for (int i = 0; i < list.size(); i++) {
				Object item = list.get(i);
				if (predicate.test(item)) {
					arrayOfIndices.add(Integer.valueOf(i + 1));
				}
			}
			return arrayOfIndices;
		}

		if (Utils.isCFMethod(callback)) {
            boolean isUDF = callback instanceof UDFMethod;
            FusionContext fusionContext = FusionContext.getCurrent();
            CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
            String callbackName = Utils.getCallbackName(callback, isUDF);
            Object[] args = isUDF ? new Object[]{null, null, list} : new Object[]{null};
            boolean trimThirdArgFor2ParamUdf = isUDF && ((UDFMethod) callback).paramNames.length == 2;

            for (int i = 0; i < list.size(); i++) {
                try {
                    args[0] = list.get(i);
                    if (isUDF) {
                        args[1] = i + 1;
					}
                    if (trimThirdArgFor2ParamUdf) {
                        args[2] = null;
                    }
                    Object retVal = CFPage._invokeUDF(callback, callbackName, cfpage, args);
                    if (retVal == null) {
                        throw new InvalidReturnTypeForArrayFindException();
                    }
                    if (Cast._boolean(retVal)) {
                        arrayOfIndices.add(Integer.valueOf(i + 1));
                    }
                } catch (Cast.BooleanConversionException ex) {
                    throw new InvalidReturnTypeForArrayFindException();
                } catch (Cast.BooleanStringConversionException ex) {
                    throw new InvalidReturnTypeForArrayFindException();
                } catch (Throwable throwable) {
                    throw new RuntimeWrapper(throwable);
                }
            }
            return arrayOfIndices;
        }
        throw new IllegalArgumentException("Unsupported callback type: " + callback.getClass().getName());
    }

    /**
     * Predicates and built-ins get one task per element, not per chunk, each returning an [index,
     * matched] pair. The futures are read in submission order, so positions come out ascending. A
     * UDF is handed to findAll(list, UDFMethod, maxThreads). Any other type raises
     * IllegalArgumentException, which the outer catch wraps in RuntimeWrapper.
     */
    private static List findAllWithCallback(List list, Object callback, int maxThreads) {
        List arrayOfIndices = new Array(1);
        ExecutorService executor = null;
        try {
            if (callback instanceof Predicate) {
                Predicate predicate = (Predicate) callback;
                executor = ParallelCallUtil.createThreadPool(maxThreads);
                List<Future<Object[]>> futures = new ArrayList<>(list.size());

                for (int i = 0; i < list.size(); i++) {
                    final int idx = i;
                    futures.add(executor.submit(() -> {
                        try {
                            boolean matches1 = predicate.test(list.get(idx));
                            return new Object[]{idx, matches1};
                        } catch (Throwable t) {
                            if (t instanceof NeoException) throw (NeoException) t;
                            throw new RuntimeWrapper(t);
                        }
                    }));
                }

                for (int i = 0; i < futures.size(); i++) {
                    // Future.get blocks until that element's task finishes. A failure inside a
                    // task reaches this point as ExecutionException and is wrapped by the outer
                    // catch.
                    Object[] pair = futures.get(i).get();
                    int idx = (Integer) pair[0];
                    boolean matches = (Boolean) pair[1];
                    if (matches) {
                        arrayOfIndices.add(Integer.valueOf(idx + 1));
                    }
                }
                return arrayOfIndices;
            }

            if (callback instanceof UDFMethod) {
                return findAll(list, (UDFMethod) callback, maxThreads);
            }

            if (!(callback instanceof CFPageMethod)) {
                throw new IllegalArgumentException("Unsupported callback type: " + callback.getClass().getName());
            }

            FusionContext fc = FusionContext.getCurrent();
            CFPage cfpage = (CFPage) fc.pageContext.getPage();
            String callbackName = Utils.getCallbackName(callback, false);

            executor = ParallelCallUtil.createThreadPool(maxThreads);
            List<Future<Object[]>> futures = new ArrayList<>(list.size());

            for (int i = 0; i < list.size(); i++) {
                final int idx = i;
                futures.add(executor.submit(() -> {
                    try {
                        Object retVal = ((CFPageMethod) callback)
                                .invoke(callback, callbackName, cfpage, new Object[]{list.get(idx)});
                        if (retVal == null) {
                            throw new InvalidReturnTypeForArrayFindException();
                        }
                        return new Object[]{idx, Cast._boolean(retVal)};
                    } catch (Cast.BooleanConversionException | Cast.BooleanStringConversionException ex) {
                        throw ex;
                    } catch (Throwable t) {
                        if (t instanceof NeoException) throw (NeoException) t;
                        throw new RuntimeWrapper(t);
                    }
                }));
            }

            for (int i = 0; i < futures.size(); i++) {
                try {
                    Object[] pair = futures.get(i).get();
                    int idx = (Integer) pair[0];
                    boolean matches = (Boolean) pair[1];
                    if (matches) {
                        arrayOfIndices.add(Integer.valueOf(idx + 1));
                    }
                } catch (Cast.BooleanConversionException | Cast.BooleanStringConversionException ex) {
                    throw new InvalidReturnTypeForArrayFindException();
                }
            }
            return arrayOfIndices;
        } catch (Exception e) {
            throw new RuntimeWrapper(e);
        } finally {
            if (executor != null) {
                executor.shutdown();
            }
        }
    }

    /**
     * The closure receives only the element, unlike findAllWithCallback, which also passes the
     * index and the list. Each truthy result adds its 1-based position.
     */
    public static List findAll(List list, UDFMethod findClosure) {
		List arrayOfIndices = new Array(1);
		FusionContext fusionContext = FusionContext.getCurrent();
		CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
		for (int i = 0; i < list.size(); i++) {
			Object item = list.get(i);
			try {
				Object retVal = CFPage._invokeUDF(findClosure, findClosure.getName(),
						cfpage, new Object[] { item });
				if (retVal == null) {
					throw new InvalidReturnTypeForArrayFindException();
				}
				if (Cast._boolean(retVal)) {
					arrayOfIndices.add(Integer.valueOf(i + 1));
				}
			} catch (Cast.BooleanConversionException ex) {
				throw new InvalidReturnTypeForArrayFindException();
			} catch (Cast.BooleanStringConversionException ex) {
				throw new InvalidReturnTypeForArrayFindException();
			} catch (Throwable throwable) {
				throw new RuntimeWrapper(throwable);
			}
		}
		return arrayOfIndices;
	}

	/**
	 * The position comes from the future's index, so each future is taken as the result for the
	 * element at that same index. The output buffered by each task is passed to printOutput as its
	 * result is read. A failure is wrapped by its cause when it has one.
	 */
	public static List findAll(List list, UDFMethod findClosure, int maxThreads) {
		List arrayOfIndices = new Array(1);
		ExecutorService executor = null;
		try {
			executor = ParallelCallUtil.createThreadPool(maxThreads);
			List<coldfusion.runtime.async.Future> futures = ParallelCallUtil.submitParallelTaskForList(list,
					findClosure, true, executor);

			for (int index = 0; index < futures.size(); index++) {
				try {
					coldfusion.runtime.async.Future resFut = futures.get(index);
					Object res = resFut.get();
					if (res == null) {
						throw new InvalidReturnTypeForArrayFindException();
					}
					ParallelCallUtil.printOutput(resFut.getUdfMethodRef().getOutput(), findClosure.getOutput());
					if (Cast._boolean(res)) {
						arrayOfIndices.add(Integer.valueOf(index + 1));
					}
				} catch (Cast.BooleanConversionException | Cast.BooleanStringConversionException ex) {
					throw new InvalidReturnTypeForArrayFindException();
				}
			}
		} catch (Exception e) {
			throw new RuntimeWrapper(e.getCause() != null ? e.getCause() : e);
		} finally {
			if (executor != null) {
				executor.shutdown();
			}
		}
		return arrayOfIndices;
	}

	
	/**
	 * Builds a new Array holding the accepted elements in their original order, and leaves the
	 * source unchanged. A UDF gets (element, index, list), or null as the third argument when it
	 * declares exactly two parameters, and a built-in gets (element). A null or non-boolean result
	 * raises InvalidReturnTypeForArrayFilterException.
	 */
	public static List ArrayFilter(List list, Object callback) {
		List resultList = new Array(1);
		if (callback instanceof Predicate) {
			Predicate predicate = (Predicate) callback;
			for(int i=0; i<list.size(); i++) {
				Object v = list.get(i);
				if(predicate.test(v)) {
					resultList.add(v);
				}
			}
			return resultList;
		}

		boolean isUDF = callback instanceof UDFMethod;
		FusionContext fusionContext = FusionContext.getCurrent();
		CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
		String callbackName = Utils.getCallbackName(callback, isUDF);
		Object[] args = isUDF ? new Object[]{null, null, list} : new Object[]{null};
		boolean trimThirdArgFor2ParamUdf = isUDF && ((UDFMethod) callback).paramNames.length == 2;

		for (int i = 0; i < list.size(); i++) {
			try {
				args[0] = list.get(i);
				if (isUDF) {
					args[1] = i + 1;
				}
				if (trimThirdArgFor2ParamUdf) {
					args[2] = null;
				}
				Object retVal = CFPage._invokeUDF(callback, callbackName, cfpage, args);
				if (retVal == null) {
					throw new InvalidReturnTypeForArrayFilterException();
				}
				if (Cast._boolean(retVal)) {
					resultList.add(args[0]);
				}
			} catch (Cast.BooleanConversionException ex) {
				throw new InvalidReturnTypeForArrayFilterException();
			} catch (Cast.BooleanStringConversionException ex) {
				throw new InvalidReturnTypeForArrayFilterException();
			} catch (Throwable throwable) {
				throw new RuntimeWrapper(throwable);
			}
		}
		return resultList;
	}

    /**
     * Predicates and built-ins run one task per element, and each Boolean future is read in list
     * order. This keeps the accepted elements in their original order even though tasks finish in
     * any order. A UDF goes through submitParallelTaskForList, and the list is passed as a third
     * argument only when the UDF declares three parameters.
     */
    public static List ArrayFilter(List list, Object callback, int maxThreads) {
        List resultList = new Array(1);
        ExecutorService executor = null;
        try {
            if (callback instanceof Predicate) {
                Predicate predicate = (Predicate) callback;
                executor = ParallelCallUtil.createThreadPool(maxThreads);
                List<Future<Boolean>> futures = new ArrayList<>(list.size());
                for (int i = 0; i < list.size(); i++) {
                    final int idx = i;
                    futures.add(executor.submit(() -> {
                        try {
                            return predicate.test(list.get(idx));
                        } catch (Throwable t) {
                            if (t instanceof NeoException) throw (NeoException) t;
                            throw new RuntimeWrapper(t);
                        }
                    }));
                }
                for (int i = 0; i < futures.size(); i++) {
                    try {
                        // Boolean.TRUE.equals treats a null task result as a rejection and not as
                        // an error.
                        if (Boolean.TRUE.equals(futures.get(i).get())) {
                            resultList.add(list.get(i));
                        }
                    } catch (ExecutionException ex) {
                        Throwable cause = ex.getCause();
                        if (cause instanceof NeoException) throw (NeoException) cause;
                        throw new RuntimeWrapper(cause != null ? cause : ex);
                    }
                }
                return resultList;
            }

            if (callback instanceof CFPageMethod) {
                FusionContext fc = FusionContext.getCurrent();
                CFPage cfpage = (CFPage) fc.pageContext.getPage();
                String callbackName = Utils.getCallbackName(callback, false);
                executor = ParallelCallUtil.createThreadPool(maxThreads);
                List<Future<Boolean>> futures = new ArrayList<>(list.size());
                for (int i = 0; i < list.size(); i++) {
                    final int idx = i;
                    futures.add(executor.submit(() -> {
                        try {
                            Object retVal = ((CFPageMethod) callback)
                                    .invoke(callback, callbackName, cfpage, new Object[]{list.get(idx)});
                            if (retVal == null) {
                                throw new InvalidReturnTypeForArrayFilterException();
                            }
                            return Cast._boolean(retVal);
                        } catch (Cast.BooleanConversionException | Cast.BooleanStringConversionException ex) {
                            throw ex;
                        } catch (Throwable t) {
                            if (t instanceof NeoException) throw (NeoException) t;
                            throw new RuntimeWrapper(t);
                        }
                    }));
                }
                for (int i = 0; i < futures.size(); i++) {
                    try {
                        if (Boolean.TRUE.equals(futures.get(i).get())) {
                            resultList.add(list.get(i));
                        }
                    } catch (Cast.BooleanConversionException | Cast.BooleanStringConversionException ex) {
                        throw new InvalidReturnTypeForArrayFilterException();
                    }
                }
                return resultList;
            }

            if (!(callback instanceof UDFMethod)) {
                throw new IllegalArgumentException("Unsupported callback type: " + callback.getClass().getName());
            }
            executor = ParallelCallUtil.createThreadPool(maxThreads);
            UDFMethod udfMethod = (UDFMethod) callback;
            List<coldfusion.runtime.async.Future> futures = ParallelCallUtil
                    .submitParallelTaskForList(list, udfMethod, udfMethod.paramNames.length == 3, executor);

			// Results are read in future order, and each future's index is used as the element's
			// index when copying the accepted element.
			for (int index = 0; index < futures.size(); index++) {
				coldfusion.runtime.async.Future resFut = futures.get(index);
				Object res = resFut.get();
				if (res == null) {
					throw new InvalidReturnTypeForArrayFilterException();
				}

				try {
                    if (Cast._boolean(res)) {
                        resultList.add(list.get(index));
                    }
				} catch (Cast.BooleanConversionException | Cast.BooleanStringConversionException ex) {
					throw new InvalidReturnTypeForArrayFilterException();
				}
				ParallelCallUtil.printOutput(resFut.getUdfMethodRef().getOutput(), udfMethod.getOutput());
			}
		} catch (Exception e) {
			throw new RuntimeWrapper(e);
		} finally {
			if (executor != null) {
				executor.shutdown();
			}
		}
		return resultList;
	}

	/**
	 * Removes only the first match. find also accepts a Predicate or callback, so a callback
	 * deletes the first element it accepts. No match raises ArrayDeleteException carrying the
	 * searched object.
	 */
	public static List ArrayDelete(List list, Object obj) {
		int index = find(list, obj);
		if (index != 0) {
			return ArrayDeleteAt(list, index);
		}
		throw new ArrayDeleteException(obj);
	}

	public static List ArrayDeleteNoCase(List list, Object obj) {
		int index = findNoCase(list, obj);
		if (index != 0) {
			return ArrayDeleteAt(list, index);
		}
		throw new ArrayDeleteException(obj);
	}

	/*
	 * Applies a built-in string member function (trim, ltrim, rtrim) to every element.
	 */
	private static Object CFPageMap(List list, CFPageMethod callback) {
		// Each element is cast to String, so every element must be a String. The result is a new
		// list from Collectors.toList, and the source is left untouched.
		Object result = null;
		String mapMethod = callback.getName().toLowerCase();
		switch (mapMethod) {
		case "trim":
			result = (list.stream().map(e -> CFPage.Trim((String) e)).collect(Collectors.toList()));
			break;
		case "ltrim":
			result = (list.stream().map(e -> StringFunc.LTrim((String) e)).collect(Collectors.toList()));
			break;
		case "rtrim":
			result = (list.stream().map(e -> StringFunc.RTrim((String) e)).collect(Collectors.toList()));
			break;
		default:
			throw new UnsupportedFunctionException(mapMethod, "Array");
		}
		return result;
	}

    /**
     * A Java Function goes through Stream.toList, which gives an unmodifiable list, unlike the
     * Array built for script callbacks. Values that are neither a Function nor a CF callback are
     * refused with UnsupportedFunctionException. Each element's callback result is added in list
     * order.
     */
    public static List ArrayMap(List list, Object callback) {
        if (callback instanceof Function) {
            return (List) list.stream().map((Function) callback).toList();
        }
		if (!(callback instanceof CFPageMethod) && !(callback instanceof UDFMethod)) {
			throw new UnsupportedFunctionException(callback.toString(), "Array");
		}

		List resultList = new Array(1, list.size());
		boolean isUDF = callback instanceof UDFMethod;
		FusionContext fusionContext = FusionContext.getCurrent();
		CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
        for (int i = 0; i < list.size(); i++) {
            // A fresh argument array is built for every element, so clearing slot 2 for a
            // two-parameter UDF does not leak into other calls.
            Object[] args = getArgsForArrayOperations(list, isUDF, i);
            try {
                if (isUDF && ((UDFMethod) callback).paramNames.length == 2) {
                    args[2] = null;
                }
                Object retVal = CFPage._invokeUDF(callback, Utils.getCallbackName(callback, isUDF),
                        cfpage, args);
                resultList.add(retVal);
            } catch (Throwable throwable) {
                throw new RuntimeWrapper(throwable);
            }
        }
        return resultList;
    }

    public static List ArrayMap(List list, Object callback, int maxThreads) {
        // Implements Parallel Array map logic
        List resultList = new Array(1, list.size());
        // Built-ins are limited to trim, ltrim and rtrim, and they run sequentially through
        // streams, not on the pool.
        if (callback instanceof CFPageMethod) {
            return (ArrayList) CFPageMap(list, (CFPageMethod) callback);
        } else if (callback instanceof UDFMethod) {
            UDFMethod mapFunc = (UDFMethod) callback;
            boolean passArray = mapFunc.paramNames.length == 3;
            Object[] args = mapFunc.paramNames.length == 3 ? new Object[3] : new Object[2];
            ExecutorService executor = null;
            try {
                executor = ParallelCallUtil.createThreadPool(maxThreads);
                List<coldfusion.runtime.async.Future> futures = ParallelCallUtil.submitParallelTaskForList(list,
                        mapFunc, mapFunc.paramNames.length == 3, executor);

                // Results are added in future order, so the output lines up index for index with
                // the input list.
                for (int index = 0; index < futures.size(); index++) {
                    coldfusion.runtime.async.Future resFut = futures.get(index);
                    Object res = resFut.get();
                    ParallelCallUtil.printOutput(resFut.getUdfMethodRef().getOutput(), mapFunc.getOutput());
                    resultList.add(res);
                }
            } catch (Exception e) {
                throw new RuntimeWrapper(e);
            } finally {
                if (executor != null) {
                    executor.shutdown();
                }
            }
        } else {
            // a Java Function, or a value that is no function and is refused the same way
            return ArrayMap(list, callback);
        }
        return resultList;
    }

	/**
	 * Folds from initialValue. An empty list returns initialValue without calling the callback.
	 * Example: [1,2,3] with initial 0 and a summing callback gives 1, then 3, then 6. In reverse
	 * order the indices are visited 2, 1, 0, and the positions passed are 3, 2, 1.
	 */
	public static Object ArrayReduce(List list, Object callback, Object initialValue, boolean reverseOrder) {
		if (callback instanceof BinaryOperator) {
			if (reverseOrder) {
				// a reversed copy: the caller's list stays as it is
				list = new ArrayList(list);
				Collections.reverse(list);
			}
			return list.stream().reduce(initialValue, (BinaryOperator) callback);
		}
		boolean isUDF = callback instanceof UDFMethod;
		FusionContext fusionContext = FusionContext.getCurrent();
		CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
		String callbackName = Utils.getCallbackName(callback, isUDF);
		// A UDF always gets at least two arguments, (accumulator, item). Three or more parameters
		// add the 1-based position, four or more add the list, and any further slots stay null. A
		// built-in gets (accumulator, item).
		int argCount = isUDF ? Math.max(((UDFMethod) callback).paramNames.length, 2) : 2;
		Object[] args = new Object[argCount];
		if (argCount >= 4) {
			args[3] = list;
		}
		Object result = initialValue;
		int begin = reverseOrder ? list.size() - 1 : 0;
		int end = reverseOrder ? -1 : list.size();
		int increment = reverseOrder ? -1 : 1;
		for (int i = begin; i != end; i += increment) {
			try {
				args[0] = result;
				args[1] = list.get(i);
				if (argCount >= 3) {
					args[2] = i + 1;
				}
				result = CFPage._invokeUDF(callback, callbackName, cfpage, args);
			} catch (Throwable throwable) {
				throw new RuntimeWrapper(throwable);
			}
		}
		return result;
	}


	/**
	 * An empty list sums to 0, and multi-dimensional lists are rejected before any element is
	 * read.
	 */
	public static double ArraySum(List v, boolean ignoreEmpty) {
		// sum of elements of an array
		double sum = 0;
		verifySingleDimension(v);
		int vsize = v.size();
		for (int i = 0; i < vsize; i++) {
			try {
                // With ignoreEmpty, null elements and empty strings are skipped.
                // Without it, every element goes through Cast._double, and a failure reports the
                // 1-based position.
                if (!ignoreEmpty || v.get(i) != null && !"".equals(v.get(i))) {
                    sum += Cast._double(v.get(i));
                }
			} catch (Exception e) {
				throw new ValueNotNumericException(i + 1);
			}
		}
		return sum;
	}

	public static double ArraySum(List v) {
		return ArraySum(v, false);
	}

	/**
	 * Both positions are converted to 0-based and checked before anything changes, and an error
	 * reports the 1-based value. Swapping a position with itself leaves the list as it was.
	 */
	public static List ArraySwap(List array, int position1, int position2) {
		position1--;
		position2--;
		if (position1 < 0 || position1 >= array.size()) {
			throw new ArraySwapRangeException(position1 + 1, array.size());
		}
		if (position2 < 0 || position2 >= array.size()) {
			throw new ArraySwapRangeException(position2 + 1, array.size());
		}
		Object temp = array.get(position1);
		try {
			array.set(position1, array.get(position2));
			array.set(position2, temp);
		} catch (UnsupportedOperationException e) {
			throw new UnsupportedFunctionException("ArraySwap", array.getClass().getName());
		}
		return array;
	}

	/**
	 * Joins the elements' string forms with the delimiter between them and none at the end.
	 * Example: [1,2,3] with "," gives "1,2,3", and an empty list gives an empty string.
	 */
	public static String ArrayToList(
			final List a,
			final String delimiter) {
		verifySingleDimension(a);
		StringBuilder str = new StringBuilder();
		int asize = a.size();
		if (asize > 0) {
			str.append(Cast._String(a.get(0)));
		}

		for (int i = 1; i < asize; i++) {
			str.append(delimiter);
			str.append(Cast._String(a.get(i)));
		}
		return str.toString();
	}

	/**
	 * Unlike the List overload, nothing checks the dimension. Elements are joined in the
	 * collection's own iteration order.
	 */
	public static String ArrayToList(final Collection col, final String delimiter) {
		StringBuilder str = new StringBuilder();
		Iterator iterator = col.iterator();
		if (iterator.hasNext())
			str.append(Cast._String(iterator.next()));

		while (iterator.hasNext()) {
			str.append(delimiter);
			str.append(Cast._String(iterator.next()));
		}

		return str.toString();
	}

	/**
	 * Both parameters are typed Object, so these calls bind to dimensionOf(Object), not to the
	 * List overload. Only Array targets above one dimension are checked, and the element must be
	 * exactly one dimension lower. Example: a 2D target given a scalar finds 0 against an expected
	 * 1 and raises the scalar exception. A 2D target given a 3D array raises the dimension
	 * exception.
	 */
	public static void checkArrayAssignmentDimensionality(Object target, Object element) {
		if (target instanceof Array) {
			int targetDimension = dimensionOf(target);
			if (targetDimension > 1) {
				int elementDimension = dimensionOf(element);
				if (elementDimension != targetDimension - 1) {
					if (elementDimension == 3) {
						throw new ArrayAssignmentDimensionException(element, elementDimension);
					} else {
						throw new ArrayAssignmentInvalidScalarException(element);
					}
				}
			}
		}
	}

	/**
	 * An Array reports its own dimension, any other List, FastArray included, counts as 1, and
	 * anything else, null included, counts as 0.
	 */
	public static int dimensionOf(Object x) {
		if (x instanceof Array) {
			return ((Array) x).getDimension();
		} else if (x instanceof List) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * An empty list is reported as index 1 against size 0.
	 */
	public static Object ArrayFirst(List list) {
		if (list.size() > 0) {
			return list.get(0);
		}
		throw new InvalidArrayIndexException(1, 0);

	}

	/**
	 * An empty list is reported as index 0 against size 0.
	 */
	public static Object ArrayLast(List list) {
		if (list.size() > 0) {
			return list.get(list.size() - 1);
		}
		throw new InvalidArrayIndexException(0, 0);
	}

	/**
	 * A negative pos counts from the end. With size 4, pos -1 gives index 3 (the last element) and
	 * pos -4 gives index 0. Pos -5 and pos 0 both give -1 and throw. The exception reports pos as
	 * the caller passed it.
	 */
	public static Object ArrayGetAt(List list, int pos) {
        int size = list.size();
        int index = (pos < 0) ? size + pos : pos - 1;
        if (index >= 0 && index < size) {
            return list.get(index);
        }
        throw new InvalidArrayIndexException(pos, size);
    }

	/**
	 * Two Keys that are equal compare as 0 at once. Otherwise Keys are compared by their key
	 * strings and other values by Cast._String. The no-argument constructor makes the comparison
	 * case-sensitive.
	 */
	static class MyStringCompare implements Comparator {
		boolean CaseSensitive = false;

		public MyStringCompare() {
			CaseSensitive = true;
		}

		public MyStringCompare(boolean b) {
			CaseSensitive = b;
		}

		public int compare(Object a, Object b) {
			String sa;
			String sb;

			if (a instanceof Key && b instanceof Key) {
				if (((Key) a).equals((Key) b)) {
					return 0;
				}

				sa = ((Key) a).getKeyString();
				sb = ((Key) b).getKeyString();
			} else {
				sa = Cast._String(a);
				sb = Cast._String(b);
			}

			if (!CaseSensitive) {
				return sa.compareToIgnoreCase(sb);
			}

			return sa.compareTo(sb);
		}
	}

	/**
	 * Same conversions as MyStringCompare, with the operands swapped to give descending order.
	 */
	static class MyReverseStringCompare implements Comparator {
		boolean CaseSensitive = false;

		public MyReverseStringCompare() {
			CaseSensitive = true;
		}

		public MyReverseStringCompare(boolean b) {
			CaseSensitive = b;
		}

		public int compare(Object a, Object b) {
			String sa;
			String sb;

			if (a instanceof Key && b instanceof Key) {
				if (((Key) a).equals((Key) b)) {
					return 0;
				}

				sa = ((Key) a).getKeyString();
				sb = ((Key) b).getKeyString();
			} else {
				sa = Cast._String(a);
				sb = Cast._String(b);
			}

			if (!CaseSensitive) {
				return sb.compareToIgnoreCase(sa);
			}

			return sb.compareTo(sa);
		}
	}

	/**
	 * Keys are parsed with Double.parseDouble, and a key that is not numeric raises
	 * KeyNotNumericException. Other values go through Cast._double. With explicit < and > tests, a
	 * NaN compares equal to everything.
	 */
	static class NumberCompare implements Comparator {
		public int compare(Object a, Object b) {
			try {
				double da, db;
				if (a instanceof Key && b instanceof Key) {
					if (((Key) a).equals((Key) b)) {
						return 0;
					} // else numeric value compare

					String aKeyStr = ((Key) a).getKeyString();
					String bKeyStr = ((Key) b).getKeyString();

					try {
						da = Double.parseDouble(aKeyStr);
					} catch (NumberFormatException nfe) {
						throw new KeyNotNumericException(aKeyStr);
					}

					try {
						db = Double.parseDouble(bKeyStr);
					} catch (NumberFormatException nfe) {
						throw new KeyNotNumericException(bKeyStr);
					}
				} else {
					da = Cast._double(a);
					db = Cast._double(b);
				}

				if (da < db) {
					return -1;
				}

				if (da > db) {
					return 1;
				}

				return 0;
			} catch (NumberFormatException nfe) {
				return 0;
			}
		}

		/**
		 * Every NumberCompare instance counts as equal to every other one, because the class holds
		 * no state.
		 */
		public boolean equals(Object c) {
			return c instanceof NumberCompare;
		}

	}

	/**
	 * Same conversions as NumberCompare, with the signs flipped to give descending numeric order.
	 */
	static class ReverseNumberCompare implements Comparator {
		public int compare(Object a, Object b) {
			try {
				double da, db;
				if (a instanceof Key && b instanceof Key) {
					if (((Key) a).equals((Key) b)) {
						return 0;
					} // else numeric value compare

					String aKeyStr = ((Key) a).getKeyString();
					String bKeyStr = ((Key) b).getKeyString();

					try {
						da = Double.parseDouble(aKeyStr);
					} catch (NumberFormatException nfe) {
						throw new KeyNotNumericException(aKeyStr);
					}

					try {
						db = Double.parseDouble(bKeyStr);
					} catch (NumberFormatException nfe) {
						throw new KeyNotNumericException(bKeyStr);
					}
				} else {
					da = Cast._double(a);
					db = Cast._double(b);
				}

				if (da < db) {
					return 1;
				}

				if (da > db) {
					return -1;
				}

				return 0;
			} catch (NumberFormatException nfe) {
				return 0;
			}
		}

		public boolean equals(Object c) {
			return c instanceof NumberCompare;
		}

	}

	/**
	 * Adapts a script sort function to Comparator by turning its numeric result into -1, 0 or 1.
	 * The page is captured at construction, so the comparator must be built on a thread that has a
	 * current FusionContext. comparatorType only decides which exception a bad return value
	 * raises.
	 */
	static class FunctionBasedComparator implements Comparator {
		/**
		 * The script function called for each comparison.
		 */
		private UDFMethod sortFunction;
		/**
		 * The page taken from the current FusionContext at construction; every comparison invokes
		 * the sort function against it.
		 */
		private CFPage cfpage;
		/**
		 * One of the three *_COMPARATOR constants, matched ignoring case.
		 */
		private String comparatorType;

		/**
		 * These constants pick the query, sorted-struct or array error in throwRelevantException;
		 * any other value falls through to the array error.
		 */
		public static final String QUERY_COMP = "QUERY_COMPARATOR";
		public static final String STRUCT_COMP = "STRUCT_COMPARATOR";
		public static final String ARRAY_COMP = "ARRAY_COMPARATOR";

		FunctionBasedComparator(UDFMethod sortFunc) {
			this(sortFunc, ARRAY_COMP);
		}

		FunctionBasedComparator(UDFMethod sortFunc, String comparatorType) {
			sortFunction = sortFunc;
			FusionContext fusionContext = FusionContext.getCurrent();
			this.cfpage = (CFPage) fusionContext.pageContext.getPage();
			this.comparatorType = comparatorType;
		}

		public int compare(Object a, Object b) {
			try {
				Object retVal;
				// Sorted-struct entries call the function with (value1, value2, key1, key2), with
				// Keys turned into plain strings.
				if (a instanceof SortedStructMap.Entry && b instanceof SortedStructMap.Entry) {

					Object k1 = ((SortedStructMap.Entry) a).getKey(), v1 = ((SortedStructMap.Entry) a).getValue();
					Object k2 = ((SortedStructMap.Entry) b).getKey(), v2 = ((SortedStructMap.Entry) b).getValue();

					if (k1 instanceof Key) {
						k1 = ((Key) k1).getKeyString();
					}

					if (k2 instanceof Key) {
						k2 = ((Key) k2).getKeyString();
					}

					retVal = CFPage._invokeUDF(sortFunction, sortFunction.getName(), cfpage,
							new Object[] { v1, v2, k1, k2 });
				} else {
					/*
					 * Keys of struct should be sent as simple strings when using sort function on them.
					 * Items of arrays and queries should be sent as is.
					 * Note: if sort function for query and array needs to be changed based on comparatorType, i.e. 
					 * key instanceof Key and value instanceof Key, then comparatorType parameter can be used 
					 * in this compare method.
					 */
					if (a instanceof Key) {
						a = ((Key) a).getKeyString();
					}

					// Get String value from Key.
					if (b instanceof Key) {
						b = ((Key) b).getKeyString();
					}

					retVal = CFPage._invokeUDF(sortFunction, sortFunction.getName(), cfpage, new Object[] { a, b });
				}

				// A null or non-numeric result raises the error for this comparator type. That
				// error is thrown inside the try, so it leaves wrapped in RuntimeWrapper.
				if (retVal == null) {
					throwRelevantException();
				}
				int ret_integer = 0;
				try {
					// signum maps any number onto the comparator contract: 5.7 gives 1, -0.2 gives
					// -1 and 0 gives 0.
					ret_integer = (int) Math.signum(Cast._double(retVal));
				} catch (Cast.NumberConversionException ex) {
					throwRelevantException();
				}
				return ret_integer;
			} catch (Throwable throwable) {
				throw new RuntimeWrapper(throwable);
			}
		}

		/**
		 * Any two FunctionBasedComparator instances count as equal, whatever sort function they
		 * hold.
		 */
		public boolean equals(Object c) {
			return c instanceof FunctionBasedComparator;
		}

		/*
		 * Exception thrown should depend upon the comparator.
		 */
		private void throwRelevantException() {
			if (comparatorType.equalsIgnoreCase(FunctionBasedComparator.QUERY_COMP)) {
				throw new QueryFunction.InvalidReturnTypeForQuerySortException();
			} else if (comparatorType.equalsIgnoreCase(FunctionBasedComparator.STRUCT_COMP)) {
				throw new StructSorted.InvalidReturnTypeForSortedStructComparatorException();
			} else {
				throw new ArrayUtil.InvalidReturnTypeForArraySortException();
			}
		}
	}

	/**
	 * Carries the rejected count and the list length as public fields.
	 */
	public static class InvalidArrayCountException extends ExpressionException {
		public int count;
		public int len;

		InvalidArrayCountException(int count, int len) {
			this.count = count;
			this.len = len;
		}
	}

	/**
	 * Extends the scalar-assignment exception, so a handler for
	 * ArrayAssignmentInvalidScalarException also catches this one.
	 */
	public static class ArrayAssignmentDimensionException extends ArrayAssignmentInvalidScalarException {
		public int elementDimension;

		public ArrayAssignmentDimensionException(Object element, int elementDimension) {
			super(element);
			this.elementDimension = elementDimension;
		}
	}

	public static class ArrayAssignmentInvalidScalarException extends ExpressionException {
		public String elementType;

		/**
		 * Records the element's runtime class name, so element must not be null.
		 */
		public ArrayAssignmentInvalidScalarException(Object element) {
			elementType = element.getClass().getName();
		}
	}

	public static class InvalidReturnTypeForArrayFindException extends ApplicationException {
	}

	/**
	 * Holds whatever object it is given. In this file that is a message listing the accepted
	 * element types.
	 */
	public static class InvalidArgumentforArrayFindNoCase extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public Object inputArray;

		public InvalidArgumentforArrayFindNoCase(Object inputArray) {
			this.inputArray = inputArray;
		}
	}

	public static class InvalidReturnTypeForArrayFilterException extends ApplicationException {
	}

	public static class InvalidReturnTypeForArraySortException extends ApplicationException {
	}

	public static class InvalidReturnTypeForArraySomeException extends ApplicationException {
	}

	public static class InvalidReturnTypeForArrayEveryException extends ApplicationException {
	}

	/**
	 * Adds up the chunk totals in BigDecimal. The parallel ArrayAvg uses this with ignoreEmpty
	 * off. An empty list still submits one empty chunk and ends at 0. Any failure, including a
	 * chunk's ExecutionException, is wrapped in RuntimeWrapper.
	 */
	public static double ArraySum(List v, boolean ignoreEmpty, int maxThreads) {
		// sum of elements of an array
		double sum = 0;
		BigDecimal result = new BigDecimal(sum);
		verifySingleDimension(v);
		ExecutorService executor = null;
		try {
			executor = ParallelCallUtil.createThreadPool(maxThreads);
			List<Future> futures = new ArrayList<>(maxThreads);

			splitAndSubmitTasks(v, executor, futures, 0, v.size() / maxThreads, "SUM", ignoreEmpty);

			for (int index = 0; index < futures.size(); index++) {
				Future resFut = futures.get(index);
				Object res = resFut.get();
				result = result.add(new BigDecimal(Cast._double(res)));
			}
		} catch (Exception e) {
			throw new RuntimeWrapper(e);
		} finally {
			if (executor != null) {
				executor.shutdown();
			}
		}
		return result.doubleValue();
	}

	/**
	 * Cuts [0, size) into chunks of sublistSize, with the last chunk cut at size. Example: size 10
	 * with maxThreads 3 gives sublistSize 3 and chunks [0,3), [3,6), [6,9) and [9,10), four tasks
	 * in all. When size is below maxThreads, sublistSize is 0 and one task covers the whole list.
	 * The do-while submits at least one task, even for an empty list.
	 */
	private static void splitAndSubmitTasks(List v, ExecutorService executor, List<Future> futures,
			int subListBeginIndex, int sublistSize, String metric, boolean ignoreEmpty) {
		int subListEndIndex;
		do {
			if (sublistSize == 0) {
				subListEndIndex = v.size();
			} else {
				subListEndIndex = ((subListBeginIndex + sublistSize) <= v.size()) ? subListBeginIndex + sublistSize
						: v.size();
			}
			NumericListMetricCallable callable = new NumericListMetricCallable(v, subListBeginIndex, subListEndIndex,
					metric, ignoreEmpty);
			futures.add(ParallelCallUtil.submitMetricCalculatorTask(callable, executor));

			subListBeginIndex += sublistSize;
		} while (subListEndIndex < v.size());
	}

	/**
	 * The non-parallel call runs ArrayEach. A UDF goes through submitParallelTaskForList, each
	 * future is awaited in order, and the output buffered for each element is printed. Consumers
	 * and built-ins get one task per element on a completion service. Any other callback type
	 * raises NotAFunctionException.
	 */
	public static void each(List list, Object callback, boolean isParallel, int maxThreads) {
		if (!isParallel) {
			ArrayEach(list, callback);
			return;
		}

		ExecutorService executor = null;
		try {
			if (callback instanceof UDFMethod) {
				executor = ParallelCallUtil.createThreadPool(maxThreads);
				UDFMethod udfMethod = (UDFMethod) callback;
				List<coldfusion.runtime.async.Future> futures = ParallelCallUtil.submitParallelTaskForList(list,
						udfMethod, true, executor);
				for (int i = 0; i < futures.size(); i++) {
					coldfusion.runtime.async.Future resFut = futures.get(i);
					resFut.get();
					ParallelCallUtil.printOutput(resFut.getUdfMethodRef().getOutput(), udfMethod.getOutput());
				}
				return;
			}

			boolean isConsumer = callback instanceof Consumer;
			Consumer<Object> consumer = isConsumer ? (Consumer<Object>) callback : null;

			CFPage cfpage;
			String callbackName;
			if (!isConsumer && (callback instanceof CFPageMethod)) {
				FusionContext fc = FusionContext.getCurrent();
				cfpage = (CFPage) fc.pageContext.getPage();
				callbackName = Utils.getCallbackName(callback, false);
			} else if (isConsumer) {
				cfpage = null;
				callbackName = null;
			} else {
				throw new CfJspPage.NotAFunctionException(String.valueOf(callback));
			}

			executor = ParallelCallUtil.createThreadPool(maxThreads);
			CompletionService<Void> completionService = new ExecutorCompletionService<Void>(executor);

			for (int i = 0; i < list.size(); i++) {
				final int idx = i;
				completionService.submit(() -> {
					if (isConsumer) {
						consumer.accept(list.get(idx));
						return null;
					}
					try {
						((CFPageMethod) callback).invoke(callback, callbackName, cfpage, new Object[] { list.get(idx) });
						return null;
					} catch (Throwable t) {
						if (t instanceof NeoException) throw (NeoException) t;
						throw new RuntimeWrapper(t);
					}
				});
			}

			// Waits for exactly as many completions as tasks were submitted, counting list.size()
			// again, so the list must keep its size while the tasks run. The first failing task
			// surfaces through f.get and is wrapped.
			for (int i = 0; i < list.size(); i++) {
				Future<Void> f = completionService.take();
				f.get();
			}
		} catch (Exception e) {
			throw new RuntimeWrapper(e);
		} finally {
			if (executor != null) {
				executor.shutdown();
			}
		}
	}

	/**
	 * Results are read in completion order. The first true returns at once, and finally calls
	 * shutdownNow, which interrupts tasks still running. A Boolean conversion failure inside a
	 * task arrives as the cause of an ExecutionException and is mapped back to
	 * InvalidReturnTypeForArraySomeException below.
	 */
	public static boolean some(List list, Object callback, boolean isParallel, int maxThreads) {
		if (!isParallel) {
			return some(list, callback);
		}

		ExecutorService executor = null;
		try {
			if (callback instanceof Predicate || callback instanceof CFPageMethod) {
				boolean isPredicate = callback instanceof Predicate;
				Predicate predicate = isPredicate ? (Predicate<Object>) callback : null;

				CFPage cfpage;
				String callbackName;
				if (!isPredicate) {
					FusionContext fusionContext = FusionContext.getCurrent();
					cfpage = (CFPage) fusionContext.pageContext.getPage();
					callbackName = Utils.getCallbackName(callback, false);
				} else {
					cfpage = null;
					callbackName = null;
				}

				executor = ParallelCallUtil.createThreadPool(maxThreads);
				CompletionService<Boolean> completionService = new ExecutorCompletionService<>(executor);

				for (int i = 0; i < list.size(); i++) {
					final int idx = i;
					completionService.submit(() -> {
						if (isPredicate) {
							return predicate.test(list.get(idx));
						}
						try {
							Object retVal = ((CFPageMethod) callback).invoke(callback, callbackName, cfpage, new Object[]{list.get(idx)});
							if (retVal == null) {
								throw new InvalidReturnTypeForArraySomeException();
							}
							return Cast._boolean(retVal);
						} catch (Cast.BooleanConversionException | Cast.BooleanStringConversionException ex) {
							throw ex;
						} catch (Throwable t) {
							if (t instanceof NeoException) throw (NeoException) t;
							throw new RuntimeWrapper(t);
						}
					});
				}

				for (int i = 0; i < list.size(); i++) {
					Future<Boolean> f = completionService.take();
					if (Boolean.TRUE.equals(f.get())) {
						return true;
					}
				}
				return false;
			}

			if (callback instanceof UDFMethod) {
				executor = ParallelCallUtil.createThreadPool(maxThreads);
				UDFMethod udfMethod = (UDFMethod) callback;
				CallableCompletionService completionService = new CallableCompletionService(executor);
				ParallelCallUtil.submitCallablesForList(list, udfMethod, completionService);
				// Each completed UDF result has its output printed before it is checked. When the
				// method returns early, the output of results not yet taken is never printed.
				for (int index = 0; index < list.size(); index++) {
					ColdfusionFuture<Object> resFut = (ColdfusionFuture) completionService.take();
					Object res = resFut.get();
					CallableResult result = (CallableResult) res;
					try {
						if (result.getResult() == null) {
							throw new InvalidReturnTypeForArraySomeException();
						}
						boolean resBoolVal = Cast._boolean(result.getResult());
						ParallelCallUtil.printOutput(result.getOutput(), udfMethod.getOutput());
						if (resBoolVal) {
							return true;
						}
					} catch (Cast.BooleanConversionException | Cast.BooleanStringConversionException ex) {
						throw new InvalidReturnTypeForArraySomeException();
					} catch (Throwable throwable) {
						throw new RuntimeWrapper(throwable);
					}
				}
				return false;
			}
			throw new IllegalArgumentException("Unsupported callback type: " + callback.getClass().getName());
		} catch (Exception e) {
			// An ExecutionException is unwrapped one level so that the task's own exception
			// decides how the error is reported.
			Throwable cause = (e instanceof ExecutionException) ? e.getCause() : e;
			if (cause instanceof Cast.BooleanConversionException || cause instanceof Cast.BooleanStringConversionException) {
				throw new InvalidReturnTypeForArraySomeException();
			}
			if (cause instanceof NeoException) {
				throw (NeoException) cause;
			}
			throw new RuntimeWrapper(cause);
		} finally {
			if (executor != null) {
				executor.shutdownNow();
			}
		}
	}

	/**
	 * The mirror of the parallel some: the first false in completion order returns at once and
	 * shutdownNow interrupts the rest. If no task yields false, the result is true, and an empty
	 * list returns true.
	 */
	public static boolean every(List list, Object callback, boolean isParallelMode, int maxThreads) {
		if (!isParallelMode) {
			return every(list, callback);
		}

		ExecutorService executor;
		executor = null;
		try {
			if (callback instanceof Predicate || callback instanceof CFPageMethod) {
				boolean isPredicate = callback instanceof Predicate;
				Predicate<Object> predicate = isPredicate ? (Predicate<Object>) callback : null;

				CFPage cfpage;
				String callbackName;
				if (!isPredicate) {
					FusionContext fusionContext = FusionContext.getCurrent();
					cfpage = (CFPage) fusionContext.pageContext.getPage();
					callbackName = Utils.getCallbackName(callback, false);
				} else {
					cfpage = null;
					callbackName = null;
				}

				executor = ParallelCallUtil.createThreadPool(maxThreads);
				CompletionService<Boolean> completionService = new ExecutorCompletionService<>(executor);

				for (int i = 0; i < list.size(); i++) {
					final int idx = i;
					completionService.submit(() -> {
						if (isPredicate) {
							return predicate.test(list.get(idx));
						}
						try {
							Object retVal = ((CFPageMethod) callback).invoke(callback, callbackName, cfpage, new Object[]{list.get(idx)});
							if (retVal == null) {
								throw new InvalidReturnTypeForArrayEveryException();
							}
							return Cast._boolean(retVal);
						} catch (Cast.BooleanConversionException | Cast.BooleanStringConversionException ex) {
							throw ex;
						} catch (Throwable t) {
							if (t instanceof NeoException) throw (NeoException) t;
							throw new RuntimeWrapper(t);
						}
					});
				}

				for (int i = 0; i < list.size(); i++) {
					Future<Boolean> f = completionService.take();
					Boolean ok = f.get();
					if (!Boolean.TRUE.equals(ok)) {
						return false;
					}
				}
				return true;
			}

			if (callback instanceof UDFMethod) {
				executor = ParallelCallUtil.createThreadPool(maxThreads);
				UDFMethod udfMethod = (UDFMethod) callback;
				CallableCompletionService completionService = new CallableCompletionService(executor);
				ParallelCallUtil.submitCallablesForList(list, udfMethod, completionService);
				for (int index = 0; index < list.size(); index++) {
					ColdfusionFuture<Object> resFut = (ColdfusionFuture) completionService.take();
					Object res = resFut.get();
					CallableResult result = (CallableResult) res;
					try {
						if (res == null) {
							throw new InvalidReturnTypeForArrayEveryException();
						}
						boolean resBoolVal = Cast._boolean(result.getResult());
						ParallelCallUtil.printOutput(result.getOutput(), udfMethod.getOutput());
						if (!resBoolVal) {
							return false;
						}
					} catch (Cast.BooleanConversionException | Cast.BooleanStringConversionException ex) {
						throw new InvalidReturnTypeForArrayEveryException();
					} catch (Throwable throwable) {
						throw new RuntimeWrapper(throwable);
					}
				}
				return true;
			}
			throw new IllegalArgumentException("Unsupported callback type: " + callback.getClass().getName());
		} catch (Exception e) {
			// An ExecutionException is unwrapped one level. A Boolean conversion failure becomes
			// InvalidReturnTypeForArrayEveryException, and a NeoException is rethrown as it is.
			Throwable cause = (e instanceof ExecutionException) ? e.getCause() : e;
			if (cause instanceof Cast.BooleanConversionException || cause instanceof Cast.BooleanStringConversionException) {
				throw new InvalidReturnTypeForArrayEveryException();
			}
			if (cause instanceof NeoException) {
				throw (NeoException) cause;
			}
			throw new RuntimeWrapper(cause);
		} finally {
			if (executor != null) {
				executor.shutdownNow();
			}
		}
	}

    /**
     * A UDF gets (value, 1-based index, list), and a built-in gets only (value). A new array is
     * made on every call, so a caller may null out slot 2 without affecting other calls.
     */
    private static Object[] getArgsForArrayOperations(List list, boolean isUDFMethod, int index) {
        Object value = list.get(index);
        Object[] params;
        if (isUDFMethod) {
            params = new Object[3];
            params[1] = index + 1; // Index is 1-based
            params[2] = list;
        } else {
            params = new Object[1];
        }
        params[0] = value;

        return params;
    }
}

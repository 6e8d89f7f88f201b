/*
 * Implements list operations on plain strings, where a list is a string cut into items by
 * delimiter characters. Most methods scan the string by hand and track the last delimiter seen. A
 * one-character delimiter takes a fast path, and a longer one lets any of its characters split. A
 * delimiter containing surrogate characters is handed to ListTokenizer instead. includeEmptyFields
 * decides whether adjacent delimiters yield empty items or collapse into one separator. The
 * callback functions (filter, each, map, reduce, some, every) first split through getList, then
 * either apply a java.util.function callback directly or call a UDF through CFPage._invokeUDF on
 * the current FusionContext page.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.ListTokenizer;
import coldfusion.util.RuntimeWrapper;
import coldfusion.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.StringTokenizer;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Holds no mutable state: every method is static, and the only field is the comma default used by
 * the two-argument ListChangeDelims.
 */
public class ListFunc {

    /**
     * The default delim
     */
    public static final String defaultDelim = ",";

    /**
     * Joins val after s; an empty s yields val alone, with no leading delimiter. A multi-character
     * delim contributes only its first character, so ListAppend("a,b", "c", ";,") gives "a,b;c".
     */
    public static String ListAppend(String s, String val, String delim) {
        int delimLen = delim.length();
        if (s.length() == 0) {
            return val;
        } else if (delimLen > 1) {
            return s + delim.charAt(0) + val;
        } else {
            return s + delim + val;
        }
    }

    /**
     * Same joining rule as the three-argument form, but when empty fields are excluded, val is
     * first stripped of empty items. If val is empty, or becomes empty after stripping, s comes
     * back unchanged.
     */
    public static String ListAppend(String s, String val, String delim, boolean includeEmptyFields) {
        int delimLen = delim.length();

        if (!includeEmptyFields) {
            if (val.length() == 0) {
                return s;
            }

            // Surrogate delimiters cannot be matched one char at a time, so ListTokenizer does the
            // stripping; otherwise filterEmptyFields drops leading, doubled and trailing
            // delimiters from val.
            if (Utils.hasSurrogateCharacters(delim)) {
                val = new ListTokenizer(val, delim).removeEmptyFields();
            } else {
                val = filterEmptyFields(val, delim);
            }

            // A val made only of delimiters, such as ",,", is empty by now, so nothing is
            // appended.
            if (val.length() == 0) {
                return s;
            }
        }

        if (s.length() == 0) {
            return val;
        } else if (delimLen > 1) {

            return s + delim.charAt(0) + val;

        } else {

            return s + delim + val;
        }
    }

    /**
     * Passes delim as the new delimiter and the comma default as the old one, so commas are
     * replaced and empty items are dropped.
     */
    public static String ListChangeDelims(final String s, final String delim) {

        return ListChangeDelims(s, delim, defaultDelim, false);
    }

    /**
     * Rebuilds s with newd between items. Every character of oldd splits. Without empty fields,
     * "a,,b" becomes "a;b" for newd ";"; with them it becomes "a;;b".
     */
    public static String ListChangeDelims(final String s, String newd, String oldd,
            boolean includeEmptyFields) {

        StringBuffer strbuf = new StringBuffer(s.length());

        // Only the includeEmptyFields branch fills this.
        String[] tokens;
        if (!includeEmptyFields) {
            // every character of oldd acts as a delimiter
            StringTokenizer t = new StringTokenizer(s, oldd);
            int i = 0;
            while (t.hasMoreTokens()) {

                if (i != 0) {
                    strbuf.append(newd);
                }
                strbuf.append(t.nextToken());
                i++;
            }
        } else {
            // escapeDelim turns oldd into a regex alternation of its characters, and the -1 limit
            // keeps trailing empty items, so "a,b," with newd ";" gives "a;b;".
            oldd = escapeDelim(oldd, false);
            tokens = s.split(oldd, -1);
            for (int i = 0; i < tokens.length; i++) {
                if (i != 0) {
                    strbuf.append(newd);
                }
                strbuf.append(tokens[i]);
            }
        }
        return strbuf.toString();
    }

    /**
     * Returns the 1-based position of the first item that contains subs as a substring, or 0 when
     * none does. Empty subs always gives 0.
     */
    public static int ListContains(final String s, final String subs, final String delim, final boolean includeEmptyFields) {

        if (subs.length() == 0) {
            return 0;
        }

        // With an empty delimiter and empty fields, each character is its own item, so only a
        // one-character subs can be found, at its index plus one. Without empty fields, the whole
        // string is one item, giving 1 or 0.
        if (delim.isEmpty()) {
            if (includeEmptyFields) {
                if (subs.length() == 1) {
                    final int index = s.indexOf(subs.charAt(0));
                    if (index != -1) {
                        return index + 1;
                    }
                }
                return 0;
            }
            return s.contains(subs) ? 1 : 0;
        }

        boolean singleDelim;
        char c = 0;
        if (delim.length() == 1) {
            singleDelim = true;
            c = delim.charAt(0);
            // An item never holds a delimiter, so a subs containing one cannot match anywhere.
            if (subs.indexOf(c) != -1) {
                return 0;
            }
        } else if (Utils.hasSurrogateCharacters(delim)) {
            return new ListTokenizer(s, delim).containsToken(subs, includeEmptyFields);
        } else {
            singleDelim = false;

            // The same rule for a multi-character delimiter: any delimiter character inside subs
            // rules out a match.
            for (int i = 0; i < subs.length(); i++) {
                if (delim.indexOf(subs.charAt(i)) > -1) {
                    return 0;
                }
            }
        }

        int len = s.length();
        int lastDelimiter = -1;

        int count = 0;
        int vLen = subs.length();

        for (int i = 0; i < len; i++) {
            final char ch = s.charAt(i);
            if ((singleDelim && ch == c) || (!singleDelim && delim.indexOf(ch) > -1)) {

                // A delimiter right after the previous one, or at index 0, closes an empty item.
                // That item is counted only under includeEmptyFields and can never contain a
                // non-empty subs.
                if ((lastDelimiter + 1) == i) {
                    if (includeEmptyFields) {
                        ++count;
                    }
                    lastDelimiter = i;
                } else {
                    // The item spans lastDelimiter+1 to i-1. The length test skips the search when
                    // the item is shorter than subs. On a hit, the count including this item is
                    // returned.
                    if (vLen <= i - lastDelimiter - 1 && Utils.contains(s, subs, lastDelimiter == -1 ? 0 : lastDelimiter + 1, i - 1) != -1) {
                        ++count;
                        return count;
                    } else {
                        lastDelimiter = i;
                        ++count;
                    }
                }
            }
        }

        // Handles the item after the last delimiter, which no delimiter closes. Searching from its
        // start to the end of s only looks inside that item. For "apple,banana" and "nan", "apple"
        // fails at i=5 (count 1), then indexOf finds "nan" at 8, so 2 is returned.
        if (lastDelimiter < len - 1 && (vLen <= (lastDelimiter == -1 ? len : len - lastDelimiter))
                && s.indexOf(subs, lastDelimiter == -1 ? 0 : lastDelimiter + 1) > -1) {
            ++count;
            return count;
        }

        return 0;
    }

    /**
     * Uppercases the list and the search text but passes the delimiter unchanged before
     * delegating.
     */
    public static int ListContainsNoCase(String s, String subs, String d, boolean includeEmptyFields) {
        return ListContains(s.toUpperCase(), subs.toUpperCase(), d, includeEmptyFields);
    }

    /**
     * Removes the item at 1-based pos and returns the rest of the list, throwing
     * InvalidListIndexException when pos is out of range. On an empty s, only pos 1 with empty
     * fields succeeds, as the single empty item.
     */
    public static String ListDeleteAt(final String s, int pos, final String delim, final boolean includeEmptyFields) {
        boolean singleDelim;
        char c = 0;
        int len = s.length();
        if (len == 0) {
            if (includeEmptyFields && pos == 1) {
                return "";
            }
            throw new InvalidListIndexException("ListDeleteAt", pos, 0);
        }

        if (delim.length() == 1) {
            singleDelim = true;
            c = delim.charAt(0);
        } else if (Utils.hasSurrogateCharacters(delim)) {
            return new ListTokenizer(s, delim).deleteToken(pos, includeEmptyFields);
        } else {
            singleDelim = false;
        }

        // lastDelimiter is the most recent delimiter. firstDelimiterOfItem is the delimiter that
        // closed the previous counted item. Under collapsing, it stays at the start of a run while
        // lastDelimiter moves to its end.
        int lastDelimiter = -1;
        int firstDelimiterOfItem = -1;
        int count = 0;

        for (int i = 0; i < len; i++) {
            final char ch = s.charAt(i);
            if ((singleDelim && ch == c) || (!singleDelim && delim.indexOf(ch) > -1)) {

                // Without empty fields, a leading delimiter or a repeated one only moves
                // lastDelimiter; it neither counts nor updates firstDelimiterOfItem.
                if (!includeEmptyFields && (lastDelimiter + 1 == i)) {
                    lastDelimiter = i;

                } else {
                    if (++count == pos) {
                        if (!includeEmptyFields) {

                            // Moves i to the last delimiter of the run after the deleted item, so
                            // the whole run goes with it.
                            while ((i + 1) < len) {
                                final char ch1 = s.charAt(i + 1);
                                if (!singleDelim || ch1 != c) {
                                    if (singleDelim || delim.indexOf(ch1) <= -1) {
                                        break;
                                    }
                                }
                                ++i;
                            }
                        }

                        // The deleted item is the first one, so the result is what follows its
                        // delimiter run, or "" when that run reaches the end. With empty fields,
                        // "a,b" at pos 1 gives "b".
                        if (lastDelimiter == -1) {
                            if (i >= (len - 1)) {
                                return "";
                            }
                            return s.substring(i + 1);
                        } else if (i >= (len - 1)) {
                            if (includeEmptyFields) {
                                return s.substring(0, lastDelimiter + 1);
                            } else {
                                if (pos == 1) {
                                    return "";
                                }
                                return s.substring(0, firstDelimiterOfItem);
                            }
                        }
                        // A middle item: keep everything through the delimiter before it and
                        // everything after its run. "a,b,c" at pos 2 gives "a," + "c" = "a,c".
                        return s.substring(0, lastDelimiter + 1) + s.substring(i + 1);
                    }
                    firstDelimiterOfItem = i;
                    lastDelimiter = i;
                }
            }
        }

        // No delimiter was seen at all, so s is one item and deleting it leaves "".
        if (lastDelimiter == -1) {
            if (pos == 1) {
                return "";
            }
        } else if (lastDelimiter < len - 1) {
            if (pos == 1 && !includeEmptyFields) {
                return "";
            }

            // Deleting that last item drops it and the separator before it. "a,,b" without empty
            // fields cuts at firstDelimiterOfItem 1 to give "a". With empty fields, "a,b" at pos 2
            // cuts at lastDelimiter to give "a".
            if (++count == pos) {
                if (!includeEmptyFields) {
                    return s.substring(0, firstDelimiterOfItem);
                }
                return s.substring(0, lastDelimiter);
            }
        } else if (includeEmptyFields && pos == ++count) {
            return s.substring(0, len - 1);
        }

        throw new InvalidListIndexException("ListDeleteAt", pos, count);
    }

    /**
     * Returns the 1-based position of the first item equal to val, case-sensitive, or 0.
     */
    public static int ListFind(final String s, final String val, final String delim, final boolean includeEmptyFields) {
        return _ListFind(s, val, delim, includeEmptyFields, false);
    }

    /**
     * Find last occurrence of the val in the list.
     */
    public static int ListFindLast(final String s, final String val, final String delim, final boolean includeEmptyFields) {
        return _ListFind(s, val, delim, includeEmptyFields, true);
    }

    /**
     * Shared by ListFind and ListFindLast. With findLast, the scan runs to the end and remembers
     * the latest match in lastFound instead of returning at the first.
     */
    private static int _ListFind(final String s, final String val, final String delim, final boolean includeEmptyFields, final boolean findLast) {
        boolean singleDelim;
        char c = 0;
        int len = s.length();

        // With an empty delimiter and no empty fields, the whole string is a single item. With
        // empty fields, each character is an item plus one trailing empty item at len+1, which is
        // where an empty val is found.
        if (delim.length() == 0) {
            if (!includeEmptyFields) {
                if (s.equals(val)) {
                    return 1;
                }
                return 0;
            } else {
                if (val.isEmpty()) {
                    return len + 1;
                }
                if (val.length() == 1) {
                    final char ch = val.charAt(0);
                    // The direction is chosen so findLast walks backwards. For s "abca" and val
                    // "a", findLast starts at index 3 and returns 4.
                    final int start = findLast ? len - 1 : 0;
                    final int end = findLast ? -1 : len;
                    final int step = findLast ? -1 : 1;

                    for (int i = start; i != end; i += step) {
                        if (ch == s.charAt(i)) {
                            return i + 1;
                        }
                    }
                }
                return 0;
            }
        }

        if (delim.length() == 1) {
            singleDelim = true;
            c = delim.charAt(0); // this is a very common case
        } else if (Utils.hasSurrogateCharacters(delim)) {
            if (findLast) {
                return new ListTokenizer(s, delim).findLastToken(val, includeEmptyFields);
            }

            return new ListTokenizer(s, delim).findToken(val, includeEmptyFields);
        } else {
            singleDelim = false;
        }

        int lastDelimiter = -1;
        int count = 0;
        int vLen = val.length();
        int lastFound = 0;

        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);
            if ((singleDelim && ch == c) || (!singleDelim && delim.indexOf(ch) > -1)) {
                // An item is compared when the delimiter closes it; under includeEmptyFields this
                // includes empty items. An empty val then matches one, because a zero-length
                // regionMatches succeeds.
                if (includeEmptyFields || (lastDelimiter + 1) != i) {

                    int startPos = (lastDelimiter == -1) ? 0 : lastDelimiter + 1;
                    count++;
                    // Comparing lengths first means regionMatches only has to confirm the
                    // characters of an item exactly as long as val.
                    if (vLen == i - startPos) {
                        if (s.regionMatches(startPos, val, 0, vLen)) {
                            if (!findLast) {
                                return count;
                            }
                            lastFound = count;
                        }
                    }

                    lastDelimiter = i;
                } else {
                    lastDelimiter = i;
                }
            }
        }

        // Covers the item after the final delimiter. It runs only when characters follow that
        // delimiter, so a list ending in a delimiter has no trailing item compared here.
        if (lastDelimiter < len - 1) {

            int startPos = lastDelimiter + 1;

            ++count;
            if (vLen == len - startPos) {
                if (s.regionMatches(startPos, val, 0, vLen)) {
                    if (!findLast) {
                        return count;
                    }
                    lastFound = count;
                }
            }
        }

        // The first-match path already returned on any hit, so reaching here without findLast
        // means not found.
        return findLast ? lastFound : 0;
    }

    /**
     * Remove duplicates from the list.
     */
    public static String ListRemoveDuplicates(String s, String d, boolean ignoreCase) {
        // Items are split on every character of d, and StringTokenizer drops empty items. The kept
        // items are rejoined with the whole d string, first occurrence wins, so "a,b,a" gives
        // "a,b".
        StringBuilder sb = new StringBuilder();
        // The map serves as a set of seen items. With ignoreCase, CaseInsensitiveMap treats "A"
        // and "a" as the same, and the spelling seen first is the one kept.
        Map map = ignoreCase ? new CaseInsensitiveMap() : new HashMap();

        // create a stringtokenizer
        StringTokenizer t;

        // add the list to the stringtokenizer
        t = new StringTokenizer(s, d);

        // handle first element
        boolean first = true;

        while (t.hasMoreTokens()) {
            String token = t.nextToken();
            if (map.get(token) == null) {
                if (!first) {
                    sb.append(d);
                } else {
                    first = false;
                }
                sb.append(token);
                map.put(token, "");
            }
        }

        return sb.toString();
    }

    /**
     * Returns each value that occurs more than once, listed once, in the order of its second
     * occurrence. Items are trimmed before comparison. Every character of delimiter splits, and
     * split drops trailing empty items. With ignoreCase, "a,b,A,a" gives "A", the spelling
     * seen at the second occurrence.
     */
    public static String ListGetDuplicates(String list, String delimiter, boolean ignoreCase, boolean includeEmptyFields) {
        // Results are joined with the whole delimiter string, not just its first character.
        final StringJoiner result = new StringJoiner(delimiter);
        final Map<String, Integer> map = (ignoreCase ? new CaseInsensitiveMap() : new HashMap());
        // Without the -1 limit, split drops trailing empty items before counting, so they never
        // count as duplicates even with includeEmptyFields.
        String[] tokens = list.split(escapeDelim(delimiter, false));

        for (int i = 0; i < tokens.length; i++) {
            tokens[i] = tokens[i].trim();
            if (!includeEmptyFields && "".equals(tokens[i])) {
                continue;
            }
            // The count per item is kept so that exactly the second sighting adds it to the
            // result; third and later sightings add nothing.
            final int tokenCount = (int) map.getOrDefault(tokens[i], 0) + 1;
            map.put(tokens[i], tokenCount);
            if (tokenCount == 2) {
                result.add(tokens[i]);
            }
        }

        return result.toString();
    }

    /**
     * Uppercases the delimiter together with the list and value, so letter delimiters still match
     * the uppercased list.
     */
    public static int ListFindNoCase(final String s, final String val, final String d, final boolean includeEmptyFields) {

        return ListFind(s.toUpperCase(), val.toUpperCase(), d.toUpperCase(), includeEmptyFields);
    }

    /**
     * Returns the first item, or s itself when s is empty. An empty delimiter makes each character
     * an item, so the first character is returned.
     */
    public static String ListFirst(final String s, final String delim, final boolean includeEmptyFields) {

        int len = s.length();
        if (len == 0) {
            return s;
        }

        if (delim.length() == 0) {
            char firstChar = s.charAt(0);
            return Character.toString(firstChar);
        }

        boolean singleDelim;
        char c = 0;
        if (delim.length() == 1) {
            singleDelim = true;
            c = delim.charAt(0);
        } else if (Utils.hasSurrogateCharacters(delim)) {
            return new ListTokenizer(s, delim).first(includeEmptyFields);
        } else {
            singleDelim = false;
        }

        int lastDelimiter = -1;
        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);

            if ((singleDelim && ch == c) || (!singleDelim && delim.indexOf(ch) > -1)) {
                // With empty fields, a leading delimiter closes an empty first item and "" is
                // returned. Without them, leading delimiters are skipped: ",,a,b" returns "a".
                if (includeEmptyFields || (lastDelimiter + 1) != i) {
                    return s.substring(lastDelimiter + 1, i);
                } else {
                    lastDelimiter = i;
                }
            }
        }

        // No delimiter closed an item, so the first item runs to the end. A string of delimiters
        // alone gives "".
        if (lastDelimiter < len - 1) {
            return s.substring(lastDelimiter + 1);
        }
        return "";
    }

    /**
     * Returns the item at 1-based position p or throws InvalidListIndexException carrying the real
     * item count. For p < 1, that count comes from ListTokenizer before any scanning.
     */
    public static String ListGetAt(final String s, final int p, final String delim,
            final boolean includeEmptyFields) {
        if (p < 1) {
            throw new InvalidListIndexException("ListGetAt", p, new ListTokenizer(s, delim).count(includeEmptyFields));
        }

        final int len = s.length();

        // An empty delimiter makes each character an item, with an extra empty item at len+1 under
        // includeEmptyFields. Without empty fields, the whole string is item 1 and any other p
        // fails.
        if (delim.length() == 0) {
            if (includeEmptyFields) {
                if (p > len + 1) {
                    throw new InvalidListIndexException("ListGetAt", p, len + 1);
                } else if (p == len + 1) {
                    return "";
                }

                return String.valueOf(s.charAt(p - 1));
            }

            if (p == 1) {
                return s;
            }

            throw new InvalidListIndexException("ListGetAt", p, 1);
        }

        boolean singleDelim;
        char c = 0;
        if (delim.length() == 1) {
            singleDelim = true;
            c = delim.charAt(0);
        } else if (Utils.hasSurrogateCharacters(delim)) {
            return new ListTokenizer(s, delim).getToken(p, includeEmptyFields);
        } else {
            singleDelim = false;
        }

        int lastDelimiter = -1;
        int count = 0;

        for (int i = 0; i < len; i++) {
            final char ch = s.charAt(i);
            if ((singleDelim && ch == c) || (!singleDelim && delim.indexOf(ch) > -1)) {
                // Without empty fields, a delimiter right after the previous one only advances
                // lastDelimiter. With them, it closes an empty item: "a,,b" with p 2 returns "".
                if (includeEmptyFields || (lastDelimiter + 1) != i) {

                    if (++count == p) {
                        return s.substring(lastDelimiter + 1, i);
                    }

                    lastDelimiter = i;
                } else {
                    lastDelimiter = i;
                }
            }
        }

        // The item after the last delimiter is the final item. If s ends with a delimiter, empty
        // fields add one empty final item instead. An empty s without empty fields reaches the
        // throw with count 0.
        if (lastDelimiter < len - 1) {

            if (p == ++count) {
                return s.substring(lastDelimiter + 1);
            }
        } else if (includeEmptyFields && p == ++count) {
            return "";
        }

        throw new InvalidListIndexException("ListGetAt", p, count);
    }

    /**
     * Inserts val so that it becomes the item at 1-based pos, and the old item there moves right.
     * Only the first character of delim is used as the new separator.
     */
    public static String ListInsertAt(final String s, final int pos, final String val, final String delim, boolean includeEmptyFields) {

        if (pos < 1) {
            throw new InvalidListIndexException("ListInsertAt", pos, new ListTokenizer(s, delim).count(includeEmptyFields));
        }

        int len = s.length();

        // With an empty delimiter and empty fields, val goes before the character at pos, or at
        // the end for len+1. Without empty fields, every insert fails with a count of 0.
        if (delim.isEmpty()) {
            if (includeEmptyFields) {
                if (pos > len + 1) {
                    throw new InvalidListIndexException("ListInsertAt", pos, len + 1);
                } else if (pos == len + 1) {
                    return s + val;
                } else {
                    return s.substring(0, pos - 1) + val + s.substring(pos - 1);
                }
            } else {
                throw new InvalidListIndexException("ListInsertAt", pos, 0);
            }
        }

        boolean singleDelim;
        char c = 0;
        if (delim.length() == 1) {
            singleDelim = true;
            c = delim.charAt(0);
        } else if (Utils.hasSurrogateCharacters(delim)) {
            return new ListTokenizer(s, delim).insertToken(pos, val, includeEmptyFields);
        } else {
            singleDelim = false;
        }

        int lastDelimiter = -1;

        if (pos == 1) {
            // With empty fields, the insert always goes at the very front, even before leading
            // delimiters.
            if (includeEmptyFields) {
                return val + delim.charAt(0) + s;
            }

            // Without empty fields, an empty list stays empty.
            if ("".equals(s)) {
                return "";
            }

            // Finds the end of any leading delimiter run so val is placed after it. ",,a" gives
            // ",,x,a".
            for (int i = 0; i < len; i++) {
                char ch = s.charAt(i);

                if ((singleDelim && ch == c) || (!singleDelim && delim.indexOf(ch) > -1)) {
                    lastDelimiter = i;
                } else {
                    break;
                }
            }

            // A string of delimiters alone holds no items, so it is returned unchanged.
            if (lastDelimiter == len - 1) {
                return s;
            }

            return s.substring(0, lastDelimiter + 1) + val + delim.charAt(0)
                    + ((lastDelimiter == len - 1) ? "" : s.substring(lastDelimiter + 1));
        }

        int count = 0;
        int insertionPoint = 0;

        // insertionPoint is the index where the next item starts. It moves past every delimiter,
        // including skipped repeats, so an insertion never splits a delimiter run.
        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);

            if ((singleDelim && ch == c) || (!singleDelim && delim.indexOf(ch) > -1)) {

                if (!includeEmptyFields && (lastDelimiter + 1 == i)) {
                    lastDelimiter = i;
                    insertionPoint = i + 1;
                } else {

                    // The pos-th item has just been closed, so val goes in front of it. "a,b,c" at
                    // pos 2: insertionPoint is 2, giving "a," + "x," + "b,c" = "a,x,b,c".
                    if (++count == pos) {
                        return s.substring(0, insertionPoint) + val + delim.charAt(0) + s.substring(insertionPoint);

                    }
                    insertionPoint = i + 1;
                    lastDelimiter = i;
                }
            }
        }

        // The unterminated last item can also be the target, again inserting at its start.
        if (lastDelimiter > -1 && lastDelimiter < len - 1) {
            if (++count == pos) {
                return s.substring(0, insertionPoint) + val + delim.charAt(0) + s.substring(insertionPoint);
            }
        } else if (includeEmptyFields && ++count == pos) {
            return s + val + delim.charAt(0);
        }

        throw new InvalidListIndexException("ListInsertAt", pos, count);
    }

    /**
     * Returns the last item. With an empty delimiter and no empty fields, that is the last
     * character; with empty fields it is the trailing empty item "".
     */
    public static String ListLast(final String s, final String delim, final boolean includeEmptyFields) {

        int len = s.length();
        if (len == 0) {
            return "";
        }

        if (delim.length() == 0) {
            if (!includeEmptyFields) {
                final char lastChar = s.charAt(s.length() - 1);
                return Character.toString(lastChar);
            } else {
                return "";
            }
        }

        boolean singleDelim;
        char c = 0;
        if (delim.length() == 1) {
            singleDelim = true;
            c = delim.charAt(0);
        } else if (Utils.hasSurrogateCharacters(delim)) {
            return new ListTokenizer(s, delim).lastToken(includeEmptyFields);
        } else {
            singleDelim = false;
        }

        int lastDelimiter;
        // Shortens len past trailing delimiters so the last real item is found. "a,b,," ends up
        // searched as "a,b".
        if (!includeEmptyFields) {
            // drop trailing delimiters
            for (; len > 0; --len) {
                final char ch = s.charAt(len - 1);
                if (!singleDelim || ch != c) {
                    if (singleDelim || delim.indexOf(ch) <= -1) {
                        break;
                    }
                }
            }
            if (len == 0) {
                return "";
            }
        } else {
            // With empty fields, a trailing delimiter means the last item is empty.
            final char ch = s.charAt(len - 1);
            if ((singleDelim && ch == c) || (!singleDelim && delim.indexOf(ch) > -1)) {
                return "";
            }
        }

        // len marks "no delimiter found"; if it survives the backward search, the whole remaining
        // string is one item.
        lastDelimiter = len;

        for (int i = len - 1; i > -1; --i) {
            char ch = s.charAt(i);

            if ((singleDelim && ch == c) || (!singleDelim && delim.indexOf(ch) > -1)) {
                lastDelimiter = i;
                break;
            }
        }

        if (lastDelimiter == len) {
            return s.substring(0, len);
        }

        // For "a,b,," without empty fields, the backward scan stops at index 1 and returns "b".
        return s.substring(lastDelimiter + 1, len);
    }

    /**
     * Counts items with empty ones collapsed.
     */
    public static int ListLen(final String s, final String delim) {
        return ListLen(s, delim, false);
    }

    /**
     * Counts items: each delimiter that closes an item adds one, and a final item adds one more.
     * If an empty delimiter reaches the scan, no character matches, so a non-empty string counts
     * as one item.
     */
    public static int ListLen(final String s, final String delim, final boolean includeEmptyFields) {

        boolean singleDelim;
        char c = 0;
        int len = s.length();

        if (delim.length() == 1) {
            singleDelim = true;
            c = delim.charAt(0);
        } else if (Utils.hasSurrogateCharacters(delim)) {
            return new ListTokenizer(s, delim).count(includeEmptyFields);
        } else {
            singleDelim = false;
        }

        int lastDelimiter = -1;
        int count = 0;

        for (int i = 0; i < len; i++) {
            final char ch = s.charAt(i);

            if ((singleDelim && ch == c) || (!singleDelim && delim.indexOf(ch) > -1)) {
                // Leading and repeated delimiters add nothing without empty fields. With them,
                // "a,,b," counts 3 delimiters plus the trailing empty item, giving 4.
                if (!includeEmptyFields && (lastDelimiter + 1 == i)) {
                    lastDelimiter = i;
                } else {
                    ++count;
                    lastDelimiter = i;
                }
            }
        }

        // Without empty fields, no unterminated final item exists when s ends in a delimiter, and
        // an empty s also returns 0 here because -1 >= -1. With empty fields, "" counts as one
        // empty item.
        if (lastDelimiter >= len - 1 && !includeEmptyFields) {
            return count;
        }

        return count + 1;
    }

    /**
     * Puts val in front with the first character of delim as separator. An empty s gets no
     * separator, so the result is just val.
     */
    public static String ListPrepend(String s, String val, String delim) {
        if (delim.length() > 1) {
            delim = delim.substring(0, 1);
        }
        if (s.length() == 0) {
            delim = "";
        }

        return val + delim + s;
    }

    /**
     * Applies the same empty-field stripping to val as the four-argument ListAppend before
     * prepending it.
     */
    public static String ListPrepend(String s, String val, String delim, boolean includeEmptyFields) {
        if (!includeEmptyFields) {
            if (val.length() == 0) {
                return s;
            }

            if (Utils.hasSurrogateCharacters(delim)) {
                val = new ListTokenizer(val, delim).removeEmptyFields();
            } else {
                val = filterEmptyFields(val, delim);
            }

            if (val.length() == 0) {
                return s;
            }
        }

        if (delim.length() > 1) {
            delim = delim.substring(0, 1);
        }
        if (s.length() == 0) {
            delim = "";
        }
        return val + delim + s;
    }

    /*
     * ListQualify function
     * returns the string after qualifying the listitems with the qualifier name.
     * 
     */
    public static String ListQualify(String list, String qual, String d, String elements, boolean includeEmptyFields) {
        // "char" quotes only non-numeric items and "all" quotes every item, compared
        // case-insensitively. Any other elements value raises ListQualifyElementsException.
        if (elements.equalsIgnoreCase("char")) {
            return ListQualifyStrings(list, qual, d, includeEmptyFields);
        }
        if (elements.equalsIgnoreCase("all")) {
            return ListQualifyAll(list, qual, d, includeEmptyFields);
        }
        throw new coldfusion.runtime.ListQualifyElementsException(elements);
    }

    /*
     * ListQualify function
     * returns the string after qualifying the listitems with the qualifier name.
     * 
     */
    public static String ListQualifyAll(String list, String qual, String d, boolean includeEmptyField) {
        // Only the first character of d separates items in the result. An empty d fails here with
        // StringIndexOutOfBoundsException before the qual check.
        String reald = d.substring(0, 1);
        // StringBuffer has original list length * 1.5 as it's inital capacity.
        // This is to avoid repeated reallocation of memory when length reaches the capacity.

        StringBuffer result = new StringBuffer((list.length() * 3 / 2));
        // An empty qualifier leaves the list exactly as given.
        if (qual.length() == 0) {
            return list;
        }

        if (!includeEmptyField) {

            // Every character of d splits and empty items vanish, so "a,,b" with qual "'" gives
            // "'a','b'".
            StringTokenizer t = new StringTokenizer(list, d);

            boolean started = false;

            while (t.hasMoreTokens()) {
                String token = t.nextToken();
                if (started) {
                    result.append(reald);
                }
                result.append(qual).append(token).append(qual);
                started = true;
            }
        } else {
            // With empty fields, only the first character of d splits, trailing empties are kept,
            // and items are rejoined with the full d. "a,," gives "'a','',''".
            reald = escapeDelim(reald, false);
            String[] tokens = list.split(reald, -1);
            boolean started = false;
            for (int i = 0; i < tokens.length; i++) {
                if (started) {
                    result.append(d);
                }
                result.append(qual).append(tokens[i]).append(qual);
                started = true;

            }
        }

        return result.toString();
    }

    /*
     * ListQualifyStrings function
     * returns the string after qualifying only non numeric listitems with the qualifier name.
     * 
     */
    static String ListQualifyStrings(String list, String qual, String d, boolean includeEmptyField) {

        // Shares the splitting and joining rules of ListQualifyAll, but leaves numeric items
        // unquoted.
        String reald = d.substring(0, 1);
        StringBuffer result = new StringBuffer((list.length() * 3 / 2));
        if (qual.length() == 0) {
            return list;
        }

        if (!includeEmptyField) {

            StringTokenizer t = new StringTokenizer(list, d);

            while (t.hasMoreTokens()) {

                String token = t.nextToken();
                // A non-empty result marks that an item was already written. Every item writes at
                // least qual twice or a non-empty number, so this works as a started flag.
                if (result.length() > 0) {
                    result.append(reald);
                }
                try {
                    // NumberFormatException is an IllegalArgumentException, so any text
                    // Double.parseDouble rejects is quoted. Forms it accepts, such as "1e3", "NaN"
                    // or " 5 ", stay bare, while an empty item becomes qual+qual.
                    Double.parseDouble(token);
                    result.append(token);
                } catch (IllegalArgumentException ex) {
                    result.append(qual).append(token).append(qual);
                }

            }
        } else {

            reald = escapeDelim(reald, false);
            String tokens[] = list.split(reald, -1);

            for (int i = 0; i < tokens.length; i++) {

                if (result.length() > 0) {
                    result.append(d);
                }
                try {
                    Double.parseDouble(tokens[i]);
                    result.append(tokens[i]);
                } catch (IllegalArgumentException ex) {
                    result.append(qual).append(tokens[i]).append(qual);
                }

            }
        }
        return result.toString();
    }

    /**
     * Returns everything after the first item, or "" when no delimiter closes one. If an empty
     * delimiter reaches the scan, nothing matches and "" results.
     */
    public static String ListRest(final String s, final String delim, final boolean includeEmptyFields) {
        boolean singleDelim;
        char c = 0;
        int len = s.length();

        if (delim.length() == 1) {
            singleDelim = true;
            c = delim.charAt(0);
        } else if (Utils.hasSurrogateCharacters(delim)) {
            return new ListTokenizer(s, delim).restOfList(includeEmptyFields);
        } else {
            singleDelim = false;
        }

        int lastDelimiter = -1;

        for (int i = 0; i < len; i++) {
            final char ch = s.charAt(i);

            if ((singleDelim && ch == c) || (!singleDelim && delim.indexOf(ch) > -1)) {

                // Without empty fields, leading delimiters are skipped. Then the whole run after
                // the first item is skipped too: ",a,,b,c" closes "a" at 2, moves past index 3,
                // and returns "b,c".
                if (includeEmptyFields || (lastDelimiter + 1) != i) {

                    if (!includeEmptyFields) {
                        while ((i + 1) < len) {
                            final char ch1 = s.charAt(i + 1);
                            if (!singleDelim || ch1 != c) {
                                if (singleDelim || delim.indexOf(ch1) <= -1) {
                                    break;
                                }
                            }
                            ++i;
                        }
                    }

                    // With empty fields, the text right after the first delimiter is returned as
                    // is, so "a,,b" gives ",b".
                    if (i < len) {

                        return s.substring(i + 1);
                    }

                } else {
                    lastDelimiter = i;
                }
            }
        }

        return "";
    }

    /**
     * Both the Predicate and the UDF path join the kept items with the first character of delim.
     */
    public static String ListFilter(String list, Object callback, String delim, boolean includeEmptyFields) {
        // Splitting goes through getList. Without empty fields, every character of delim splits
        // and empty items are already gone.
        List tokens = getList(list, delim, includeEmptyFields);

        if (callback instanceof Predicate) {
            return ArrayUtil.ArrayToList(tokens.stream().filter((Predicate) callback).toList(), String.valueOf(delim.charAt(0)));
        }

        boolean isUDF = callback instanceof UDFMethod;
        // UDF callbacks run against the page of the current request, taken from the thread's
        // FusionContext.
        FusionContext fusionContext = FusionContext.getCurrent();
        CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
        boolean started = false;
        StringBuilder resultList = new StringBuilder();

        for (int i = 0; i < tokens.size(); i++) {
            // A UDF gets the item, its 1-based index, the split list, delim and the flag. Any
            // other callback gets only the item.
            Object[] args = getArgsForListOperations(tokens, isUDF, i, delim, includeEmptyFields);
            String token = (String) args[0];

            // This also drops items made of whitespace alone, which getList keeps.
            if (!includeEmptyFields && "".equals(token.trim())) {
                continue;
            }
            try {
                Object retVal = CFPage._invokeUDF(callback, Utils.getCallbackName(callback, isUDF), cfpage, args);
                // The callback must give a value Cast._boolean can read. Null, and the two boolean
                // conversion failures, all map to InvalidReturnTypeForListFilterException.
                if (retVal == null) {
                    throw new InvalidReturnTypeForListFilterException();
                } else if (Cast._boolean(retVal)) {

                    // Separators go only between kept items, and not in front of a token equal to
                    // delim.
                    if (started && !token.equals(delim)) {
                        // Append delimiter when started and token is not
                        // delimiter to avoid inconsitencies with delimiter when
                        // operating with empty values
                        resultList.append(delim.charAt(0));
                    }
                    resultList.append(token);
                    started = true;
                }
            } catch (Cast.BooleanConversionException ex) {
                throw new InvalidReturnTypeForListFilterException();
            } catch (Cast.BooleanStringConversionException ex) {
                throw new InvalidReturnTypeForListFilterException();
            } catch (Throwable throwable) {
                throw new RuntimeWrapper(throwable);
            }
        }
        return resultList.toString();
    }

    /**
     * A token is valid unless it is exactly one character that appears in delim. "ab" is valid for
     * any delim, while "," is not for ",;".
     */
    private static boolean isValidToken(String token, String delim) {
        return (token.length() != 1 || delim.indexOf(token) <= -1);
    }

    /**
     * Replaces the item at 1-based pos with val. With an empty delimiter and empty fields, each
     * character is an item, and pos len+1 appends val. Without empty fields, the whole non-empty
     * string is item 1.
     */
    public static String ListSetAt(final String s, final int pos, final String val, final String delim, final boolean includeEmptyFields) {
        int len = s.length();

        if (delim.isEmpty()) {
            if (includeEmptyFields) {
                if (pos > len + 1) {
                    throw new InvalidListIndexException("ListSetAt", pos, len + 1);
                } else if (pos == len + 1) {
                    return s + val;
                } else {
                    return s.substring(0, pos - 1) + val + s.substring(pos);
                }
            } else {
                if (pos == 1 && len > 0) {
                    return val;
                }
                throw new InvalidListIndexException("ListSetAt", pos, len > 0 ? 1 : 0);
            }
        }

        boolean singleDelim;
        char c = 0;
        if (delim.length() == 1) {
            singleDelim = true;
            c = delim.charAt(0);
        } else if (Utils.hasSurrogateCharacters(delim)) {
            return new ListTokenizer(s, delim).setToken(pos, val, includeEmptyFields);
        } else {
            singleDelim = false;
        }

        // An empty list has only the empty item under includeEmptyFields. Setting it yields val
        // followed by a delimiter.
        if (len == 0) {
            if (includeEmptyFields && (pos == 1)) {
                return val + delim.charAt(0);
            }
            throw new InvalidListIndexException("ListSetAt", pos, 0);
        }

        int lastDelimiter = -1;
        int count = 0;

        for (int i = 0; i < len; i++) {
            final char ch = s.charAt(i);

            if ((singleDelim && ch == c) || (!singleDelim && delim.indexOf(ch) > -1)) {

                if (!includeEmptyFields && (lastDelimiter + 1 == i)) {
                    lastDelimiter = i;
                } else {
                    if (++count == pos) {
                        // Without empty fields, the delimiter run after the replaced item is
                        // consumed, then rewritten as one first-character delimiter. A run
                        // reaching the end is dropped, so "a,,b" at pos 1 gives "x,b" and "a,,"
                        // gives "x".
                        if (!includeEmptyFields) {

                            int k = i;

                            for (int j = i + 1; j < len; j++) {
                                char ch1 = s.charAt(j);

                                if (!singleDelim || ch1 != c) {
                                    if (singleDelim || delim.indexOf(ch1) <= -1) {
                                        break;
                                    }
                                }
                                ++i;
                            }

                            return s.substring(0, lastDelimiter + 1) + val
                                    + (i == len - 1 ? "" : delim.charAt(0) + s.substring(i + 1));
                        } else {
                            // With empty fields, the delimiter at i is kept as is, so "a,b" at pos
                            // 1 gives "x,b".
                            return s.substring(0, lastDelimiter + 1) + val + s.substring(i);
                        }
                    }

                    lastDelimiter = i;
                }
            }
        }

        // No delimiter in a non-empty s means a single item, replaced only for pos 1.
        if (lastDelimiter == -1) {
            if (len > 0) {
                if (++count == pos) {
                    return val;
                }
            }
        } else {
            // The unterminated last item is replaced in place, keeping everything through the
            // delimiter before it.
            if (lastDelimiter < len - 1 && ++count == pos) {
                return s.substring(0, lastDelimiter + 1) + val;
            }
            // A trailing delimiter under includeEmptyFields leaves one empty last item, and
            // setting it appends val plus a delimiter: "a," at pos 2 gives "a,x,".
            if (lastDelimiter == len - 1 && includeEmptyFields && ++count == pos) {
                return s + val + delim.charAt(0);
            }
        }

        throw new InvalidListIndexException("ListSetAt", pos, count);
    }

    /**
     * Splits with getList, sorts in place by type and order through ArrayUtil.ArraySort, then
     * rejoins with only the first character of the delimiter.
     */
    public static String ListSort(String list, String type, String order, String delimiter, boolean includeEmptyField, boolean localeSensitive) {
        List array = getList(list, delimiter, includeEmptyField);
        ArrayUtil.ArraySort(array, type, order, localeSensitive);
        if (delimiter.length() > 1) {
            delimiter = delimiter.substring(0, 1);
        }
        return ArrayUtil.ArrayToList(array, delimiter);
    }

    public static String ListSort(String list, Object sortFunc, String delimiter, boolean includeEmptyField) {
        // Only a callable that Utils.isCFMethod accepts can serve as the comparator; anything else
        // raises InvalidSortingCriteriaException before the list is split.
        if (!Utils.isCFMethod(sortFunc)) {
            throw new CFPage.InvalidSortingCriteriaException();
        }
        List array = getList(list, delimiter, includeEmptyField);
        ArrayUtil.ArraySort(array, sortFunc);
        if (delimiter.length() > 1) {
            delimiter = delimiter.substring(0, 1);
        }
        return ArrayUtil.ArrayToList(array, delimiter);
    }

    /**
     * Calls the callback once per item in list order and returns nothing. A UDF's failures come
     * back wrapped in RuntimeWrapper.
     */
    public static void ListEach(String list, Object callback, String delimiter, boolean includeEmptyField) {
        List array = getList(list, delimiter, includeEmptyField);
        if (callback instanceof Consumer) {
            array.forEach((Consumer) callback);
        } else {
            boolean isUDF = callback instanceof UDFMethod;
            FusionContext fusionContext = FusionContext.getCurrent();
            CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
            for (int i = 0; i < array.size(); i++) {
                Object[] args = getArgsForListOperations(array, isUDF, i, delimiter, includeEmptyField);
                try {
                    CFPage._invokeUDF(callback, Utils.getCallbackName(callback, isUDF), cfpage, args);
                } catch (Throwable throwable) {
                    throw new RuntimeWrapper(throwable);
                }
            }
        }
    }

    public static String ListMap(String list, Object callback, String delimiter, boolean includeEmptyField) {
        List array = getList(list, delimiter, includeEmptyField);
        // Replaced outright when the callback is a Function; only the UDF path adds to this Array.
        List result = new Array(1, array.size());
        if (callback instanceof Function) {
            result = array.stream().map((Function) callback).toList();
        } else {
            boolean isUDF = callback instanceof UDFMethod;
            FusionContext fusionContext = FusionContext.getCurrent();
            CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
            for (int i = 0; i < array.size(); i++) {
                try {
                    Object[] args = getArgsForListOperations(array, isUDF, i, delimiter, includeEmptyField);
                    Object retVal = CFPage._invokeUDF(callback, Utils.getCallbackName(callback, isUDF), cfpage, args);
                    result.add(retVal);
                } catch (Throwable throwable) {
                    throw new RuntimeWrapper(throwable);
                }
            }
        }
        // Rejoins with the full delimiter string, unlike ListSort, which keeps only its first
        // character.
        return ArrayUtil.ArrayToList(result, delimiter);
    }

    /**
     * Folds the items into one value starting from initialValue. reverseOrder walks from the last
     * item to the first.
     */
    public static Object ListReduce(String list, Object callback, Object initialValue, String delimiter,
            boolean includeEmptyField, boolean reverseOrder) {

        List array = getList(list, delimiter, includeEmptyField);

        if (callback instanceof BinaryOperator) {
            if (reverseOrder) {
                // Reversing the fresh list from getList in place lets the stream reduce see the
                // items backwards.
                Collections.reverse(array);
            }
            return array.stream().reduce(initialValue, (BinaryOperator) callback);
        }

        boolean isUDF = callback instanceof UDFMethod;
        FusionContext fusionContext = FusionContext.getCurrent();
        CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
        String callbackName = Utils.getCallbackName(callback, isUDF);

        // The args array is reused on every call. A UDF gets accumulator, item, 1-based index, the
        // original list string, delimiter and flag; any other callback gets only accumulator and
        // item.
        Object[] args = isUDF ? new Object[] { null, null, null, list, delimiter, includeEmptyField } : new Object[2];
        Object result = initialValue;
        int begin = reverseOrder ? array.size() - 1 : 0;
        int end = reverseOrder ? -1 : array.size();
        int increment = reverseOrder ? -1 : 1;

        for (int i = begin; i != end; i += increment) {
            try {
                args[0] = result;
                args[1] = array.get(i);
                if (args.length >= 3) {
                    // The index is the item's position in the original order. Reversing "a,b,c"
                    // makes the first call receive "c" with index 3.
                    args[2] = i + 1;
                }
                result = CFPage._invokeUDF(callback, callbackName, cfpage, args);
            } catch (Throwable throwable) {
                throw new RuntimeWrapper(throwable);
            }
        }
        return result;
    }

    /*
     * List trim function
     *
     */
    public static String ListTrim(String s, String delim) {
        // Every character of delim splits, and StringTokenizer drops empty items.
        StringTokenizer tokenizer = new StringTokenizer(s, delim);
        StringBuffer buff = new StringBuffer(s.length());

        boolean start = false;

        // Items are rejoined with only the first delimiter character. An empty delim throws
        // StringIndexOutOfBoundsException here.
        char delimChar = delim.charAt(0);

        while (tokenizer.hasMoreTokens()) {
            if (start) {
                buff.append(delimChar);
            }
            // Items are trimmed but never dropped after trimming: "a, ,b" gives "a,,b".
            String token = tokenizer.nextToken().trim();
            buff.append(token);
            start = true;
        }

        return buff.toString();
    }

    public static Array ListToArray(String s, String delimiter) {
        return ListToArray(s, delimiter, false);
    }

    public static Array ListToArray(String s, String delimiter, boolean includeEmptyFields) {

        return ListToArray(s, delimiter, includeEmptyFields, false);
    }

    /**
     * multiCharDelim makes the whole delimiter string one separator; otherwise any of its
     * characters splits.
     */
    public static Array ListToArray(String s, String delimiter, boolean includeEmptyFields, boolean multiCharDelim) {

        Array a = new Array(1);
        delimiter = escapeDelim(delimiter, multiCharDelim);

        // split drops trailing empty strings by default, the -1 limit keeps them.
        String tokens[] = s.split(delimiter, -1);

        // with an empty delimiter, an empty string is added at the start of the array
        // if the string does not start with an empty token.
        if (includeEmptyFields && "".equals(delimiter) && !("".equals(tokens[0]))) {
            a.add("");
        }

        for (int i = 0; i < tokens.length; i++) {
            // Without empty fields, every empty string from split is skipped, including leading
            // and trailing ones.
            if (!includeEmptyFields && "".equals(tokens[i])) {
                continue;
            }

            a.add(tokens[i]);
        }

        return a;
    }

    /**
     * Escapes delimiter and turns it into a regex for splitting.
     */
    static String escapeDelim(String delim, boolean multiCharDelim) {
        // Builds a regex for String.split. Each character is backslash-escaped when it is a regex
        // metacharacter, then the characters are either chained as one literal sequence or joined
        // with "|" so any one of them matches. For ".|" the alternation form is \.|\| and an empty
        // delim gives "".
        String escapedDelim = "";
        int size = delim.length();

        for (int i = 0; i < size; i++) {
            char delimChar = delim.charAt(i);
            String escapedChar = isRegexChar(delimChar) ? "\\" + delimChar : String.valueOf(delimChar);

            if (i == 0) {
                escapedDelim = escapedChar;
            } else {
                if (multiCharDelim) {
                    escapedDelim += escapedChar;
                } else {
                    escapedDelim += "|" + escapedChar;
                }
            }
        }

        return escapedDelim;
    }

    /**
     * Returns true if character is a regex character.
     */
    private static boolean isRegexChar(char delimChar) {

        return delimChar == '|' || delimChar == '$' || delimChar == '^' || delimChar == '+'
                || delimChar == '?' || delimChar == '{' || delimChar == '}' || delimChar == '*'
                || delimChar == '.' || delimChar == '[' || delimChar == ']' || delimChar == '('
                || delimChar == ')' || delimChar == '\\';
    }

    public static List getList(String s, String delimiters) {
        return getList(s, delimiters, false);
    }

    /**
     * Without empty fields, every character of delimiters splits and empty items are dropped. With
     * them, escapeDelim plus split with -1 keeps leading, inner and trailing empty items, so ""
     * gives one empty item.
     */
    public static List getList(String s, String delimiters, boolean includeEmptyFields) {
        List list = new ArrayList();
        if (!includeEmptyFields) {
            StringTokenizer t = new StringTokenizer(s, delimiters);
            while (t.hasMoreTokens()) {
                list.add(t.nextToken());
            }
        } else {
            delimiters = ListFunc.escapeDelim(delimiters, false);
            String[] tokens = s.split(delimiters, -1);
            for (int i = 0; i < tokens.length; i++) {
                if (tokens[i] != null) {
                    list.add(tokens[i]);
                } else {
                    list.add("");
                }
            }
        }
        return list;
    }

    /**
     * Counts the items exactly equal to val, case-sensitively. Empty items are always skipped, and
     * an empty val or delimiter gives 0.
     */
    public static int ListValueCount(final String s, final String val, final String delim) {
        int vLen = val.length();

        if (vLen == 0 || delim.length() == 0) {
            return 0;
        }

        boolean singleDelim;
        char c = 0;
        if (delim.length() == 1) {
            singleDelim = true;
            c = delim.charAt(0);
        } else if (Utils.hasSurrogateCharacters(delim)) {
            return new ListTokenizer(s, delim).valueCount(val);
        } else {
            singleDelim = false;
        }

        int lastDelimiter = -1;
        int count = 0;

        int len = s.length();

        for (int i = 0; i < len; i++) {
            final char ch = s.charAt(i);

            if ((singleDelim && ch == c) || (!singleDelim && delim.indexOf(ch) > -1)) {

                if ((lastDelimiter + 1) == i) {
                    lastDelimiter = i;
                } else {
                    // An item is compared only when its length equals val's: "a,b,a,,a" with "a"
                    // counts 3.
                    if (vLen == i - lastDelimiter - 1) {
                        if (s.regionMatches(lastDelimiter == -1 ? 0 : lastDelimiter + 1, val, 0, vLen)) {
                            ++count;
                        }
                    }
                    lastDelimiter = i;
                }
            }
        }

        // The item after the final delimiter is lastDelimiter+1 to len-1, or all of s when no
        // delimiter was seen.
        if ((lastDelimiter < len - 1) && (vLen == (lastDelimiter == -1 ? len : len - lastDelimiter - 1))) {
            if (s.regionMatches(lastDelimiter == -1 ? 0 : lastDelimiter + 1, val, 0, vLen)) {
                return count + 1;
            }
        }

        return count;
    }

    /**
     * Uppercases the list and value before counting; the delimiter goes through unchanged.
     */
    public static int ListValueCountNoCase(String s, String subs, String d) {

        return ListValueCount(s.toUpperCase(), subs.toUpperCase(), d);
    }

    /**
     * Drops empty items from val while keeping single delimiters between real items. ",x,,y,"
     * gives "x,y," in the loop, and the trailing comma is then removed to give "x,y".
     */
    private static String filterEmptyFields(String val, String delim) {
        StringBuilder builder = new StringBuilder();
        int lastDelimiter = -1;
        int valLength = val.length();
        for (int i = 0; i < valLength; i++) {
            char c = val.charAt(i);
            if (delim.indexOf(c) > -1) {
                // A delimiter is written only when it ends a non-empty item, so leading and
                // doubled delimiters disappear.
                if (!ListFunc.isEmptyField(lastDelimiter, i)) {
                    builder.append(c);
                }
                lastDelimiter = i;
            } else {
                builder.append(c);// appending every time, to avoid the
                // complicated logic to decide whether to
                // bother appending or not. But do an extra
                // delete char before returning the string,
                // if string ends with delimiter.
            }
        }

        // If val ends with a delimiter, the last character in the builder is the delimiter written
        // after the final item, and it is removed.
        if (builder.length() > 0 && delim.indexOf(val.charAt(valLength - 1)) > -1) {
            builder.deleteCharAt(builder.length() - 1);
        }

        return builder.toString();
    }

    /**
     * A delimiter closes an empty field when it sits at index 0 or directly after the previous
     * delimiter.
     */
    private static boolean isEmptyField(int lastDelimiterPosition, int currentDelimPosition) {
        if (lastDelimiterPosition == -1) {
            // this means we are dealing with first element of the string
            if (currentDelimPosition == 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return lastDelimiterPosition + 1 == currentDelimPosition;
        }
    }

    /**
     * The defaultDelim parameter carries the caller's delimiter, not the class field. UDFs get a
     * five-element array, where index 2 is the split List, unlike the list string that ListReduce,
     * ListSome and ListEvery pass.
     */
    private static Object[] getArgsForListOperations(List list, boolean isUDFMethod, int index, String defaultDelim,
            boolean includeEmptyFields) {

        Object value = list.get(index);
        Object[] params;

        if (isUDFMethod) {
            params = new Object[5];
            params[1] = index + 1;
            params[2] = list;
            params[3] = defaultDelim;
            params[4] = includeEmptyFields;
        } else {
            params = new Object[1];
        }
        params[0] = value;
        return params;
    }

    /**
     * Returns true at the first item for which the callback gives true, or false when none does,
     * including for an empty list.
     */
    public static boolean ListSome(String list, Object callback, String delimiter, boolean includeEmptyField) {
        List array = getList(list, delimiter, includeEmptyField);

        if (callback instanceof Predicate) {
            return array.stream().anyMatch((Predicate) callback);
        }

        boolean isUDF = callback instanceof UDFMethod;
        FusionContext fusionContext = FusionContext.getCurrent();
        CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
        String callbackName = Utils.getCallbackName(callback, isUDF);

        // The args array is reused, with slot 0 as the item and slot 1 as the 1-based index for
        // UDFs.
        Object[] args = isUDF ? new Object[] { null, null, list, delimiter, includeEmptyField } : new Object[] { null };
        for (int i = 0; i < array.size(); i++) {
            try {
                args[0] = array.get(i);
                if (args.length >= 2) {
                    args[1] = i + 1;
                }
                Object retVal = CFPage._invokeUDF(callback, callbackName, cfpage, args);

                if (retVal == null) {
                    throw new InvalidReturnTypeForListSomeException();
                } else if (Cast._boolean(retVal)) {
                    return true;
                }
            } catch (Cast.BooleanConversionException ex) {
                throw new InvalidReturnTypeForListSomeException();
            } catch (Cast.BooleanStringConversionException ex) {
                throw new InvalidReturnTypeForListSomeException();
            } catch (Throwable throwable) {
                // NeoException failures pass through unwrapped, while other throwables are wrapped
                // in RuntimeWrapper.
                if (throwable instanceof coldfusion.runtime.NeoException) {
                    throw (NeoException) throwable;
                }
                throw new RuntimeWrapper(throwable);
            }
        }
        return false;
    }

    /**
     * Returns false at the first item the callback rejects, or true when all pass, including for
     * an empty list.
     */
    public static boolean ListEvery(String list, Object callback, String delimiter, boolean includeEmptyField) {
        List array = getList(list, delimiter, includeEmptyField);

        if (callback instanceof Predicate) {
            return array.stream().allMatch((Predicate) callback);
        }

        boolean isUDF = callback instanceof UDFMethod;
        FusionContext fusionContext = FusionContext.getCurrent();
        CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
        String callbackName = Utils.getCallbackName(callback, isUDF);

        // Same reused argument layout as ListSome.
        Object[] args = isUDF ? new Object[] { null, null, list, delimiter, includeEmptyField } : new Object[] { null };
        for (int i = 0; i < array.size(); i++) {
            try {
                args[0] = array.get(i);
                if (args.length >= 2) {
                    args[1] = i + 1;
                }
                Object retVal = CFPage._invokeUDF(callback, callbackName, cfpage, args);
                if (retVal == null) {
                    throw new InvalidReturnTypeForListEveryException();
                } else if (!Cast._boolean(retVal)) {
                    return false;
                }
            } catch (Cast.BooleanConversionException ex) {
                throw new InvalidReturnTypeForListEveryException();
            } catch (Cast.BooleanStringConversionException ex) {
                throw new InvalidReturnTypeForListEveryException();
            } catch (Throwable throwable) {
                if (throwable instanceof coldfusion.runtime.NeoException) {
                    throw (NeoException) throwable;
                }
                throw new RuntimeWrapper(throwable);
            }
        }
        return true;
    }

    /**
     * Raised by ListFilter when a callback result is null or cannot be read as a boolean.
     */
    public static class InvalidReturnTypeForListFilterException extends ApplicationException {
    }

    /**
     * Raised by ListSome when a callback result is null or cannot be read as a boolean.
     */
    public static class InvalidReturnTypeForListSomeException extends ApplicationException {
    }

    /**
     * Raised by ListEvery when a callback result is null or cannot be read as a boolean.
     */
    public static class InvalidReturnTypeForListEveryException extends ApplicationException {
    }
}

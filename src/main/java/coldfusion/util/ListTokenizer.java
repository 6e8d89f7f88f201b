/*
 * Splits the list once, in the constructor, into the start and end offsets of every field,
 * stepping by code point and closing a field at each delimiter. Every query then asks items() for
 * either all fields or only the non-empty ones and works on those offsets, so positions and edits
 * refer to the same view of the list. Edits return a new string built from substrings of the
 * original, and the tokenizer itself never changes.
 */
package coldfusion.util;

import coldfusion.runtime.InvalidListIndexException;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a CFML list at its delimiters by whole code points, so that delimiters (and items)
 * holding characters outside the Basic Multilingual Plane, stored as surrogate pairs, are seen
 * as one character each. The list functions use it when a delimiter holds such a character; it
 * follows their rules: every code point of the delimiter string is a delimiter, positions are
 * 1-based, and empty items count only when includeEmptyFields is set.
 */
public class ListTokenizer
{
    private final String list;
    private final String firstDelimiter;
    /** Start and end (exclusive) of every field, empty ones included. */
    private final List<int[]> fields = new ArrayList<>();

    public ListTokenizer(String list, String delimiters)
    {
        this.list = list;
        // The first delimiter, taken as a whole code point, is what insertToken puts after the new
        // item; an empty delimiter string gives an empty one.
        this.firstDelimiter = delimiters.isEmpty() ? "" : new String(Character.toChars(delimiters.codePointAt(0)));
        int start = 0;
        for (int i = 0; i < list.length(); ) {
            int cp = list.codePointAt(i);
            int next = i + Character.charCount(cp);
            // String.indexOf(int) finds a supplementary code point as its surrogate pair, so a
            // delimiter outside the BMP matches as one character.
            if (delimiters.indexOf(cp) != -1) {
                fields.add(new int[] { start, i });
                start = next;
            }
            i = next;
        }
        // The last field runs to the end of the list, so n delimiters always give n+1 fields:
        // "a,,b" gives a, an empty field and b, and "" gives one empty field.
        fields.add(new int[] { start, list.length() });
    }

    private List<int[]> items(boolean includeEmptyFields)
    {
        // The shared field list itself is returned here, so callers only read it.
        if (includeEmptyFields)
            return fields;
        List<int[]> items = new ArrayList<>();
        for (int[] f : fields) {
            if (f[1] > f[0])
                items.add(f);
        }
        return items;
    }

    private String text(int[] f)
    {
        return list.substring(f[0], f[1]);
    }

    private int[] item(String function, int pos, List<int[]> items)
    {
        // Positions are checked against the chosen view, so the same position can be valid with
        // empty fields and out of range without them.
        if (pos < 1 || pos > items.size())
            throw new InvalidListIndexException(function, pos, items.size());
        return items.get(pos - 1);
    }

    public int count(boolean includeEmptyFields)
    {
        return items(includeEmptyFields).size();
    }

    /** The items joined by the delimiter that followed each; leading, repeated and trailing delimiters go. */
    public String removeEmptyFields()
    {
        List<int[]> items = items(false);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            int[] f = items.get(i);
            out.append(text(f));
            if (i < items.size() - 1)
                out.appendCodePoint(list.codePointAt(f[1]));
        }
        return out.toString();
    }

    /** The position of the first item that holds subs, or 0; an empty subs matches nothing. */
    public int containsToken(String subs, boolean includeEmptyFields)
    {
        if (subs.isEmpty())
            return 0;
        List<int[]> items = items(includeEmptyFields);
        for (int i = 0; i < items.size(); i++) {
            // Matching is by substring within each item, so "ab" is found in the item "cab".
            if (text(items.get(i)).contains(subs))
                return i + 1;
        }
        return 0;
    }

    /** The position of the first item equal to val (case counts), or 0. */
    public int findToken(String val, boolean includeEmptyFields)
    {
        List<int[]> items = items(includeEmptyFields);
        for (int i = 0; i < items.size(); i++) {
            if (text(items.get(i)).equals(val))
                return i + 1;
        }
        return 0;
    }

    /** The position of the last item equal to val (case counts), or 0. */
    public int findLastToken(String val, boolean includeEmptyFields)
    {
        List<int[]> items = items(includeEmptyFields);
        for (int i = items.size() - 1; i >= 0; i--) {
            if (text(items.get(i)).equals(val))
                return i + 1;
        }
        return 0;
    }

    public String first(boolean includeEmptyFields)
    {
        List<int[]> items = items(includeEmptyFields);
        return items.isEmpty() ? "" : text(items.get(0));
    }

    public String lastToken(boolean includeEmptyFields)
    {
        List<int[]> items = items(includeEmptyFields);
        return items.isEmpty() ? "" : text(items.get(items.size() - 1));
    }

    public String getToken(int pos, boolean includeEmptyFields)
    {
        return text(item("ListGetAt", pos, items(includeEmptyFields)));
    }

    /** Everything from the second item on; "" when there is no second item. */
    public String restOfList(boolean includeEmptyFields)
    {
        List<int[]> items = items(includeEmptyFields);
        // The rest begins at the second item's own start, so the delimiters before it go while
        // later ones stay; ",a,,b" without empty fields gives "b".
        return items.size() < 2 ? "" : list.substring(items.get(1)[0]);
    }

    /** Replaces item pos with val; the delimiters stay as they are. */
    public String setToken(int pos, String val, boolean includeEmptyFields)
    {
        int[] f = item("ListSetAt", pos, items(includeEmptyFields));
        // Example: position 2 of "a,b,c" set to "x" gives "a,x,c".
        return list.substring(0, f[0]) + val + list.substring(f[1]);
    }

    /** Inserts val before item pos, followed by the first delimiter. */
    public String insertToken(int pos, String val, boolean includeEmptyFields)
    {
        int[] f = item("ListInsertAt", pos, items(includeEmptyFields));
        // Example: inserting "x" at 2 in "a;b" with delimiters ";," gives "a;x;b".
        return list.substring(0, f[0]) + val + firstDelimiter + list.substring(f[0]);
    }

    /**
     * Removes item pos with the delimiters up to the next item; the last item is cut off at the end
     * of the item before it.
     */
    public String deleteToken(int pos, boolean includeEmptyFields)
    {
        List<int[]> items = items(includeEmptyFields);
        int[] f = item("ListDeleteAt", pos, items);
        // For an item that isn't last, the cut runs from its start to the next item's start,
        // taking the delimiters after it: deleting 2 from "a,b,c" gives "a,c".
        if (pos < items.size())
            return list.substring(0, f[0]) + list.substring(items.get(pos)[0]);
        // For the last of several items, the list is kept up to the end of the item before it, so
        // deleting 3 from "a,b,c" gives "a,b" and any trailing delimiters go too.
        if (pos > 1)
            return list.substring(0, items.get(pos - 2)[1]);
        // When the only item is deleted, just what came before it is left, leading delimiters
        // included: ",a" without empty fields gives ",".
        return list.substring(0, f[0]);
    }

    /** How many non-empty items equal val (case counts). */
    public int valueCount(String val)
    {
        if (val.isEmpty())
            return 0;
        int n = 0;
        // Only non-empty items are scanned, and an empty val has already returned 0, so empty
        // fields never count here.
        for (int[] f : items(false)) {
            if (text(f).equals(val))
                n++;
        }
        return n;
    }
}

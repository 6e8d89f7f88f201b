/*
 * Hands characters to a lexer one at a time. BeginToken marks the start of a token, backup steps
 * pos back over characters already read, and GetImage and GetSuffix copy text out of the buffer.
 * readChar goes to the reader only when pos has reached the end of what was read, so a re-read
 * character keeps the line and column recorded the first time. After Done drops the reader, only
 * characters already buffered can be read.
 */
package coldfusion.compiler;

import java.io.IOException;
import java.io.Reader;

/**
 * The character stream the cfml40 token manager reads a page from. It reads the page's Reader on
 * demand and keeps every character read, with its line and column, so the token manager can back
 * up any distance and the parser can report positions. Lines end at \n, \r or \r\n; a tab counts
 * as one column.
 */
public class ASCII_CharStream implements CharStream
{
    private Reader reader;

    /**
     * The three arrays share indexes: buffer[i] is a character and lines[i] and columns[i] its
     * position. grow doubles all three together.
     */
    private char[] buffer = new char[4096];
    private int[] lines = new int[4096];
    private int[] columns = new int[4096];

    /** Number of characters read from the reader so far. */
    private int count;

    /** Index of the last character handed to the token manager, -1 before the first. */
    private int pos = -1;

    /** Index of the first character of the current token. */
    private int tokenBegin;

    private int line = 1;
    /**
     * Line and column of the newest character, updated before that character is stored.
     */
    private int column = 0;
    /**
     * A \r or \n advances the line only when the next character arrives, so a \r\n pair counts as
     * one line end.
     */
    private boolean prevCharIsCR;
    private boolean prevCharIsLF;

    private int tabSize = 1;
    private boolean trackLineColumn = true;

    public ASCII_CharStream(Reader reader)
    {
        this.reader = reader;
    }

    public char readChar() throws IOException
    {
        // After a backup, characters come from the buffer again without touching the reader.
        if (pos + 1 < count)
            return buffer[++pos];
        if (reader == null)
            throw new IOException("end of page");
        int c = reader.read();
        if (c == -1)
            throw new IOException("end of page");
        // Grows before storing, so count always indexes a free slot.
        if (count == buffer.length)
            grow();
        char ch = (char) c;
        updateLineColumn(ch);
        buffer[count] = ch;
        lines[count] = line;
        columns[count] = column;
        count++;
        // pos is now count - 1, the character just stored.
        return buffer[++pos];
    }

    private void grow()
    {
        int size = buffer.length * 2;
        char[] b = new char[size];
        System.arraycopy(buffer, 0, b, 0, count);
        buffer = b;
        int[] l = new int[size];
        System.arraycopy(lines, 0, l, 0, count);
        lines = l;
        int[] c = new int[size];
        System.arraycopy(columns, 0, c, 0, count);
        columns = c;
    }

    private void updateLineColumn(char c)
    {
        column++;
        if (prevCharIsLF) {
            prevCharIsLF = false;
            line++;
            column = 1;
        } else if (prevCharIsCR) {
            prevCharIsCR = false;
            if (c == '\n') {
                prevCharIsLF = true;
            } else {
                line++;
                column = 1;
            }
        }
        if (c == '\r') {
            prevCharIsCR = true;
        } else if (c == '\n') {
            prevCharIsLF = true;
        } else if (c == '\t' && tabSize > 1) {
            column--;
            column += (tabSize - (column % tabSize));
        }
    }

    public char BeginToken() throws IOException
    {
        // Stays -1 if the read throws, so getBeginLine and getBeginColumn then fall back to the
        // end position.
        tokenBegin = -1;
        char c = readChar();
        tokenBegin = pos;
        return c;
    }

    public void backup(int amount)
    {
        // Callers must keep amount no larger than pos + 1, so pos never falls below -1.
        pos -= amount;
    }

    public String GetImage()
    {
        // Copies from the token's first character through pos: tokenBegin 10 and pos 13 give 4
        // characters.
        return new String(buffer, tokenBegin, pos - tokenBegin + 1);
    }

    public char[] GetSuffix(int len)
    {
        char[] ret = new char[len];
        // The last len characters up to and including pos; len must not exceed pos + 1.
        System.arraycopy(buffer, pos - len + 1, ret, 0, len);
        return ret;
    }

    public void Done()
    {
        // Buffered characters can still be re-read after a backup, but readChar throws once pos
        // reaches count.
        reader = null;
    }

    @Deprecated
    public int getColumn()
    {
        return getEndColumn();
    }

    @Deprecated
    public int getLine()
    {
        return getEndLine();
    }

    /** Line of the last character read; 0 for an empty page. */
    public int getEndLine()
    {
        // Before any character has been handed out, pos is -1 and the line of the last buffered
        // character is used.
        return pos >= 0 ? lines[pos] : (count > 0 ? lines[count - 1] : 0);
    }

    public int getEndColumn()
    {
        return pos >= 0 ? columns[pos] : 0;
    }

    public int getBeginLine()
    {
        return tokenBegin >= 0 ? lines[tokenBegin] : getEndLine();
    }

    public int getBeginColumn()
    {
        return tokenBegin >= 0 ? columns[tokenBegin] : getEndColumn();
    }

    public void setTabSize(int i)
    {
        tabSize = i;
    }

    public int getTabSize()
    {
        return tabSize;
    }

    public boolean getTrackLineColumn()
    {
        return trackLineColumn;
    }

    public void setTrackLineColumn(boolean trackLineColumn)
    {
        this.trackLineColumn = trackLineColumn;
    }
}

/*
 * Decodes Base64 leniently by normalising the text and then handing it to the JDK decoder.
 */
package coldfusion.wddx;

import java.util.Base64;

/**
 * Base64 as CFML values carry binary data: decoding accepts the standard and the URL-safe
 * alphabets, line breaks and other whitespace, and missing padding.
 */
public class Base64Encoder
{
    private Base64Encoder()
    {
    }

    /** The bytes that the text encodes; IllegalArgumentException when it isn't Base64. */
    public static byte[] decode(String text)
    {
        StringBuilder clean = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c))
                continue;
            // The URL-safe characters - and _ are mapped to their standard equivalents + and /.
            clean.append(c == '-' ? '+' : c == '_' ? '/' : c);
        }
        // Padding is added up to a multiple of 4, so QQ becomes QQ==. A text with one leftover
        // character, such as QQQQQ, still fails in the decoder.
        while (clean.length() % 4 != 0)
            clean.append('=');
        return Base64.getDecoder().decode(clean.toString());
    }
}

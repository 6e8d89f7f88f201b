/*
 * Copies plain characters, turns '+' into a space, and gathers each run of valid %XX escapes into
 * bytes that are decoded together, so that a multi-byte character such as %C3%A9 becomes é rather
 * than two wrong characters.
 */
package coldfusion.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Decodes URL-encoded text (cookie values, query strings) leniently: '+' is a space and %XX a
 * byte of the UTF-8 (or given) encoding, while a '%' that doesn't start a valid escape is kept as
 * it is instead of failing, as browsers and hand-made cookies send such values.
 */
public class URLDecoder
{
    private URLDecoder()
    {
    }

    public static String decode(String s)
    {
        return decode(s, StandardCharsets.UTF_8);
    }

    public static String decode(String s, Charset charset)
    {
        // Text with neither '%' nor '+' is returned as the same object.
        if (s == null || (s.indexOf('%') == -1 && s.indexOf('+') == -1))
            return s;
        StringBuilder out = new StringBuilder(s.length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int i = 0;
        int len = s.length();
        while (i < len) {
            char c = s.charAt(i);
            // Both hex digits must lie inside the text: in 100% or a%4 the '%' is copied as it is,
            // while a%2Bb+c gives a+b c.
            if (c == '%' && i + 2 < len && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                bytes.reset();
                while (i + 2 < len && s.charAt(i) == '%' && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                    bytes.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                    i += 3;
                }
                out.append(new String(bytes.toByteArray(), charset));
            } else {
                out.append(c == '+' ? ' ' : c);
                i++;
            }
        }
        return out.toString();
    }

    private static int hex(char c)
    {
        return Character.digit(c, 16);
    }
}

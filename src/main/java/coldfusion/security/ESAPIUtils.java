/*
 * Static HTML encoding. Each character special to HTML becomes an entity, and control characters
 * other than tab, newline and return become the replacement character. The file-path variant turns
 * the encoded slashes back into slashes.
 */
package coldfusion.security;

/**
 * Encodes untrusted text for HTML output, as error messages that echo a request value or a file
 * path need.
 */
public class ESAPIUtils {

    private ESAPIUtils() {
    }

    /**
     * Escapes the characters that are special in HTML text and attributes. With canonicalize,
     * percent-escapes are decoded once first, so an encoded value cannot slip through as markup.
     */
    public static String encodeForHTML(String input, boolean canonicalize) {
        if (input == null) {
            return null;
        }
        String text = input;
        if (canonicalize) {
            try {
                // Decoding fails on a malformed escape such as "%zz", and the raw input is then
                // encoded instead. URLDecoder also turns '+' into a space.
                text = java.net.URLDecoder.decode(input, java.nio.charset.StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                text = input;
            }
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#x27;"); break;
                case '/': sb.append("&#x2f;"); break;
                default:
                    // Example: "a/<b>" becomes "a&#x2f;&lt;b&gt;", and a character such as 0x01
                    // becomes &#xfffd;.
                    if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') {
                        sb.append("&#xfffd;");
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Like encodeForHTML without decoding, but path separators stay readable.
     */
    public static String encodeForHTMLFilePath(String path) {
        String encoded = encodeForHTML(path, false);
        // An input "&#x2f;" comes out as "&amp;#x2f;", so every "&#x2f;" in the output stems from
        // a slash, and replacing it restores exactly the slashes.
        return encoded == null ? null : encoded.replace("&#x2f;", "/");
    }
}

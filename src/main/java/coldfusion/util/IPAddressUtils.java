/*
 * Classifies a string as an IP address literal. A strict pattern accepts dotted quads; a string
 * with a colon that passes a character filter is handed to InetAddress to be parsed as IPv6.
 */
package coldfusion.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * Tells IP address literals from host names, without any name lookup.
 */
public class IPAddressUtils
{
    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    private static final Pattern IPV6_CHARS = Pattern.compile("\\[?[0-9A-Fa-f:.]*(%[0-9A-Za-z]+)?\\]?");

    private IPAddressUtils()
    {
    }

    /** True when address is an IPv4 address (dotted quad) or an IPv6 address, bracketed or not. */
    public static boolean validateIPAdress(String address)
    {
        if (address == null || address.isEmpty())
            return false;
        if (IPV4.matcher(address).matches())
            return true;
        // A colon is required here, so host names and dotted strings with bad octets never reach
        // the parser; the filter also rejects letters other than a to f outside a % zone suffix.
        if (address.indexOf(':') == -1 || !IPV6_CHARS.matcher(address).matches())
            return false;
        String literal = address.startsWith("[") && address.endsWith("]") ? address.substring(1, address.length() - 1) : address;
        // Brackets are accepted only as one enclosing pair.
        if (literal.indexOf('[') != -1 || literal.indexOf(']') != -1)
            return false;
        // The 16-byte check keeps only IPv6 results; a form that Java turns into an IPv4 address
        // counts as false.
        try {
            // only IPv6 literals reach here, and a literal is parsed, never looked up
            return InetAddress.getByName(literal).getAddress().length == 16;
        } catch (UnknownHostException ex) {
            return false;
        }
    }
}

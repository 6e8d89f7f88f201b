/*
 * getReport always throws, naming the size of the encoded data, so callers never receive bytes
 * from it; a null array fails with NullPointerException before the message is built.
 */
package coldfusion.util;

import java.io.IOException;

/**
 * Encoded report templates (.cfr files from the report builder) are stored in a proprietary
 * encoded form. This engine holds no decoder for it: getReport refuses every report, and
 * TemplateReader reports that as an I/O error of the page.
 */
public class ReportDecoder
{
    private ReportDecoder()
    {
    }

    public static byte[] getReport(byte[] encoded) throws IOException
    {
        throw new IOException("Encoded report templates (.cfr, " + encoded.length
                + " bytes) can't be decoded: this server has no report decoder.");
    }
}

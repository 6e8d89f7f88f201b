package coldfusion.osgi.services;

/**
 * The PDF module (cfpdf and the PDF functions): tells its PDF objects from other values, copies
 * them, and gives their bytes. ServiceFactory reports it missing (null) when the module isn't
 * installed.
 */
public interface PDFService
{
    /** True for the module's in-memory PDF document objects. */
    boolean isPDFCoreObject(Object o);

    /** True for any value the module treats as a PDF (document objects and PDF wrappers). */
    boolean isPDFObject(Object o);

    /** The bytes of the PDF the document was read from. */
    byte[] getSourceAsByte(Object pdf) throws Exception;

    /** A copy of a PDF document object. */
    Object deepCopy(Object pdf);

    /** The bytes of the PDF, a copy that the caller may change. */
    byte[] deepCopyByte(Object pdf);
}

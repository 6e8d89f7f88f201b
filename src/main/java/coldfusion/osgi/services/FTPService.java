/*
 * Declares what callers may ask of the FTP module. Implementations are reached through
 * ServiceFactory.
 */
package coldfusion.osgi.services;

/**
 * The FTP module (cfftp): tells its SFTP connections from other objects and describes them for
 * cfdump. ServiceFactory reports it missing (null) when the module isn't installed.
 */
public interface FTPService
{
    /**
     * True only for the module's SFTP connection objects.
     */
    boolean isSFTPInstance(Object o);

    /** The connection's details for cfdump (a struct). */
    Object getFtpMetaData(Object connection);
}

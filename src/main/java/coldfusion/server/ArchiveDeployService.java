/*
 * Declares the archive operations of a service. A caller defines an archive by name with
 * createArchive and writes it out with archive. Later it reads a file back with retrieveArchive
 * and hands the result to deploy. getArchive and getArchives look up the definitions that
 * createArchive kept.
 */
package coldfusion.server;

import coldfusion.archivedeploy.Archive;

import java.util.Map;

/**
 * Packaging and deployment of .car archives: definitions of what an archive holds, writing an
 * archive file into the packages folder, and restoring what an archive file holds.
 */
public interface ArchiveDeployService extends Service
{
    /** The folder that archive files are written to. */
    String getArchivePath();

    /** A new archive definition of that name, kept with the others. */
    Archive createArchive(String name);

    /** The definition of that name, or null. */
    Map getArchive(String name);

    /**
     * All the archive definitions that are kept.
     */
    Map getArchives();

    /** Writes the archive that the named definition describes to archiveFile in the packages folder. */
    void archive(String name, String archiveFile) throws ServiceException;

    /** Reads an archive file. */
    Archive retrieveArchive(String carFileName);

    /** Restores what the archive holds; true when all of it was restored. */
    boolean deploy(Archive archive);
}

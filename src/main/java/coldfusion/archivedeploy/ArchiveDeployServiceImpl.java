package coldfusion.archivedeploy;

import coldfusion.runtime.ApplicationException;
import coldfusion.server.ArchiveDeployService;
import coldfusion.server.CFService;
import coldfusion.server.ConfigList;
import coldfusion.server.ConfigListListener;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.util.PasswordUtils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.regex.Pattern;

/*
 * Class to persist the archive deploy service attributes.
 * 
 */
public class ArchiveDeployServiceImpl extends ServiceBase
        implements ArchiveDeployService, Observer, ConfigListListener {
    /**
     * Key for the archives set
     */
    private static final String ARCHIVE_KEY = "archives";

    /**
     * Key for the log archive flag
     */
    private static final String LOG_ARCHIVE_KEY = "log_archive";

    /**
     * Key for the log deploy flag
     */
    private static final String LOG_DEPLOY_KEY = "log_deploy";

    /**
     * Path to where archives are stored
     */
    private static final String PACKAGES_PATH = "packages";

    /**
     * Root directory given at construction.
     */
    static String rootDir = null;

    /**
     * Set in start(). load() builds a fresh archives map only after start, so a reload drops
     * archives no longer in the file. Before start, it adds entries to the existing map.
     */
    private boolean isStarted = false;
    private String seed;

    /**
     * The same file is watched and used for load and store. rootDir is static, so the last
     * constructed instance sets it for all.
     */
    public ArchiveDeployServiceImpl(File file, String rootDir) {
        this.file = file;
        this.rootDir = rootDir;
        setEnableWatch(true);
        setWatchFile(file);
    }

    private File file;

    /**
     * The archives map
     */
    private ConfigMap m_Archives = new ConfigMap();

    /**
     * The path where the working data is stored
     */
    private String m_sWorkingDir;
    /**
     * Log archive operation
     */
    private boolean m_bLogArchive;
    /**
     * Log deploy operation
     */
    private boolean m_bLogDeploy;

    /**
     * Get the path where the archive data is stored
     */
    public String getWorkingDirectory() {
        // Never returns null; an empty string means no directory has been set.
        if (m_sWorkingDir != null)
            return m_sWorkingDir;
        else
            return "";
    }

    /**
     * Any change to an archive's list rewrites the whole store. The ServiceException is rethrown
     * unchecked because this callback declares none.
     */
    public void listModified(ConfigList list) {
        try {
            store();
        } catch (ServiceException ex) {
            throw new ServiceRuntimeException(ex);
        }

    }

    /**
     * Set the path where the archive data is stored.
     */
    public void setWorkingDirectory(String dir) {
        // Check the directory for validity
        //
        if (dir.trim().length() > 0) {
            // Blank paths are rejected in the else branch, and a null dir throws
            // NullPointerException at trim. A path that is not an existing directory is rejected
            // here.
            File workingDir = new File(dir);
            if (workingDir.isDirectory() != true)
                throw new InvalidWorkingDirException(dir);
            m_sWorkingDir = dir;
        } else
            throw new InvalidWorkingDirException(dir);
    }

    /**
     * Get the archives map.
     */
    public Map getArchives() {
        // This is the live map, so callers' changes alter what store() persists.
        return m_Archives;
    }

    /**
     * Returns null for archive deploy service
     */
    public Map getSettings() {
        return null;
    }

    /**
     * Return an archive by name
     * 
     * @param name
     *            Name of the archive to retrieve
     */
    public Map getArchive(String name) {
        // Null when no archive has this name.
        return (ConfigMap) m_Archives.get(name);
    }

    /**
     * Get the log archive flag
     */
    public boolean getLogArchive() {
        return m_bLogArchive;
    }

    /**
     * Set the log archive flag
     */
    public void setLogArchive(boolean bLog) {
        m_bLogArchive = bLog;
    }

    /**
     * Get the log deploy flag
     */
    public boolean getLogDeploy() {
        return m_bLogDeploy;
    }

    /**
     * Set the log deploy flag
     */
    public void setLogDeploy(Boolean bLog) {
        // A null Boolean throws NullPointerException.
        m_bLogDeploy = bLog.booleanValue();
    }

    /**
     * Create a new Archive object
     */
    public Archive createArchive(String name) {
        // Listeners are attached before the archive is added, so later edits to it call back into
        // this service.
        Archive arc = new Archive(name, this);
        // Create some listeners.
        arc.addConfigMapListener(this);
        arc.addConfigListListener(this);
        // Insert into the map
        m_Archives.put(name, arc);
        return arc;
    }

    public void start() throws ServiceException {
        super.start();

        // Register as an observer
        PasswordUtils.getInstance().addObserver(this);
        isStarted = true;

    }

    /**
     * Load the data into the service from the persistent store
     */
    public void load() throws ServiceException {
        try {
            // The file must hold a map whose "archives" entry is a ConfigMap; a missing file holds
            // no archives yet. A bad cast or a null entry is rethrown as ServiceException.
            Map m = (Map) deserialize(this.file);

            ConfigMap tempArchives = m != null ? (ConfigMap) m.get(ARCHIVE_KEY) : new ConfigMap();
            // The log flags that store writes beside the archives.
            if (m != null) {
                m_bLogArchive = Boolean.TRUE.equals(m.get(LOG_ARCHIVE_KEY));
                m_bLogDeploy = Boolean.TRUE.equals(m.get(LOG_DEPLOY_KEY));
            }

            if (isStarted) {
                m_Archives = new ConfigMap();
            }

            Set arcSet = tempArchives.entrySet();
            Iterator it = arcSet.iterator();
            Archive arc = null;
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                // Each stored map is rewrapped as an Archive with the same listeners createArchive
                // adds.
                arc = new Archive((String) entry.getKey(), (Map) entry.getValue(), this);
                arc.addConfigMapListener(this);
                arc.addConfigListListener(this);
                m_Archives.put((String) entry.getKey(), arc);
            }
            m_Archives.init(this, ARCHIVE_KEY);
            m_Archives.setConfigMapListener(this);
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Save the data to the persistent store
     */
    public void store() throws ServiceException {
        // Create a hashmap and insert all the attributes
        //
        ConfigMap m = new ConfigMap();
        // Only the archives and the two log flags are persisted; the working directory and the
        // seed are not.
        m.put(ARCHIVE_KEY, m_Archives);
        m.put(LOG_ARCHIVE_KEY, new Boolean(m_bLogArchive));
        m.put(LOG_DEPLOY_KEY, new Boolean(m_bLogDeploy));

        // Serialize the map
        serialize(m, file);
    }

    /**
     * Checks that the given Archive file has .car file format and also located
     * inside the packages directory.
     *
     * @param fileName
     *            file that we are going to validate.
     * @return true - if the file name is valid, false otherwise
     */
    private boolean isValidArchiveFileName(String fileName, boolean validatePath) {
        // With validatePath, the canonical path must lie strictly under the canonical packages
        // directory. Canonicalization resolves "..", and the trailing separator stops a sibling
        // such as "packagesX" from matching. For example, packages/../x.car becomes x.car outside
        // the directory and is rejected. Without validatePath, only the extension is checked.
        boolean isValidPath = false;
        if (validatePath) {
            String expectedPath = getArchivePath();
            if (expectedPath == null) {
                return isValidPath;
            }

            try {
                String expectedFile = new File(expectedPath).getCanonicalPath();
                String actualFile = new File(fileName).getCanonicalPath();

                if (actualFile.startsWith(expectedFile + File.separator)) {
                    isValidPath = true;
                }

            } catch (IOException e) {
                return isValidPath;
            }
        } else {
            isValidPath = true;
        }

        // The pattern must match the whole name: "a.car" passes, ".car" and "a.CAR" fail.
        return isValidPath && Pattern.matches("(.+)[.]car$", new File(fileName).getName());
    }

    /**
     * Archive an archive by first giving the name of the archive and then the
     * desired name of the archive
     * 
     * @param name
     *            The name of the archive
     * @param archiveFile
     *            the desired name and path of the archive
     */
    public synchronized void archive(String name, String archiveFile) throws ServiceException {
        // Verify the name
        //
        Object result = m_Archives.get(name);

        // Unknown names and non-Archive values both throw InvalidArchiveNameException.
        if (result != null && result instanceof Archive) {
            Archive archive = (Archive) result;
            // The name is joined to the packages path before validation, so a name with ".." that
            // leaves that directory is rejected.
            String archiveFilePath = getArchivePath() + File.separator + archiveFile;
            if (!isValidArchiveFileName(archiveFilePath, true)) {
                throw new Archive.InvalidArchiveFileException(archiveFile, "create");
            }
            // Provide an archive file name and the list of classes to archive
            archive.createArchive(archiveFilePath, m_bLogArchive);
        } else {
            throw new InvalidArchiveNameException(name);
        }
    }

    /**
     * Deploy the given archive
     * 
     * @param arc
     *            the archive object to deploy
     */
    public synchronized boolean deploy(Archive arc) {
        // Deploy the archive
        return arc.deploy(m_bLogDeploy);
    }

    public Archive retrieveArchive(String carFileName) {
        // Only the .car suffix is checked here; the location is not limited to the packages
        // directory.
        if (!isValidArchiveFileName(carFileName, false)) {
            throw new Archive.InvalidArchiveFileException(carFileName, "deploy");
        }
        File carFile = new File(carFileName);
        return new Archive(carFile, this);
    }

    /**
     * Exception class for when an invalid name is supplied
     */
    public static class InvalidArchiveNameException extends ApplicationException {
        private static final long serialVersionUID = 1L; // added for serialization compliance.
        private String name;

        public InvalidArchiveNameException(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Exception class for when a invalid working directory is set
     */
    public static class InvalidWorkingDirException extends ApplicationException {
        private static final long serialVersionUID = 1L; // added for serialization compliance.
        private String dir;

        public InvalidWorkingDirException(String dir) {
            this.dir = dir;
        }

        public String getDir() {
            return dir;
        }
    }

    /**
     * Called by PasswordUtils; keeps the new non-empty seed.
     */
    @Override
    public void update(Observable o, Object arg) {
        // Null and non-String arguments are ignored, and an empty string keeps the previous seed.
        if (o instanceof PasswordUtils && arg != null && arg instanceof String) {
            String seedVal = (String) arg;
            if (seedVal != null && seedVal.length() > 0) {
                seed = seedVal;
            }

        }
    }

    String getSeed() {
        return seed;
    }

    /**
     * Get the path where the archives are stored.
     */
    @Override
    public String getArchivePath() {
        // "packages" is appended directly to the server path, with no separator added.
        return CFService.getPath() + PACKAGES_PATH;
    }
}

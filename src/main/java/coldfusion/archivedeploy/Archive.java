/*
 * Keeps an archive definition in its own map under the name and files keys, and packs it into a
 * zip or unpacks it. createArchive checks every listed path first. writeCar then stores each
 * root's files under files/<index> and records root.<index> with the absolute path in a manifest
 * written last. The File constructor reads that manifest back into a name and a list of roots.
 * deploy maps each files/<index> entry back through root.<index> and writes only inside the
 * recorded root. readManifest is shared by both directions and turns an unreadable or
 * manifest-less file into InvalidArchiveFileException.
 */
package coldfusion.archivedeploy;

import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;
import coldfusion.server.ConfigList;
import coldfusion.server.ConfigListListener;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceRuntimeException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * An archive definition, kept by ArchiveDeployServiceImpl: its name and the files and folders it
 * holds (getFiles, absolute paths). createArchive writes them into a .car file, a zip whose
 * META-INF/archive.properties names the archive and the original path of each file or folder;
 * an Archive read back from a .car file (retrieveArchive) restores them to those paths with
 * deploy. Changes to the definition are stored by the service, which listens to it.
 */
public class Archive extends ConfigMap
{
    private static final long serialVersionUID = 1L;

    /**
     * Keys of the map entries that hold the name and the list of roots.
     */
    static final String NAME_KEY = "name";
    static final String FILES_KEY = "files";
    /**
     * Zip entry of the manifest, and prefix of every content entry; deploy ignores any entry
     * outside that prefix.
     */
    private static final String MANIFEST = "META-INF/archive.properties";
    private static final String CONTENT = "files/";

    /**
     * transient, so Java serialization of the map leaves the service and the source file out.
     */
    private transient ArchiveDeployServiceImpl service;
    /** The .car file an archive read back comes from; null for a definition. */
    private transient File carFile;

    /** A new, empty definition. */
    public Archive(String name, ArchiveDeployServiceImpl service)
    {
        this.service = service;
        super.put(NAME_KEY, name);
        super.put(FILES_KEY, new ConfigList());
    }

    /** A definition read back from the service's file. */
    public Archive(String name, Map stored, ArchiveDeployServiceImpl service)
    {
        this.service = service;
        // Every stored entry is copied first, so keys other than name and files survive; the lines
        // after this then overwrite name and files.
        for (Object o : stored.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            super.put(e.getKey(), e.getValue());
        }
        // The name argument wins over any name held in the stored map.
        super.put(NAME_KEY, name);
        Object files = stored.get(FILES_KEY);
        // getFiles casts to ConfigList, so the value is made one: a ConfigList is kept, any other
        // List is wrapped, and anything else, null included, becomes an empty list.
        super.put(FILES_KEY, files instanceof ConfigList ? files
                : new ConfigList(files instanceof List ? (List) files : new ArrayList()));
    }

    /** The archive that a .car file holds; InvalidArchiveFileException when it isn't one. */
    public Archive(File carFile, ArchiveDeployServiceImpl service)
    {
        this.service = service;
        this.carFile = carFile;
        Properties manifest = readManifest(carFile);
        super.put(NAME_KEY, manifest.getProperty(NAME_KEY, ""));
        ConfigList files = new ConfigList();
        // Indices are read from 0 up to the first missing one; a manifest with root.0, root.1 and
        // root.3 yields only two roots.
        for (int i = 0; manifest.getProperty("root." + i) != null; i++)
            files.add(manifest.getProperty("root." + i));
        super.put(FILES_KEY, files);
    }

    public String getName()
    {
        return (String) get(NAME_KEY);
    }

    /** The absolute paths of the files and folders the archive holds; changes are stored. */
    public ConfigList getFiles()
    {
        return (ConfigList) get(FILES_KEY);
    }

    public void addConfigListListener(ConfigListListener l)
    {
        getFiles().addConfigListListener(l);
    }

    /**
     * Writes the files and folders of the definition into the .car file at path, replacing it.
     * Each must exist (InvalidArchiveResourceException otherwise); a file that can't be written
     * gives ServiceRuntimeException.
     */
    public void createArchive(String path, boolean log)
    {
        List<File> roots = new ArrayList<>();
        for (Object o : getFiles()) {
            // Relative paths resolve against the process's working directory.
            File root = new File(o.toString()).getAbsoluteFile();
            // Every root is checked before the target is opened, so a missing path leaves any
            // existing file at path untouched.
            if (!root.exists())
                throw new InvalidArchiveResourceException(getName(), root.getPath());
            roots.add(root);
        }
        File target = new File(path);
        try {
            writeCar(target, roots);
        } catch (IOException ex) {
            throw new ServiceRuntimeException("Unable to write the archive " + target, ex);
        }
        if (log)
            CFLogs.CAR_LOG.info("Archive " + getName() + " written to " + target + " (" + roots.size() + " files and folders)");
    }

    private void writeCar(File target, List<File> roots) throws IOException
    {
        // getParentFile is null for a bare file name, which is written in the working directory.
        if (target.getParentFile() != null)
            Files.createDirectories(target.getParentFile().toPath());
        Properties manifest = new Properties();
        manifest.setProperty(NAME_KEY, getName());
        // FileOutputStream truncates any existing file at target before the first entry is
        // written.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target))) {
            for (int i = 0; i < roots.size(); i++) {
                File root = roots.get(i);
                // The index i ties the zip entries of this root to this manifest key, and deploy
                // uses it to find where each entry belongs.
                manifest.setProperty("root." + i, root.getPath());
                List<Path> files = new ArrayList<>();
                if (root.isDirectory()) {
                    try (var walk = Files.walk(root.toPath())) {
                        // the .car being written, when it lies in a folder it archives, is left out
                        Path car = target.toPath().toAbsolutePath().normalize();
                        // Only regular files are collected, so empty folders are not recorded;
                        // sorting gives a stable entry order.
                        walk.filter(Files::isRegularFile).filter(f -> !f.toAbsolutePath().normalize().equals(car)).sorted().forEach(files::add);
                    }
                } else {
                    files.add(root.toPath());
                }
                for (Path f : files) {
                    // Example: root /data/site and file /data/site/img/a.png give rel img/a.png
                    // and entry files/0/img/a.png; a file root gets an empty rel, and its entry is
                    // files/0 itself.
                    String rel = root.isDirectory() ? root.toPath().relativize(f).toString().replace(File.separatorChar, '/') : "";
                    zip.putNextEntry(new ZipEntry(CONTENT + i + (rel.isEmpty() ? "" : "/" + rel)));
                    Files.copy(f, zip);
                    zip.closeEntry();
                }
            }
            // The manifest goes last because its root.i keys are only complete once every root has
            // been numbered.
            zip.putNextEntry(new ZipEntry(MANIFEST));
            manifest.store(zip, "Archive " + getName());
            zip.closeEntry();
        }
    }

    /**
     * Restores the files of an archive read from a .car file to their original paths; false when
     * this is a definition, not a read archive, or when a file couldn't be written.
     */
    public boolean deploy(boolean log)
    {
        if (carFile == null)
            return false;
        boolean ok = true;
        try (ZipFile zip = new ZipFile(carFile)) {
            // readManifest opens the file a second time. Its InvalidArchiveFileException is not an
            // IOException, so the catch below does not handle it.
            Properties manifest = readManifest(carFile);
            for (var entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (entry.isDirectory() || !name.startsWith(CONTENT))
                    continue;
                String rest = name.substring(CONTENT.length());
                int slash = rest.indexOf('/');
                // Example: files/2/img/a.png gives rest 2/img/a.png, slash 1, and key root.2 with
                // the relative part img/a.png; files/2 alone maps onto the root.2 path itself.
                String root = manifest.getProperty("root." + (slash == -1 ? rest : rest.substring(0, slash)));
                // An index with no root in the manifest is skipped and makes the result false, but
                // the remaining entries are still restored.
                if (root == null) {
                    ok = false;
                    continue;
                }
                File target = slash == -1 ? new File(root) : new File(root, rest.substring(slash + 1));
                // an entry may only land inside the folder (or on the file) it was archived from
                String rootPath = new File(root).getCanonicalPath();
                String targetPath = target.getCanonicalPath();
                // The separator is appended so that a root /data/a does not accept /data/ab;
                // canonical paths resolve .. and links before this test.
                if (!targetPath.equals(rootPath) && !targetPath.startsWith(rootPath + File.separator)) {
                    ok = false;
                    continue;
                }
                if (target.getParentFile() != null)
                    Files.createDirectories(target.getParentFile().toPath());
                // An existing file at target is overwritten.
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    in.transferTo(out);
                }
            }
        } catch (IOException ex) {
            // One I/O failure stops the remaining entries, and files already written stay in
            // place.
            CFLogs.CAR_LOG.error("Unable to deploy " + carFile, ex);
            return false;
        }
        if (log)
            CFLogs.CAR_LOG.info("Archive " + getName() + " deployed from " + carFile + (ok ? "" : " (some files were skipped)"));
        return ok;
    }

    private static Properties readManifest(File carFile)
    {
        Properties manifest = new Properties();
        try (ZipFile zip = new ZipFile(carFile)) {
            ZipEntry entry = zip.getEntry(MANIFEST);
            // Both a missing manifest and an unreadable file report the operation deploy, even
            // when reached from the constructor.
            if (entry == null)
                throw new InvalidArchiveFileException(carFile.getPath(), "deploy");
            try (InputStream in = zip.getInputStream(entry)) {
                manifest.load(in);
            }
        } catch (IOException ex) {
            throw new InvalidArchiveFileException(carFile.getPath(), "deploy");
        }
        return manifest;
    }

    /**
     * {file} can't be used to {operation} an archive. An archive file is a .car file; archives are
     * written in the packages folder, and deployed from .car files that hold an archive.
     */
    public static class InvalidArchiveFileException extends ApplicationException
    {
        private static final long serialVersionUID = 1L;

        public String file;
        public String operation;

        public InvalidArchiveFileException(String file, String operation)
        {
            this.file = file;
            this.operation = operation;
        }
    }

    /**
     * The archive {archive} lists {path}, which does not exist.
     */
    public static class InvalidArchiveResourceException extends ApplicationException
    {
        private static final long serialVersionUID = 1L;

        public String archive;
        public String path;

        public InvalidArchiveResourceException(String archive, String path)
        {
            this.archive = archive;
            this.path = path;
        }
    }
}

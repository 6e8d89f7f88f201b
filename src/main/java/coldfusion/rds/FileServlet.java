/*
 * Serves remote file commands: doInit registers one processor per operation name, and processCmd
 * upper-cases request slot 1 to pick the processor, which then acts on the path in slot 0. Each
 * processor resolves that path through RdsFileSecurity to a canonical file and, when a user is
 * given whose authorized-folder set is not null, checks the needed permission ("read", "write" or
 * "delete") on the resolved file before touching it. Results go back as metadata entries added to
 * the response in a fixed order, or as an error set on it.
 */
package coldfusion.rds;

import coldfusion.security.AuthorizedUser;
import coldfusion.security.ESAPIUtils;
import coldfusion.security.SandBoxFolderPermissions;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import jakarta.servlet.ServletException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileServlet extends RdsCmdProcessorCompositeServlet {

    @Override
    public void doInit() throws ServletException {
        // Keys are upper-case because processCmd upper-cases the requested operation before the
        // lookup, so "read" and "Read" both reach FileReadOperator.
        addCmdProcessor("READ", new FileReadOperator());
        addCmdProcessor("WRITE", new FileWriteOperator());
        addCmdProcessor("RENAME", new FileRenameOperator());
        addCmdProcessor("REMOVE", new FileDeleteOperator());
        addCmdProcessor("EXISTENCE", new FileExistsOperator());
        addCmdProcessor("CREATE", new FileCreateDirectoryOperator());
        addCmdProcessor("CF_DIRECTORY", new FileCFDirectoryOperator());
    }

    @Override
    protected void processCmd(RdsRequest request, RdsResponse response, AuthorizedUser user) throws ServletException, IOException {
        // String.valueOf turns a null slot into "null", so a missing operation is looked up as
        // "NULL" like any other name instead of throwing here.
        String operation = String.valueOf(request.getMetaString(1)).toUpperCase();
        RdsCmdProcessor rcp = getCmdProcessor(operation);
        if (rcp == null) {
            // The operation text comes straight from the request, so it is HTML-encoded before
            // going into the error message.
            response.setError(RB.getString(this, "FileServlet.UnsupportedOperation", ESAPIUtils.encodeForHTML(operation, false)));
            return;
        }
        rcp.processCmd(request, response, user);
    }

    /**
     * Every operator calls this before its permission check, so the check and the later file
     * action both see the resolved path rather than the raw request text.
     */
    File getCanonicalFile(String path) throws IOException {
        return RdsFileSecurity.resolveCanonical(path);
    }

    /**
     * Refuses any existing path, file or directory, and uses mkdirs so missing parent directories
     * are created too; both failures are thrown as IOException carrying the HTML-encoded name.
     */
    File createDirectory(String name) throws IOException {
        name = resolvePath(name);
        File dir = new File(name);
        if (dir.exists()) {
            throw new IOException(RB.getString(this, "FileServlet.FileAlreadyExists",ESAPIUtils.encodeForHTMLFilePath(name)));
        }
        if (!dir.mkdirs()) {
            throw new IOException(RB.getString(this, "FileServlet.CreateDirError",ESAPIUtils.encodeForHTMLFilePath(name)));
        }
        return dir;
    }

    /**
     * Builds a name for error messages, falling back to the absolute path when canonical
     * resolution fails so a message can still be produced.
     */
    String getFileName(File f) {
        String fileName = null;
        try {
            fileName = f.getCanonicalPath();
        } catch (IOException e) {
            fileName = f.getAbsolutePath();
        }
        return fileName;
    }
    
    String resolvePath(String name) {
        return RdsFileSecurity.normalizeDriveLetter(name);
    }

    /**
     * On success sends three entries in order: the file's bytes, its last-modified time, and
     * "Normal" or "Read only"; on a permission denial only the error is set.
     */
    class FileReadOperator extends RdsCmdProcessor {
        @Override
        public void processCmd(RdsRequest request, RdsResponse response, AuthorizedUser user) throws IOException, ServletException {
            String filename = request.getMetaString(0);
            File file = getCanonicalFile(filename);
            boolean doAction = true;
            if (user != null) {
                SandBoxFolderPermissions authorizedFolders = user.getAuthorizedFolders();
                // A null folder set means no folder restriction for that user, and a null user
                // skips the check entirely.
                if (authorizedFolders != null && !authorizedFolders.isAuthorized(file, "read")) {
                    doAction = false;
                    response.setError(new RDSPermissionException(filename, "read"));
                }
            }
            if (doAction) {
                // A missing or unreadable file makes FileInputStream throw, and that exception
                // leaves processCmd instead of becoming a response error.
                InputStream in = new FileInputStream(file);
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The whole file is gathered in memory; reads take up to 255 bytes each, so a
                    // 600-byte file may arrive as 255, 255 and 90 bytes before -1 ends the loop.
                    byte[] buf = new byte[255];
                    for (int numRead = in.read(buf); numRead != -1; numRead = in.read(buf)) {
                        out.write(buf, 0, numRead);
                    }
                    response.addMetaData(out.toByteArray());
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
                Date lastMod = new Date(file.lastModified());
                String lastModString;
                // SimpleDateFormat keeps mutable state and this instance is static, shared by
                // concurrent requests, so each format call holds its lock.
                synchronized (formatter) {
                    lastModString = formatter.format(lastMod);
                }
                response.addMetaData(lastModString);
                // canWrite reflects what the server process may do with the file, not the user's
                // sandbox permission.
                if (file.canWrite()) {
                    response.addMetaData("Normal");
                } else {
                    response.addMetaData("Read only");
                }
            }
        }
    }

    /**
     * Uses the default locale and time zone; a time of 15:07:09 renders as "03:07:09PM", then
     * three spaces, then month/day/year.
     */
    private static DateFormat formatter = new SimpleDateFormat("hh:mm:ssa   MM/dd/yyyy");

    /**
     * Replaces the file's whole content with the bytes from slot 3 and reports "XX" on success.
     */
    class FileWriteOperator extends RdsCmdProcessor {
        @Override
        public void processCmd(RdsRequest request, RdsResponse response, AuthorizedUser user) throws IOException, ServletException {
            String filename = request.getMetaString(0);
            File file = getCanonicalFile(filename);
            boolean doAction = true;
            if (user != null) {
                SandBoxFolderPermissions authorizedFolders = user.getAuthorizedFolders();
                if (authorizedFolders != null && !authorizedFolders.isAuthorized(file, "write")) {
                    doAction = false;
                    response.setError(new RDSPermissionException(filename, "write"));
                }
            }
            if (doAction) {
                // The new content is taken from slot 3. FileOutputStream creates the file or
                // truncates an existing one before writing, so a request without it leaves the
                // file alone.
                byte[] fileData = request.getMetaBytes(3);
                if (fileData == null) {
                    response.setError(RB.getString(this, "FileServlet.NoContent", ESAPIUtils.encodeForHTMLFilePath(filename)));
                    return;
                }
                // Opened outside the try, so a failure to open (for example a missing parent
                // directory) propagates as an exception rather than becoming the WriteError
                // response.
                OutputStream fout = new FileOutputStream(file);
                try {
                    fout.write(fileData);
                    response.addMetaData("XX");
                } catch (Throwable th) {
                    response.setError(RB.getString(this, "FileServlet.WriteError"), th);
                } finally {
                    if (fout != null) {
                        fout.close();
                    }
                }
            }
        }
    }

    /**
     * Moves the file in slot 0 to the path in slot 3; both the source and the target must pass the
     * write check, and an empty entry signals success.
     */
    class FileRenameOperator extends RdsCmdProcessor {
        @Override
        public void processCmd(RdsRequest request, RdsResponse response, AuthorizedUser user) throws IOException, ServletException {
            String filename = request.getMetaString(0);
            File file = getCanonicalFile(filename);
            String newPath = request.getMetaString(3);
            // The target is canonicalized too, so its permission check applies to where the file
            // will actually land.
            File newFile = getCanonicalFile(newPath);
            if (user != null) {
                SandBoxFolderPermissions authorizedFolders = user.getAuthorizedFolders();
                if (authorizedFolders != null) {
                    if (!authorizedFolders.isAuthorized(file, "write")) {
                        response.setError(new RDSPermissionException(filename, "write"));
                        return;
                    }
                    if (!authorizedFolders.isAuthorized(newFile, "write")) {
                        response.setError(new RDSPermissionException(newPath, "write"));
                        return;
                    }
                }
            }
            // renameTo only reports true or false, so any cause of failure (missing source,
            // existing target, other volume) yields the same error.
            if (file.renameTo(newFile)) {
                response.addMetaData("");
            } else {
                response.setError(RB.getString(this, "FileServlet.RenameError", ESAPIUtils.encodeForHTMLFilePath(filename), ESAPIUtils.encodeForHTMLFilePath(newPath)));
            }
        }
    }

    /**
     * The delete permission is checked once, on the top-level path; deleteAll then removes
     * everything beneath it.
     */
    class FileDeleteOperator extends RdsCmdProcessor {
        @Override
        public void processCmd(RdsRequest request, RdsResponse response, AuthorizedUser user) throws IOException, ServletException {
            String filename = request.getMetaString(0);
            File file = getCanonicalFile(filename);
            boolean doAction = true;
            if (user != null) {
                SandBoxFolderPermissions authorizedFolders = user.getAuthorizedFolders();
                if (authorizedFolders != null && !authorizedFolders.isAuthorized(file, "delete")) {
                    doAction = false;
                    response.setError(new RDSPermissionException(filename, "delete"));
                }
            }
            if (doAction) {
                try {
                    deleteAll(file);
                    response.addMetaData("");
                } catch (IOException ioe) {
                    response.setError(RB.getString(this, "FileServlet.DeleteError", ESAPIUtils.encodeForHTMLFilePath(filename)));
                }
            }
        }

        /**
         * Deletes depth-first, since a directory must be empty before delete succeeds. It stops at
         * the first failure, and entries already deleted stay deleted. A link inside is deleted
         * itself, not what it leads to.
         */
        private void deleteAll(File f) throws IOException {
            // isDirectory follows links, so the link test keeps the recursion from descending into
            // a directory reached through one.
            if (f.isDirectory() && !java.nio.file.Files.isSymbolicLink(f.toPath())) {
                String[] files = f.list();
                // list returns null when the directory cannot be read, which is treated as a
                // failure rather than as an empty directory.
                if (files == null) {
                    throw new IOException(RB.getString(this, "FileServlet.DeleteError", ESAPIUtils.encodeForHTMLFilePath(getFileName(f))));
                }
                for (int i = 0; i < files.length; i++) {
                    File child = new File(f, files[i]);
                    deleteAll(child);
                }
            }
            if (!f.delete()) {
                throw new IOException(RB.getString(this, "FileServlet.DeleteError", ESAPIUtils.encodeForHTMLFilePath(getFileName(f))));
            }
        }
    }

    class FileCFDirectoryOperator extends RdsCmdProcessor {
        @Override
        public void processCmd(RdsRequest request, RdsResponse response, AuthorizedUser user) throws IOException, ServletException {
            // Ignores the request contents and checks no permission; it returns the server's root
            // directory as its single entry.
            response.addMetaData(ServiceFactory.getRuntimeService().getRootDir());
        }
    }

    /**
     * Creates the directory at the canonical path, with any missing parents; an already existing
     * path is reported as an error.
     */
    class FileCreateDirectoryOperator extends RdsCmdProcessor {
        @Override
        public void processCmd(RdsRequest request, RdsResponse response, AuthorizedUser user) throws IOException, ServletException {
            String filename = request.getMetaString(0);
            File dirFile = getCanonicalFile(filename);
            boolean doAction = true;
            if (user != null) {
                SandBoxFolderPermissions authorizedFolders = user.getAuthorizedFolders();
                if (authorizedFolders != null && !authorizedFolders.isAuthorized(dirFile, "write")) {
                    doAction = false;
                    response.setError(new RDSPermissionException(filename, "write"));
                }
            }
            if (doAction) {
                try {
                    createDirectory(dirFile.getPath());
                    response.addMetaData("");
                } catch (IOException e) {
                    response.setError(RB.getString(this, "FileServlet.CreateDirError", filename), e);
                }
            }
        }
    }

    /**
     * Reports presence through the outcome itself: an empty entry when the path exists, an error
     * when it does not; read permission is required.
     */
    class FileExistsOperator extends RdsCmdProcessor {
        @Override
        public void processCmd(RdsRequest request, RdsResponse response, AuthorizedUser user) throws IOException, ServletException {
            String filename = request.getMetaString(0);
            File file = getCanonicalFile(filename);
            if (user != null) {
                SandBoxFolderPermissions authorizedFolders = user.getAuthorizedFolders();
                if (authorizedFolders != null && !authorizedFolders.isAuthorized(file, "read")) {
                    response.setError(new RDSPermissionException(filename, "read"));
                    return;
                }
            }
            boolean success = file.exists();
            if (success) {
                response.addMetaData("");
            } else {
                response.setError(RB.getString(this, "FileServlet.NoPath", ESAPIUtils.encodeForHTMLFilePath(filename)));
            }
        }
    }
}

package coldfusion.rds;

import coldfusion.security.AuthorizedUser;
import coldfusion.security.SandBoxFolderPermissions;
import coldfusion.server.SystemInfo;

import jakarta.servlet.ServletException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class BrowseDirServlet extends RdsServlet {
    private long FILE_ATTRIBUTE_READONLY = 1L;
    private long FILE_ATTRIBUTE_HIDDEN = 2L;
    private long FILE_ATTRIBUTE_ARCHIVE = 32L;
    private long FILE_ATTRIBUTE_NORMAL = 128L;
    
    protected void processCmd(RdsRequest req, RdsResponse resp, AuthorizedUser user)
            throws ServletException, IOException
    {
        // Extract parameters, and pass to listRoots() or listDir()

        String dir = req.getMetaString(0);
        // An empty string selects the drive list; a missing field is refused by listDir as a
        // path that is not absolute.
        if ("".equals(dir))
        {
            listRoots(req, resp, user);
        }
        else
        {
            listDir(req, resp, dir, user);
        }
    }

    /**
     * Emits exactly three items per root. A client reading the flat list depends on that fixed
     * count.
     */
    void listRoots(RdsRequest req, RdsResponse resp, AuthorizedUser user)
            throws ServletException, IOException
    {
        SandBoxFolderPermissions folderPermissions = null;
        if (user != null)
        {
            folderPermissions = user.getAuthorizedFolders();
        }

        // With no user, every root is listed. Otherwise roots are checked with isAuthorized(File),
        // not with the "read" form.
        File[] roots = listRootDrives();

        for (int i = 0; i < roots.length; i++)
        {
            if (folderPermissions != null)
            {
                String path = roots[i].getPath();
                if (folderPermissions.isAuthorized(roots[i]) == true)
                {
                    resp.addMetaData("3");	// Represents a drive
                    resp.addMetaData(path);
                    resp.addMetaData("");	// no disk space info
                }
            }
            else
            {
                String path = roots[i].getPath();
                resp.addMetaData("3");	// Represents a drive
                resp.addMetaData(path);
                resp.addMetaData("");	// no disk space info
            }                
        }
    }

    void listDir(RdsRequest req, RdsResponse resp, String dirName, AuthorizedUser user)
            throws ServletException, IOException
    {
        SandBoxFolderPermissions folderPermissions = null;
        if (user != null)
        {
            folderPermissions = user.getAuthorizedFolders();
        }

        File dir = RdsFileSecurity.resolveCanonical(dirName);
        String[] files = null;

        if (folderPermissions != null)
        {
            // A folder that is neither readable nor on the way to a permitted folder leaves files
            // null, and the reply is an empty listing rather than an error.
            if (folderPermissions.isAuthorized(dir) == true)
            {
                files = dir.list();
            }
        }
        else
        {
            files = dir.list();
        }

        // dir.list() also returns null when dir is not a directory or cannot be read.
        if (files == null)
        {
            files = new String[0];
        }

        // On Windows platform, file names are compared case insensitively.
        Arrays.sort(files, FileComparator.instance());

        // file list format:
        // 1 Data item per category

        for (int i = 0; i < files.length; i++)
        {
            File f = new File(dir, files[i]);
            if (folderPermissions != null)
            {
                if (folderPermissions.isAuthorized(f) == false)
                {
                    continue;
                }
            }

            // See if the file/directory exists, and add it to the list...
            if (f.exists() && f.isDirectory())
                resp.addMetaData("D:");
            else
                resp.addMetaData("F:");

            resp.addMetaData(files[i]);

            // Every entry carries ARCHIVE. Hidden and read-only are then ORed in, so a hidden
            // read-only file gives 32|2|1 = 35.
            long fileAttrib = FILE_ATTRIBUTE_ARCHIVE;
            if (f.isHidden())
                fileAttrib |= FILE_ATTRIBUTE_HIDDEN;
            if (!f.canWrite())
                fileAttrib |= FILE_ATTRIBUTE_READONLY;
            resp.addMetaData(String.valueOf(fileAttrib));                    
            resp.addMetaData(new Long(f.length()).toString());
            long modDate = f.lastModified();
            // convert to a Windows FILETIME: 100-ns intervals since 1601-01-01
            modDate += 11644473600000L; // milliseconds between 1601 and 1970
            modDate *= 10000;
            // Missing files report lastModified 0, which gives the value 116444736000000000 and
            // the output "-717324288,27111902". The low half prints signed.
            int low = (int) modDate;
            int high = (int) (modDate >> 32);
            resp.addMetaData(String.valueOf(low) + "," + String.valueOf(high));
        }
    } 

    public static File[] listRootDrives()
    {
        File[] roots = File.listRoots();
        return roots;
    }

    static class FileComparator implements Comparator
    {
        static FileComparator _instance = new FileComparator();
        static public FileComparator instance() { return _instance; }
        
        @Override
        public int compare(Object o1, Object o2)
        {
            String s1 = (String) o1;
            String s2 = (String) o2;
            // Lowercasing uses the default locale.
            if (SystemInfo.isWindows())
            {
                s1 = s1.toLowerCase();
                s2 = s2.toLowerCase();
            }
            return s1.toString().compareTo(s2);
        }
    }        
}

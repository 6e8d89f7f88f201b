package coldfusion.nosql.mongo;

import coldfusion.nosql.NoSQLDatabase;
import coldfusion.nosql.NoSQLServiceHandle;
import coldfusion.runtime.Array;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for a connection to a MongoDB server, which can't be had here: it keeps the server's
 * databases as the folders under its own folder, and each database's collections as the files
 * NAME.json in the database's folder (a collection's documents, one JSON document a line). As on
 * a MongoDB server, a database exists once it holds a collection.
 */
public class MongoDBServiceHandle implements NoSQLServiceHandle
{
    static final String COLLECTION_SUFFIX = ".json";

    private final File root;
    private volatile boolean closed;

    public MongoDBServiceHandle(File root)
    {
        this.root = root;
    }

    private void checkOpen()
    {
        if (closed) {
            throw new IllegalStateException("The MongoDB connection to " + root + " is closed");
        }
    }

    private static String[] sorted(String[] names)
    {
        if (names == null) {
            return new String[0];
        }
        Arrays.sort(names);
        return names;
    }

    /** The databases that hold at least one collection, by name. */
    public Array listDBNames()
    {
        checkOpen();
        Array names = new Array();
        for (String name : sorted(root.list())) {
            MongoDatabase db = new MongoDatabase(name);
            if (new File(root, name).isDirectory() && !db.getCollectionNames().isEmpty()) {
                names.add(name);
            }
        }
        return names;
    }

    public MongoDatabase db(String name)
    {
        checkOpen();
        // A MongoDB server also refuses database names holding a dot anywhere, or "$", a space or
        // a quote; this stub rejects a dot only at the start.
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            throw new IllegalArgumentException("Invalid database name: " + name);
        }
        return new MongoDatabase(name);
    }

    public void close()
    {
        closed = true;
    }

    /** One database of the store. */
    public class MongoDatabase implements NoSQLDatabase
    {
        private final String name;

        MongoDatabase(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }

        public List<String> getCollectionNames()
        {
            checkOpen();
            List<String> names = new ArrayList<>();
            for (String f : sorted(new File(root, name).list())) {
                if (f.endsWith(COLLECTION_SUFFIX)) {
                    names.add(f.substring(0, f.length() - COLLECTION_SUFFIX.length()));
                }
            }
            return names;
        }

        /** Makes an empty collection (and so the database); an existing one is kept as it is. */
        public void createCollection(String collection)
        {
            checkOpen();
            if (collection == null || collection.isEmpty() || collection.contains("/") || collection.contains("\\")) {
                throw new IllegalArgumentException("Invalid collection name: " + collection);
            }
            File dir = new File(root, name);
            File f = new File(dir, collection + COLLECTION_SUFFIX);
            try {
                Files.createDirectories(dir.toPath());
                // A MongoDB server refuses to create a collection that already exists; this stub
                // leaves the file as it is and returns normally.
                if (!f.exists()) {
                    Files.createFile(f.toPath());
                }
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
    }
}

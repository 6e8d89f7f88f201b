/*
 * Maps external entities named by a parsed document, such as the DTD in a web.xml DOCTYPE, to
 * files listed in a properties table. The public identifier is looked up first, then the last path
 * segment of the system identifier. A mapped path that is an existing file is opened and returned.
 * Every other entity gets an empty source, so the parser reads nothing in its place.
 */
package coldfusion.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves the DTDs that web.xml files name to local copies, never to the network. The
 * properties map a public identifier, or a system identifier's file name, to a local file; an
 * entity that maps to no existing file resolves to an empty document, so that parsing never
 * fetches anything.
 */
public class WebEntityResolver implements EntityResolver
{
    private final Properties locations;

    public WebEntityResolver(Properties locations)
    {
        this.locations = locations;
    }

    public InputSource resolveEntity(String publicId, String systemId) throws IOException
    {
        String path = publicId == null ? null : locations.getProperty(publicId);
        if (path == null && systemId != null) {
            // With no slash, lastIndexOf gives -1 and the whole identifier is the key; for
            // example, a/b/web-app.dtd gives the key web-app.dtd.
            String name = systemId.substring(systemId.lastIndexOf('/') + 1);
            path = locations.getProperty(name);
        }
        if (path != null) {
            File file = new File(path);
            if (file.isFile()) {
                InputSource source = new InputSource(new FileInputStream(file));
                source.setPublicId(publicId);
                // The local file's URI becomes the system id, so relative references inside the
                // DTD resolve against the local copy.
                source.setSystemId(file.toURI().toString());
                return source;
            }
        }
        // An empty reader is returned rather than null, because a null return lets a SAX parser
        // open the system identifier itself.
        InputSource empty = new InputSource(new StringReader(""));
        empty.setPublicId(publicId);
        empty.setSystemId(systemId);
        return empty;
    }
}

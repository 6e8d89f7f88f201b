/*
 * Immutable value whose three fields are set once by the constructor; being Serializable, it can
 * be stored or sent with its strings.
 */
package coldfusion.server;

import java.io.Serializable;

/**
 * What a service tells about itself: its name (the class's simple name), the class that
 * implements it, and the file that holds its settings (null when it keeps none).
 */
public class ServiceMetaData implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String className;
    private final String settingsFile;

    public ServiceMetaData(String name, String className, String settingsFile)
    {
        this.name = name;
        this.className = className;
        this.settingsFile = settingsFile;
    }

    public String getName()
    {
        return name;
    }

    public String getClassName()
    {
        return className;
    }

    public String getSettingsFile()
    {
        return settingsFile;
    }

    public String toString()
    {
        // Example: name S, class a.b.SImpl and file s.xml give "S (a.b.SImpl, s.xml)"; a null file
        // drops the comma and file.
        return name + " (" + className + (settingsFile == null ? "" : ", " + settingsFile) + ")";
    }
}

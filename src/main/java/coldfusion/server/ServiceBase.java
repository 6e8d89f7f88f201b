/*
 * Implements Service for services that keep a settings map in one file. The properties are a
 * synchronized map. store writes getSettings through serialize, load reads the file back through
 * deserialize and merges it into the properties, and mapModified makes each ConfigMap this service
 * listens to trigger store. When watching is on and a file is set, start schedules a check on a
 * shared daemon Timer. Each check compares the file's last-modified time with knownModified, which
 * serialize also updates so that the service's own writes cause no reload.
 */
package coldfusion.server;

import coldfusion.log.CFLogs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The base of services that keep their settings in a file. serialize and deserialize write and
 * read the file (Java serialization, limited on reading to the JDK's and the engine's own
 * classes); a write goes to a temporary file first and then replaces the old one. With watching
 * on, a started service reloads (load) when someone else changes its file. Subclasses hold their
 * settings and override load and store; by default the settings are the service's properties.
 */
public abstract class ServiceBase implements Service, ConfigMapListener
{
    /** How often a watched file is checked for changes, in milliseconds. */
    static final long WATCH_INTERVAL = 5000;

    /**
     * One timer for all services, made on first use and not cancelled by this class; it runs on a
     * daemon thread, so it doesn't keep the JVM alive.
     */
    private static Timer watchTimer;

    /**
     * Arrays are judged by their element type, so String[][] counts as String. Primitives and
     * names starting with java. or coldfusion. pass, and any other class fails the read; javax.
     * names don't match java. and are rejected. A check with no class, which concerns limits only,
     * is left undecided.
     */
    private static final ObjectInputFilter SETTINGS_FILTER = info -> {
        Class c = info.serialClass();
        if (c == null)
            return ObjectInputFilter.Status.UNDECIDED;
        while (c.isArray())
            c = c.getComponentType();
        String name = c.getName();
        return c.isPrimitive() || name.startsWith("java.") || name.startsWith("coldfusion.")
                ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
    };

    /**
     * Volatile because the timer thread reads it in checkWatchFile.
     */
    private volatile int status = STOPPED;
    private final Map<String, Object> properties = Collections.synchronizedMap(new HashMap<>());
    /**
     * Guarded by synchronizing on the list itself, both when adding and when copying for a
     * broadcast.
     */
    private final List<ServiceListener> listeners = new ArrayList<>();
    private boolean enableWatch;
    private File watchFile;
    /**
     * The watched file's last-modified time as last read or written here; volatile because both
     * serialize and the timer thread touch it.
     */
    private volatile long knownModified;
    /**
     * Guarded by this, since startWatch and stop both lock the service.
     */
    private TimerTask watchTask;

    public void start() throws ServiceException
    {
        // The status is set before the watch begins, so the first check, after WATCH_INTERVAL,
        // sees STARTED.
        status = STARTED;
        // Watching needs both the switch and a file; otherwise start only changes the status.
        if (enableWatch && watchFile != null)
            startWatch();
    }

    public void stop() throws ServiceException
    {
        // The status becomes STOPPED before the task is cancelled, so any check that begins after
        // this skips its reload.
        status = STOPPED;
        synchronized (this) {
            if (watchTask != null) {
                watchTask.cancel();
                watchTask = null;
            }
        }
    }

    public void restart() throws ServiceException
    {
        // The order matters: stopping first keeps timer checks from reloading while load runs, and
        // start then takes the file's time afresh in startWatch.
        stop();
        load();
        start();
    }

    public int getStatus()
    {
        return status;
    }

    public ServiceMetaData getMetaData()
    {
        // Built anew on each call from the class and the file path; the path is null when no file
        // is set.
        return new ServiceMetaData(getClass().getSimpleName(), getClass().getName(),
                watchFile == null ? null : watchFile.getPath());
    }

    public Object getProperty(String name)
    {
        return properties.get(name);
    }

    public void setProperty(String name, Object value)
    {
        // A null value removes the name, so the properties never hold null and a null from
        // getProperty means unset.
        if (value == null)
            properties.remove(name);
        else
            properties.put(name, value);
    }

    /** The service's messages: the bundle beside its class (ServiceClass.properties), if any. */
    public Map getResourceBundle()
    {
        Properties bundle = new Properties();
        // Resolved relative to the class's package, so RuntimeService finds
        // RuntimeService.properties beside it.
        String path = getClass().getSimpleName() + ".properties";
        try (InputStream in = getClass().getResourceAsStream(path)) {
            if (in != null)
                bundle.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException ex) {
            // A bundle that fails to read is logged, and whatever was read so far, possibly
            // nothing, is returned.
            CFLogs.SERVER_LOG.warn("Unable to read " + path, ex);
        }
        return bundle;
    }

    public void addServiceListener(ServiceListener listener)
    {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /** The settings that store writes by default: the service's properties. */
    public Map getSettings()
    {
        synchronized (properties) {
            // The copy is taken under the map's lock because iterating a synchronized map needs
            // it; store serializes this snapshot, not the live map.
            return new HashMap<>(properties);
        }
    }

    /** Reads the settings back from the watched file; by default into the properties. */
    public void load() throws ServiceException
    {
        try {
            // A missing file gives null and leaves the properties unchanged. If the file holds
            // something other than a Map, the cast throws, and the error becomes a
            // ServiceException below.
            Map stored = watchFile == null ? null : (Map) deserialize(watchFile);
            if (stored != null) {
                // Entries are merged: names that are not in the file keep their current values,
                // and keys are turned into strings.
                for (Object o : stored.entrySet()) {
                    Map.Entry e = (Map.Entry) o;
                    setProperty(String.valueOf(e.getKey()), e.getValue());
                }
            }
        } catch (ServiceException ex) {
            // Rethrown as it is so that read errors aren't wrapped twice.
            throw ex;
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /** Writes the settings (getSettings) to the watched file. */
    public void store() throws ServiceException
    {
        if (watchFile == null)
            throw new ServiceException(getClass().getName() + " has no settings file");
        // Writes a snapshot of the properties; a subclass with other settings overrides
        // getSettings or store.
        serialize(getSettings(), watchFile);
    }

    /** A settings map of this service changed: the service stores itself. */
    public void mapModified(ConfigMap map)
    {
        // Guarded so that the message isn't built when debug logging is off.
        if (CFLogs.SERVER_LOG.isDebugEnabled())
            CFLogs.SERVER_LOG.debug(getClass().getSimpleName() + ": settings " + map.getKey() + " changed");
        try {
            store();
        } catch (ServiceException ex) {
            // mapModified can't throw a checked exception, so a failed store reaches the caller of
            // put or remove as a ServiceRuntimeException, after the map has already changed.
            throw new ServiceRuntimeException(ex);
        }
    }

    public void setEnableWatch(boolean enableWatch)
    {
        this.enableWatch = enableWatch;
    }

    public void setWatchFile(File watchFile)
    {
        this.watchFile = watchFile;
        // Records the file's current time so that changes made before this call cause no reload;
        // lastModified is 0 for a missing file.
        this.knownModified = watchFile == null ? 0 : watchFile.lastModified();
    }

    private synchronized void startWatch()
    {
        // A second start doesn't schedule a second task.
        if (watchTask != null)
            return;
        // The timer is shared by all services, so it is created under the class lock.
        synchronized (ServiceBase.class) {
            if (watchTimer == null)
                watchTimer = new Timer("service settings watch", true);
        }
        // Reset at start so that changes made while stopped are not reloaded by the first check.
        knownModified = watchFile.lastModified();
        watchTask = new TimerTask() {
            public void run()
            {
                checkWatchFile();
            }
        };
        // The first run is after WATCH_INTERVAL and then every WATCH_INTERVAL, so checks fall at
        // 5, 10 and 15 seconds after start.
        watchTimer.schedule(watchTask, WATCH_INTERVAL, WATCH_INTERVAL);
    }

    /** Reloads the settings when the watched file changed since it was last read or written here. */
    void checkWatchFile()
    {
        // A deleted file reports 0, which differs from a known time and leads to a load that finds
        // no file and changes nothing.
        long modified = watchFile.lastModified();
        // Returns when nothing changed or the service isn't started; the known time is updated
        // only when a reload is attempted.
        if (modified == knownModified || status != STARTED)
            return;
        // Updated before loading so that a file that fails to read is not retried every interval
        // until it changes again.
        knownModified = modified;
        try {
            load();
            CFLogs.SERVER_LOG.info(getClass().getSimpleName() + " reloaded its settings from " + watchFile);
        } catch (Exception ex) {
            // Errors are logged, not thrown, because an exception escaping run would cancel the
            // shared Timer for all services.
            CFLogs.SERVER_LOG.error("Unable to reload the settings of " + getClass().getSimpleName() + " from " + watchFile, ex);
        }
    }

    /**
     * Reads an object from the file; null when the file doesn't exist. Only classes of the JDK and
     * of the engine are accepted.
     */
    protected Object deserialize(File file) throws ServiceException
    {
        if (!file.exists())
            return null;
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // The filter is set before readObject so that every class in the stream is checked.
            in.setObjectInputFilter(SETTINGS_FILTER);
            return in.readObject();
        } catch (IOException | ClassNotFoundException ex) {
            // A class the filter rejects surfaces as an InvalidClassException, which is an
            // IOException, so it is reported here too.
            throw new ServiceException("Unable to read " + file, ex);
        }
    }

    /** Writes the object to the file, replacing what it held; missing folders are created. */
    protected void serialize(Object settings, File file) throws ServiceException
    {
        // Made absolute first so that a bare file name still has a parent folder.
        File dir = file.getAbsoluteFile().getParentFile();
        try {
            if (dir != null)
                Files.createDirectories(dir.toPath());
            // The temporary file sits in the same folder, so the move stays within one file
            // system.
            File temp = File.createTempFile(file.getName(), ".tmp", dir);
            try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
                out.writeObject(settings);
            } catch (IOException ex) {
                // A failed write deletes the temporary file and leaves the old settings file
                // untouched.
                temp.delete();
                throw ex;
            }
            // Replaces the old file only after the whole object was written, so a failure while
            // writing never truncates it.
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The service's own writes update the known time, so the watch doesn't reload what
            // this service just wrote.
            if (file.equals(watchFile))
                knownModified = file.lastModified();
        } catch (IOException ex) {
            throw new ServiceException("Unable to write " + file, ex);
        }
    }

    /**
     * Writes the settings as serialize does; with broadcast, the service's listeners are then told
     * of the one change (key, its new value, its old value).
     */
    protected void serialize(Object settings, File file, boolean broadcast, Object key, Object value, Object oldValue)
            throws ServiceException
    {
        // Listeners are told only after the write succeeded; a failed write throws before any
        // broadcast.
        serialize(settings, file);
        if (broadcast) {
            List<ServiceListener> copy;
            synchronized (listeners) {
                // Copied under the lock so that listeners are called without holding it and may
                // add listeners themselves.
                copy = new ArrayList<>(listeners);
            }
            for (ServiceListener l : copy)
                l.serviceModified(this, key, value, oldValue);
        }
    }
}

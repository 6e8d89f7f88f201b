/*
 * Turns the settings the service reads from its properties file into JDBC connections: each
 * getConnection call checks the disabled flag, loads a fresh driver instance and asks it to
 * connect with user and password properties. The service hands these same objects to callers of
 * getDatasources, so setDisabled on one affects every later connection of that data source.
 * Connections are not pooled; each call opens a new one, which its caller must close.
 */
package coldfusion.sql;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A data source of the server: its name, JDBC URL, driver class, user and password. It is also
 * the javax.sql.DataSource that opens its connections through the driver; a disabled data source
 * opens none.
 */
public class DataSourceDef implements DataSource, Serializable
{
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String url;
    private final String driver;
    private final String username;
    private final String password;
    /**
     * Volatile so that a disable from another thread stops the next getConnection at once;
     * connections already open are not affected.
     */
    private volatile boolean disabled;
    private transient int loginTimeout;

    public DataSourceDef(String name, String url, String driver, String username, String password)
    {
        this.name = name;
        this.url = url;
        this.driver = driver;
        this.username = username;
        this.password = password;
    }

    public String getName()
    {
        return name;
    }

    public String getUrl()
    {
        return url;
    }

    public String getDriver()
    {
        return driver;
    }

    public String getUsername()
    {
        return username;
    }

    public boolean isDisabled()
    {
        return disabled;
    }

    public void setDisabled(boolean disabled)
    {
        this.disabled = disabled;
    }

    public Connection getConnection() throws SQLException
    {
        return getConnection(username, password);
    }

    /**
     * A new connection as the given user (the data source's own user when user is null).
     */
    public Connection getConnection(String user, String pass) throws SQLException
    {
        if (disabled) {
            throw new SQLException("The data source " + name + " is disabled.");
        }
        Properties info = new Properties();
        // A given user wins, with a null password sent as empty; otherwise the data source's own
        // user and password; with neither, no user or password property is sent and the driver
        // decides.
        if (user != null) {
            info.setProperty("user", user);
            info.setProperty("password", pass == null ? "" : pass);
        } else if (username != null) {
            info.setProperty("user", username);
            info.setProperty("password", password == null ? "" : password);
        }
        // Under the java.sql.Driver contract, connect returns null when the driver doesn't handle
        // the URL, which becomes the SQLException below.
        Connection c = loadDriver().connect(url, info);
        if (c == null) {
            throw new SQLException("The driver " + driver + " does not accept the URL " + url + " of data source " + name + ".");
        }
        return c;
    }

    private Driver loadDriver() throws SQLException
    {
        // Without a driver class, DriverManager picks a registered driver that accepts the URL, or
        // throws SQLException when none does.
        if (driver == null || driver.isEmpty()) {
            return DriverManager.getDriver(url);
        }
        try {
            // The thread's context loader is tried first so that drivers deployed with an
            // application are found; without one, this class's loader is used.
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            Class<?> c = Class.forName(driver, true, cl != null ? cl : DataSourceDef.class.getClassLoader());
            // A new driver instance for every connection; the class needs an accessible
            // no-argument constructor and must implement Driver, or ClassCastException is reported
            // as an SQLException.
            return (Driver) c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException | LinkageError ex) {
            throw new SQLException("The JDBC driver " + driver + " of data source " + name + " can't be loaded: "
                    + (ex instanceof ClassNotFoundException ? "it is not on the server's classpath." : ex.getMessage()), ex);
        }
    }

    public PrintWriter getLogWriter()
    {
        // Delegates to DriverManager's single log writer, so setting it here changes logging for
        // every DriverManager user in the JVM.
        return DriverManager.getLogWriter();
    }

    public void setLogWriter(PrintWriter out)
    {
        DriverManager.setLogWriter(out);
    }

    public void setLoginTimeout(int seconds)
    {
        loginTimeout = seconds;
    }

    public int getLoginTimeout()
    {
        return loginTimeout;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Only the object itself is offered: unwrap(DataSource.class) returns this, and any
        // interface it doesn't implement throws.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper for " + iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface)
    {
        return iface.isInstance(this);
    }

    public String toString()
    {
        // The user and password are left out of the text.
        return name + " (" + url + ")";
    }
}

package coldfusion.nosql;

import coldfusion.runtime.Array;

import java.io.Closeable;

/**
 * A connection to the server of one NoSQL data source: it lists the server's databases and
 * opens one by name. Closing it releases the connection.
 */
public interface NoSQLServiceHandle extends Closeable
{
    /** The names of the server's databases. */
    Array listDBNames();

    /** The named database (the server makes it when something is first stored in it). */
    NoSQLDatabase db(String name);
}

/*
 * Names a database and lists the names of its collections.
 */
package coldfusion.nosql;

import java.util.List;

/**
 * One database of a NoSQL server, holding named collections.
 */
public interface NoSQLDatabase
{
    String getName();

    List<String> getCollectionNames();
}

/*
 * Keeps one edition string, which starts at DEVELOPER. isDeveloper compares against it, and only
 * the package-private test setter changes it.
 */
package coldfusion.server;

/**
 * The server's edition. This server holds no licence: it runs as the edition an unlicensed
 * server runs as, the developer edition, and no key, setting or date changes that. Only a test
 * may set another edition, through setEditionForTest.
 */
public class LicenseService
{
    static final String DEVELOPER = "Developer";

    /**
     * Volatile so that a change made by a test is seen by every thread.
     */
    private volatile String edition = DEVELOPER;

    public boolean isDeveloper()
    {
        return DEVELOPER.equals(edition);
    }

    /** For tests only: makes this service report another edition. */
    void setEditionForTest(String edition)
    {
        this.edition = edition;
    }
}

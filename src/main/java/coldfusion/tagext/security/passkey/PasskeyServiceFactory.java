/*
 * Holds one process-wide PasskeyService behind a singleton. On first request it lazily builds a
 * DefaultPasskeyService using double-checked locking on a volatile field. setPasskeyService swaps
 * in another implementation without releasing the old one. reset releases the current service and
 * clears it, so the next getPasskeyService builds a fresh default.
 */
package coldfusion.tagext.security.passkey;

public final class PasskeyServiceFactory {
    private static final PasskeyServiceFactory INSTANCE = new PasskeyServiceFactory();
    private volatile PasskeyService defaultService;
    
    private PasskeyServiceFactory() {}
    
    public static PasskeyServiceFactory getInstance() {
        return INSTANCE;
    }
    
    public PasskeyService getPasskeyService() {
        // The unlocked check skips synchronization once a service exists. Because the field is
        // volatile, other threads see the fully constructed instance.
        if (defaultService == null) {
            synchronized (this) {
                if (defaultService == null) {
                    defaultService = new DefaultPasskeyService();
                }
            }
        }
        return defaultService;
    }
    
    public void setPasskeyService(PasskeyService service) {
        synchronized (this) {
            this.defaultService = service;
        }
    }
    
    public void reset() {
        synchronized (this) {
            if (defaultService != null) {
                defaultService.release();
                defaultService = null;
            }
        }
    }
}

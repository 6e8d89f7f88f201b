/*
 * Signals a provider name that matches no VectorStoreProvider and keeps that name.
 */
package coldfusion.ai.vectorstore.exception;

/**
 * The vector store provider {provider} is not supported.
 */
public class UnsupportedProviderException extends VectorStoreException {
    private static final long serialVersionUID = 1L;

    /**
     * May be null, since the factory passes the name on even when the input converts to null.
     */
    private final String provider;

    public UnsupportedProviderException(String provider) {
        this.provider = provider;
    }

    public UnsupportedProviderException(String provider, Throwable cause) {
        super(cause);
        this.provider = provider;
    }

    public String getProvider() {
        return provider;
    }

}

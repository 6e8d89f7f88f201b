/*
 * Names the supported cloud services and maps a service attribute string to one of them.
 */
package coldfusion.cloud;

/**
 * The cloud services a page can reach through the cloud functions, by the name given in their
 * "service" attribute (case ignored).
 */
public enum CloudServiceName {
    S3, SQS, SNS, DYNAMODB, AZURE_BLOB, SERVICE_BUS, STORAGE, PUBSUB, FIRESTORE;

    /** The service with that name, or null for a name that is no cloud service. */
    public static CloudServiceName fromName(String name) {
        if (name == null) {
            return null;
        }
        for (CloudServiceName n : values()) {
            // The name is trimmed first, so " s3 " matches S3. Underscores must be written, as in
            // AZURE_BLOB.
            if (n.name().equalsIgnoreCase(name.trim())) {
                return n;
            }
        }
        return null;
    }
}

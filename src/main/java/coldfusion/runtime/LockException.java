/*
 * Carries the name of the lock that could not be obtained in a public field for its message.
 */
package coldfusion.runtime;

/**
 * A lock on {lockName} could not be obtained. Another request holds the lock, or the lock name or scope is not valid.
 */
public class LockException extends NeoException
{
    public String lockName;

    public LockException(String lockName) {
        this.lockName = lockName;
    }
}

/*
 * Brackets the body between a lock request in doStartTag and its release in doFinally, which the
 * JSP container calls however the body ends (TryCatchFinally). The attribute checks come first:
 * exactly one of name or scope, a non-blank name, and a timeout. The held flag links the two ends,
 * so a lock is released only if it was obtained, and only once. doCatch rethrows, so errors still
 * reach the page while doFinally runs.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.LockException;
import coldfusion.runtime.LockManager;
import coldfusion.tagext.GenericTag;

import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.TryCatchFinally;

/**
 * Tag handler for cflock: runs its body holding a lock, either a named lock (name) or the lock of
 * a scope (scope: server, application, session or request), exclusive (the default) or readonly
 * (shared with other readonly holders). A lock not obtained within timeout seconds raises a
 * LockException, or with throwOnTimeout="no" skips the body. The lock is let go however the body
 * ends.
 */
public class LockTag extends GenericTag implements TryCatchFinally
{
    private String name;
    private String scope;
    private boolean readonly;
    /**
     * The value -1 marks the timeout as not given, and doStartTag refuses it.
     */
    private double timeout = -1;
    private boolean throwOnTimeout = true;
    private boolean held;

    public void setName(String name)
    {
        this.name = name;
    }

    public void setScope(String scope)
    {
        this.scope = scope;
    }

    /**
     * The compiler's lock object for a cflock with neither name nor scope; such a lock is refused
     * by doStartTag with LockNameScopeException.
     */
    public void setGeneratedLock(Object lock)
    {
    }

    public void setType(String type)
    {
        // Case is ignored, so ReadOnly selects a shared lock; any other word fails as soon as the
        // attribute is set.
        if ("readonly".equalsIgnoreCase(type))
            readonly = true;
        else if ("exclusive".equalsIgnoreCase(type))
            readonly = false;
        else
            throw new InvalidLockTypeException(type);
    }

    public void setTimeout(double seconds)
    {
        this.timeout = seconds;
    }

    public void setThrowOnTimeout(boolean b)
    {
        this.throwOnTimeout = b;
    }

    public int doStartTag() throws JspException
    {
        onTagStart();
        // This is true both when neither attribute is given and when both are, for example
        // name="x" scope="session".
        if ((name == null) == (scope == null))
            throw new LockNameScopeException();
        if (name != null && name.trim().length() == 0)
            throw new LockNameScopeException();
        if (timeout < 0)
            throw new LockTimeoutRequiredException();
        // Fractional seconds are kept: a timeout of 2.5 waits 2500 ms.
        long millis = (long) (timeout * 1000);
        try {
            if (name != null)
                LockManager.get().requestNamedLock(name, readonly, millis);
            else
                LockManager.get().requestScopedLock(scope, pageContext, readonly, millis);
            held = true;
        } catch (LockException e) {
            // Only a plain LockException is treated as a timeout; its subclasses are rethrown
            // unchanged.
            if (e.getClass() != LockException.class)
                throw e;
            if (throwOnTimeout)
                throw new LockException(name != null ? name : scope);
            // The body is skipped, but doEndTag still runs and the page goes on.
            return SKIP_BODY;
        } catch (InterruptedException e) {
            // The interrupt flag is restored before failing, so code further up can still see that
            // the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new LockException(name != null ? name : scope);
        }
        return EVAL_BODY_INCLUDE;
    }

    public int doEndTag() throws JspException
    {
        onTagEnd();
        return EVAL_PAGE;
    }

    public void doCatch(Throwable t) throws Throwable
    {
        throw t;
    }

    public void doFinally()
    {
        if (held) {
            // The flag is cleared before the release call, so a repeated doFinally can't release
            // the lock twice, even if the release throws.
            held = false;
            // The release uses the same name or scope and readonly flag as the request, because
            // these fields are reset only in release().
            if (name != null)
                LockManager.get().releaseNamedLock(name, readonly);
            else
                LockManager.get().releaseScopedLock(scope, pageContext, readonly);
        }
    }

    public void release()
    {
        name = null;
        scope = null;
        readonly = false;
        timeout = -1;
        throwOnTimeout = true;
        super.release();
    }

    /**
     * The lock type {type} is not valid: use exclusive or readonly.
     */
    public static class InvalidLockTypeException extends ApplicationException
    {
        public String type;

        public InvalidLockTypeException(String type)
        {
            this.type = type;
        }
    }

    /**
     * A lock needs either a name or a scope, not both.
     *
     * Give cflock a non-empty name attribute, or a scope attribute (server, application, session or request).
     */
    public static class LockNameScopeException extends ApplicationException
    {
    }

    /**
     * A lock needs a timeout: the number of seconds to wait for the lock.
     */
    public static class LockTimeoutRequiredException extends ApplicationException
    {
    }
}

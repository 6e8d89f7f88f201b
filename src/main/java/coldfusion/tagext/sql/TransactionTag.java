/*
 * Runs the queries in its body inside database transactions, tracking the innermost begin tag of
 * each thread in a ThreadLocal chained through outer. A begin tag starts the transaction in
 * doStartTag, commits in doEndTag, rolls back in doCatch, and in doFinally restores the outer tag
 * and ends the transaction. A commit or rollback tag only ends the current work, through the
 * static endWork, and leaves the transaction open. QueryTag asks getCurrent whether its statement
 * belongs to a transaction.
 */
package coldfusion.tagext.sql;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.DatabaseException;
import coldfusion.sql.DataSrcImpl;
import coldfusion.tagext.GenericTag;

import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.TryCatchFinally;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * cftransaction: the queries in its body run in one database transaction per data source,
 * committed when the body ends and rolled back when it throws. Inside the body, a
 * cftransaction action="commit" or "rollback" ends the work so far. isolation sets the
 * transaction isolation (read_uncommitted, read_committed, repeatable_read, serializable).
 */
public class TransactionTag extends GenericTag implements TryCatchFinally
{
    private static final long serialVersionUID = 1L;

    /**
     * Per thread, so transactions of concurrent requests never see each other; nesting is kept
     * through each tag's outer field.
     */
    private static final ThreadLocal<TransactionTag> current = new ThreadLocal<>();

    private String action = "begin";
    /**
     * -1 means no isolation was given; the value is passed to beginTransaction as it is.
     */
    private int isolation = -1;
    private TransactionTag outer;
    private boolean begun;
    /** The work was committed by the tag's end or rolled back by doCatch (not when return or break left the body). */
    private boolean settled;

    /**
     * The action {action} of cftransaction is not valid: use begin, commit or rollback (commit and rollback only inside a transaction).
     */
    public static class InvalidTransactionActionException extends ApplicationException
    {
        private static final long serialVersionUID = 1L;

        public String action;

        public InvalidTransactionActionException(String action)
        {
            this.action = action;
        }
    }

    /**
     * The transaction could not be {action}. {reason}
     */
    public static class TransactionFailedException extends DatabaseException
    {
        private static final long serialVersionUID = 1L;

        public String action;
        public String reason;

        public TransactionFailedException(String action, SQLException cause)
        {
            super(cause);
            this.action = action;
            this.reason = cause.getMessage();
        }
    }

    /**
     * The innermost transaction running on this thread, or null (also when the thread's
     * transactions were cleared, see DataSrcImpl.clearSqlProxy).
     */
    public static TransactionTag getCurrent()
    {
        TransactionTag t = current.get();
        // A tag left here after DataSrcImpl reports no transaction is dropped, so callers never
        // see a stale one.
        if (t != null && !DataSrcImpl.inTransaction()) {
            current.remove();
            return null;
        }
        return t;
    }

    public void setAction(String action)
    {
        // Lowercased and trimmed, so " COMMIT " works; null means begin.
        this.action = action == null ? "begin" : action.trim().toLowerCase();
    }

    public void setIsolation(String level)
    {
        switch (level == null ? "" : level.trim().toLowerCase()) {
            case "read_uncommitted": isolation = Connection.TRANSACTION_READ_UNCOMMITTED; break;
            case "read_committed": isolation = Connection.TRANSACTION_READ_COMMITTED; break;
            case "repeatable_read": isolation = Connection.TRANSACTION_REPEATABLE_READ; break;
            case "serializable": isolation = Connection.TRANSACTION_SERIALIZABLE; break;
            // A bad isolation value reuses the action exception, with "isolation=" and the value
            // as its action text.
            default: throw new InvalidTransactionActionException("isolation=" + level);
        }
    }

    public int doStartTag() throws JspException
    {
        onTagStart();
        switch (action) {
            case "begin":
                // The tag being replaced is saved so that doFinally can restore it when this one
                // ends.
                outer = current.get();
                DataSrcImpl.beginTransaction(isolation);
                current.set(this);
                begun = true;
                // The body's output goes straight to the page; it is not buffered.
                return EVAL_BODY_INCLUDE;
            case "commit":
            case "rollback":
                // getCurrent also drops a stale entry, so a commit after the thread's transactions
                // were cleared is refused.
                if (getCurrent() == null) {
                    throw new InvalidTransactionActionException(action);
                }
                // Only the work so far ends; the transaction stays open for the rest of the
                // enclosing body.
                endWork(action.equals("commit"));
                return SKIP_BODY;
            default:
                throw new InvalidTransactionActionException(action);
        }
    }

    private static void endWork(boolean commit)
    {
        try {
            DataSrcImpl.endWork(commit);
        } catch (SQLException ex) {
            // The action word fills the message, as in "could not be committed".
            throw new TransactionFailedException(commit ? "committed" : "rolled back", ex);
        }
    }

    public int doEndTag() throws JspException
    {
        // Only a begin tag commits at its end; commit and rollback tags never set begun.
        if (begun) {
            endWork(true);
            settled = true;
        }
        onTagEnd();
        return EVAL_PAGE;
    }

    /** The body threw: the work of the transaction is rolled back, and the error goes on. */
    public void doCatch(Throwable t) throws Throwable
    {
        if (begun) {
            settled = true;
            try {
                DataSrcImpl.endWork(false);
            } catch (SQLException ex) {
                // A failed rollback is attached to the body's error rather than replacing it.
                t.addSuppressed(ex);
            }
        }
        throw t;
    }

    public void doFinally()
    {
        if (!begun) {
            return;
        }
        // Cleared first, so the cleanup below runs once per begin.
        begun = false;
        // keep is true only when neither doEndTag nor doCatch ran, which is the case when return
        // or break left the body.
        boolean keep = !settled;
        settled = false;
        // The thread's entry goes back to the enclosing transaction, or is removed when there is
        // none, so that no tag stays on a pooled thread.
        current.set(outer);
        if (outer == null) {
            current.remove();
        }
        outer = null;
        try {
            try {
                if (keep) {
                    DataSrcImpl.endWork(true); // the body was left by return or break: its work is committed
                }
            } finally {
                // endTransaction runs even if the commit threw; when both throw, Java reports the
                // exception from endTransaction.
                DataSrcImpl.endTransaction();
            }
        } catch (SQLException ex) {
            throw new TransactionFailedException("closed", ex);
        }
    }

    /**
     * Only the attributes are reset here; outer, begun and settled are cleared by doFinally.
     */
    public void release()
    {
        action = "begin";
        isolation = -1;
        super.release();
    }
}

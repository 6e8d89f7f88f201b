/*
 * Tests cflock by running CFML pages through PageRunner. One page holds a series of locks whose
 * joined output shows which bodies ran. Two pages on separate requests show a lock that one
 * request holds longer than another will wait. A last test uses an application with sessions to
 * lock the session scope and checks the error for a lock with neither name nor scope. The timing
 * test depends on sleeps, so its margins (500 ms head start, 200 ms wait, 1500 ms hold) must keep
 * their order if changed.
 */
package coldfusion.tagext.lang;

import coldfusion.PageRunner;

import org.junit.jupiter.api.Test;

import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * cflock: named and scope locks through LockManager, exclusive and readonly, and a lock that
 * times out raising LockException.
 */
public class LockTagTest
{
    @Test
    void locksAndTimesOut() throws Exception
    {
        String out = PageRunner.page("locks/lock.cfm",
                "<cflock name='stock' timeout='2'>a</cflock>"
                + "<cflock name='stock' type='readonly' timeout='1'><cflock name='stock' type='readonly' timeout='1'>b</cflock></cflock>"
                + "<cflock scope='request' timeout='1'>c</cflock>"
                + "<cfscript>lock name='stock' timeout=1 { writeOutput('d'); }</cfscript>"
                // a readonly holder can't take the exclusive lock: skipped with throwOnTimeout no, caught as type lock
                + "<cflock name='stock' type='readonly' timeout='1'><cflock name='stock' timeout='0' throwontimeout='no'>never</cflock>"
                + "<cftry><cflock name='stock' timeout='1'>never</cflock><cfcatch type='lock'><cfoutput>|#cfcatch.message#</cfoutput></cfcatch></cftry></cflock>");
        // Output trace: "a", then "b" from nested readonly locks on one name, "c", then "d" from
        // script. The timeout-0 exclusive lock with throwontimeout no writes nothing, and the
        // caught one adds "|" and the message.
        assertEquals("abcd|A lock on stock could not be obtained.", out.trim());

        // another request holds the lock longer than this one waits: its error page names the lock
        PageRunner.write("locks/hold.cfm", "<cflock name='till' timeout='5'><cfset createObject('java', 'java.lang.Thread').sleep(1500)>held</cflock>");
        PageRunner.write("locks/wait.cfm", "<cflock name='till' timeout='0.2'>got it</cflock>");
        // The holding request runs on another thread so it overlaps the waiter. The checked
        // exception is wrapped because a Supplier can't throw it.
        CompletableFuture<String> holder = CompletableFuture.supplyAsync(() -> {
            try {
                return PageRunner.get("/locks/hold.cfm").body();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The 500 ms head start lets the holder take the lock before the waiter asks. The waiter's
        // 0.2 s timeout then ends long before the holder's sleep does.
        Thread.sleep(500);
        var waiter = PageRunner.get("/locks/wait.cfm");
        assertEquals(500, waiter.statusCode());
        assertTrue(waiter.body().contains("A lock on till could not be obtained."), waiter.body());
        // get() blocks until the holder finishes, so the lock is free when wait.cfm is rewritten
        // with a 1-second timeout and succeeds.
        assertEquals("held", holder.get().trim());
        assertEquals("got it", PageRunner.page("locks/wait.cfm", "<cflock name='till' timeout='1'>got it</cflock>").trim());
    }

    /** A session lock in an application with sessions; a lock with neither name nor scope is refused. */
    @Test
    void sessionLockAndNoNameOrScope() throws Exception
    {
        // This Application.cfc turns on session management for pages in this folder, giving the
        // session scope that the locks guard.
        PageRunner.write("sessionlocks/Application.cfc", "component { this.name = 'locks'; this.sessionManagement = true; }");
        assertEquals("1", PageRunner.page("sessionlocks/session.cfm", "<cflock scope='session' timeout='1'><cfset session.n = 1></cflock>"
                + "<cflock scope='session' type='readonly' timeout='1'><cfoutput>#session.n#</cfoutput></cflock>").trim());
        // This page has a timeout but no name or scope, and its error page must say so.
        PageRunner.write("sessionlocks/none.cfm", "<cflock timeout='1'>x</cflock>");
        var none = PageRunner.get("/sessionlocks/none.cfm");
        assertTrue(none.body().contains("A lock needs either a name or a scope"), none.body());
    }
}

/*
 * Checks Future both from Java and from CFML pages. The Java tests run Callables, chain with
 * thenApplyAsync inside a FusionContext made current for the thread, combine futures with anyOf
 * and allOf, and check how task failures reach get. The page tests cover then, error, timeouts,
 * cancel and parallel collection functions, and a then callback that finishes after its request
 * has ended, seen through an application variable read by a later request.
 */
package coldfusion.runtime.async;

import coldfusion.PageRunner;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.NeoPageContext;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.ExecutionException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class FutureTest {

    @Test
    void runAsyncThenGet() throws Exception {
        // callbacks capture the request's context; outside a request they are refused
        Future f = Future.runAsyncCallable(() -> 20);
        // Starting the task itself works without a context; only adding the callback is refused.
        assertThrows(IllegalStateException.class, () -> f.thenApplyAsync(v -> v));
        FusionContext fc = new FusionContext();
        fc.pageContext = new NeoPageContext();
        // setCurrent returns the context it replaces, so the finally block can put it back and
        // leave the thread as it was for other tests.
        FusionContext old = FusionContext.setCurrent(fc);
        try {
            Future g = f.thenApplyAsync(v -> (Integer) v + 1);
            assertEquals(21, g.get());
            Future any = Future.anyOf(List.of(Future.runAsyncCallable(() -> 1)));
            assertEquals(1, any.get());
            Future all = Future.allOf(List.of(Future.runAsyncCallable(() -> 1), Future.runAsyncCallable(() -> 2)));
            // allOf completes with null rather than a list of the results.
            assertEquals(null, all.get());
        } finally {
            FusionContext.setCurrent(old);
        }
    }

    @Test
    void failingTask() {
        Future f = Future.runAsyncCallable(() -> {
            throw new IllegalStateException("boom");
        });
        // get wraps whatever the task threw in an ExecutionException, with the original as its
        // cause.
        ExecutionException e = assertThrows(ExecutionException.class, f::get);
        assertEquals("boom", e.getCause().getMessage());
        // an Error of the task is the cause too
        Future err = Future.runAsyncCallable(() -> {
            throw new AssertionError("bad");
        });
        assertEquals("bad", assertThrows(ExecutionException.class, err::get).getCause().getMessage());
    }

    /** runAsync chains, an error handler, a timeout, allOf/anyOf and parallel callbacks from a page. */
    @Test
    void runAsyncFromAPage() throws Exception {
        String page = "<cfscript>f1 = runAsync(function() { return 20; }); f2 = runAsync(function() { return 2; });"
                + "out = [f1.then(function(v) { return v + 1; }).get()];"
                + "out.append(runAsync(function() { throw(message = 'boom'); }).error(function(e) { return 'handled'; }).get());"
                + "runAsync().allOf([f1, f2]).get(); out.append(f1.get() + f2.get()); out.append(runAsync().anyOf([f2]).get());"
                + "slow = runAsync(function() { createObject('java', 'java.lang.Thread').sleep(2000); return 1; });"
                + "try { slow.get(50); } catch (any e) { out.append('timeout'); }"
                + "slow.cancel(); out.append(slow.error(function(e) { return 'cancelled'; }).get());"
                + "out.append(arrayFilter([1, 2, 3, 4], function(x) { return x > 2; }, true, 2).toList());"
                + "out.append(arraySome([1, 2], function(x) { return x == 2; }, true, 2));"
                + "out.append(structMap({a: 1, b: 2}, function(k, v) { return v * 5; }, true, 2).b);"
                + "writeOutput(out.toList('|'));</cfscript>";
        // Traced: 20 + 1 = 21; the thrown error is turned into "handled"; allOf waits, then 20 + 2
        // = 22; anyOf of f2 gives 2; get(50) gives up on the two-second task; after cancel, error
        // supplies "cancelled"; with parallel true and 2 threads, the filter keeps 3,4, some finds
        // 2 and b maps to 10.
        assertEquals("21|handled|22|2|timeout|cancelled|3,4|YES|10", PageRunner.page("async/async.cfm", page).trim());
    }

    /**
     * A task's error reaches catch and error() as the error it threw; a then() that starts
     * after its request has ended still runs.
     */
    @Test
    void asyncErrorsAndLateTasks() throws Exception {
        // Naming the application lets the later late.cfm request see the same application scope.
        PageRunner.write("async/Application.cfc", "component { this.name = 'asynclate'; }");
        String page = "<cfscript>fails = function() { throw(type = 'MyErr', message = 'typed'); };"
                + "try { runAsync(fails).get(); } catch (MyErr e) { writeOutput('caught ' & e.message); }"
                + "writeOutput('|' & runAsync(fails).error(function(e) { return e.type; }).get());"
                + "try { runAsync(function() { createObject('java', 'java.lang.Thread').sleep(1000); }, 50).get(); }"
                + " catch (any e) { writeOutput('|' & e.type & ' ' & e.tagContext[1].line); }"
                + "application.late = 'pending';"
                + "runAsync(function() { createObject('java', 'java.lang.Thread').sleep(300); return 5; })"
                + ".then(function(v) { application.late = 'then ' & v; });</cfscript>";
        assertEquals("caught typed|MyErr|java.util.concurrent.TimeoutException 1", PageRunner.page("async/errors.cfm", page).trim());
        String late = "";
        // The then callback runs about 300 ms after the request, so the loop polls up to 50 times
        // at 100 ms, about 5 seconds, and stops early once the value appears.
        for (int i = 0; i < 50 && !late.equals("then 5"); i++) {
            Thread.sleep(100);
            late = PageRunner.page("async/late.cfm", "<cfoutput>#application.late#</cfoutput>").trim();
        }
        assertEquals("then 5", late);
    }
}

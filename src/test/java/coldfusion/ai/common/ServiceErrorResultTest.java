/*
 * Checks the helpers ServiceErrorResult offers. findCause walks a cause chain and returns the
 * first throwable of the requested type, counting the outer exception itself. extractJsonMessage
 * takes error.message out of a JSON body and otherwise returns the input unchanged. The predefined
 * results carry flags for cache eviction, classification and direct messages.
 */
package coldfusion.ai.common;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

class ServiceErrorResultTest {

    @Test
    void classifiesAnExceptionChain() {
        SocketTimeoutException timeout = new SocketTimeoutException("read timed out");
        RuntimeException chain = new RuntimeException("call failed", new IOException("io", timeout));
        assertSame(timeout, ServiceErrorResult.findCause(chain, SocketTimeoutException.class).orElseThrow());
        assertEquals(Optional.empty(), ServiceErrorResult.findCause(chain, IllegalStateException.class));
        assertSame(chain, ServiceErrorResult.findCause(chain, RuntimeException.class).orElseThrow());

        assertEquals("bad key", ServiceErrorResult.extractJsonMessage("{\"error\":{\"message\":\"bad key\",\"code\":401}}"));
        assertEquals("plain text", ServiceErrorResult.extractJsonMessage("plain text"));
        // An empty message is not taken, so the whole body comes back.
        assertEquals("{\"message\":\"\"}", ServiceErrorResult.extractJsonMessage("{\"message\":\"\"}"));

        assertTrue(ServiceErrorResult.TIMEOUT.shouldEvictCache());
        assertFalse(ServiceErrorResult.RATE_LIMITED.shouldEvictCache());
        assertFalse(ServiceErrorResult.UNKNOWN.isClassified());
        // A result built with a direct message has no message key, unlike the predefined
        // AUTH_FAILURE.
        ServiceErrorResult direct = new ServiceErrorResult(true, "Quota exceeded", "detail", true);
        assertTrue(direct.hasDirectMessage());
        assertNull(direct.getMessageKey());
        assertFalse(ServiceErrorResult.AUTH_FAILURE.hasDirectMessage());
    }
}

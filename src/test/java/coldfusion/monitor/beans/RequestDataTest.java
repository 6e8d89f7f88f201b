/*
 * Starts a stub datastore and loads settings that turn monitoring and AI metrics on and point at
 * it. The test fills a RequestMonitorData with AI service stats, LLM calls and vector writes and
 * turns it into a RequestData with updateData. It submits that through Client and reads the stored
 * document back by request id from the latest request index. It then checks that the append
 * methods of RequestMonitorEventProcessor change that stored document only after the record is
 * marked ready to persist. When all tests end, the request data is torn down, the shipped settings
 * are restored and the server stops.
 */
package coldfusion.monitor.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import coldfusion.monitor.Configuration;
import coldfusion.monitor.ai.AIServiceStat;
import coldfusion.monitor.ai.GuardrailStat;
import coldfusion.monitor.ai.LLMCallStat;
import coldfusion.monitor.ai.RagPhaseSummary;
import coldfusion.monitor.ai.RagPipelineSummary;
import coldfusion.monitor.ai.VectorQueryStat;
import coldfusion.monitor.datastore.Client;
import coldfusion.monitor.datastore.ElasticsearchStubServer;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.monitor.util.MonitoringServiceUtils;
import coldfusion.monitor.util.RequestMonitorData;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

class RequestDataTest
{
    private static ElasticsearchStubServer es;

    private static void settings(String extra) throws Exception
    {
        Properties p = new Properties();
        try (InputStream in = Configuration.class.getClassLoader().getResourceAsStream(Configuration.SETTINGS_RESOURCE)) {
            p.load(in);
        }
        p.load(new java.io.StringReader(extra));
        Configuration.INSTANCE.load(p);
    }

    @BeforeAll
    static void datastore() throws Exception
    {
        // Port 0 lets the system pick a free port, and getUrl reports the port in use.
        es = new ElasticsearchStubServer(0);
        es.start();
        settings("monitoring.enabled=true\nmonitoring.aiMetrics=true\ndatastore.url=" + es.getUrl() + "\n");
    }

    @AfterAll
    static void stop() throws Exception
    {
        RequestMonitorData.teardown();
        settings("");
        es.stop();
    }

    private static AIServiceStat aiStat(String id, String operation, long duration)
    {
        // Start and end times are set consistent with the given duration.
        AIServiceStat s = new AIServiceStat(operation, "/app/ai.cfm", 12);
        s.setAiserviceRequestId(id);
        s.setStartTime(1000);
        s.setEndTime(1000 + duration);
        s.setDurationMs(duration);
        s.setStatus("success");
        return s;
    }

    /**
     * An LLM call is tied to its AI service through the request id; a null id leaves it
     * standalone.
     */
    private static LLMCallStat llm(String aiId, long duration)
    {
        LLMCallStat c = new LLMCallStat("openai", "gpt-4o");
        c.setAiserviceRequestId(aiId);
        c.setTotalTokens(42);
        c.setDurationMs(duration);
        return c;
    }

    private static Map doc(RequestMonitorData rmd)
    {
        return es.getSource(MonitoringServiceUtils.getLatestRequestIndex(), rmd.getRequestId());
    }

    @Test
    void aiStatsGoIntoTheRecordAndLaterCallsUpdateTheStoredOne() throws Exception
    {
        RequestMonitorData rmd = RequestMonitorData.setup(false);
        rmd.setRequestId("Request:m3-test");
        AIServiceStat chat = aiStat("ai-1", "chat", 300);
        GuardrailStat pii = new GuardrailStat("pii", "input");
        pii.setResult(false, "e-mail address found");
        chat.addGuardrail(pii);
        rmd.getAIServiceStatList().add(chat);
        rmd.getLLMCallStatList().add(llm("ai-1", 250));
        rmd.getLLMCallStatList().add(llm(null, 50)); // standalone: counts towards the overhead

        RequestData rd = new RequestData();
        rd.updateData(rmd);
        Client.get().submit(rd);
        Map stored = doc(rmd);
        List<Map> services = (List<Map>) stored.get("aiservice_list");
        assertEquals("ai-1", services.get(0).get("aiservice_request_id"));
        assertEquals(false, ((Map) ((List) services.get(0).get("guardrail_list")).get(0)).get("passed"));
        assertEquals(2, ((List) stored.get("llm_list")).size());
        // 350 = the 300 ms of the chat service plus the 50 ms standalone call. The 250 ms call
        // inside ai-1 is already part of the service's time and is not added again.
        assertEquals(350, ((Number) stored.get("ai_services_overhead")).intValue());

        // before the record is stored, nothing is appended
        rmd.getAIServiceStatList().add(aiStat("ai-2", "chat", 120));
        rmd.getLLMCallStatList().add(llm("ai-2", 100));
        // The record is not yet marked ready to persist, so the stored document still lists one
        // service.
        RequestMonitorEventProcessor.appendAIDataToMonitoringDoc(rmd, "ai-2");
        assertEquals(1, ((List) doc(rmd).get("aiservice_list")).size());

        // Once the record is ready, appending adds ai-2 and its LLM call. The overhead becomes 350
        // + 120 = 470, and the 100 ms call inside ai-2 again adds nothing.
        rmd.setRmdReadyToPersist(true);
        RequestMonitorEventProcessor.appendAIDataToMonitoringDoc(rmd, "ai-2");
        assertEquals(2, ((List) doc(rmd).get("aiservice_list")).size());
        assertEquals(3, ((List) doc(rmd).get("llm_list")).size());
        assertEquals(470, ((Number) doc(rmd).get("ai_services_overhead")).intValue());

        // an ingest run finishing later: its stat replaces itself on each update, and it adopts
        // the unattributed vector store write made inside its time window
        AIServiceStat ingest = new AIServiceStat("ingest", "/app/ai.cfm", 30);
        ingest.setAiserviceRequestId("ai-3");
        RagPipelineSummary pipeline = new RagPipelineSummary("ingest");
        pipeline.addRagPhaseSummary(new RagPhaseSummary("load"));
        ingest.addRagPipelineSummary(pipeline);
        // The order matters: the vector write starts and completes between the start and end of
        // the ingest run and its pipeline, so it falls inside their time window.
        ingest.setStarted();
        pipeline.setStarted();
        VectorQueryStat add = new VectorQueryStat("chroma", "docs", 0);
        add.setOperation("addAll");
        add.setStarted();
        add.setCompleted();
        rmd.getVectorQueryStatList().add(add);
        pipeline.setCompleted();
        ingest.setCompleted();
        ingest.setDurationMs(200);
        rmd.getAIServiceStatList().add(ingest);
        // appendRAGData runs twice, but the service list stays at three, because the ingest stat
        // replaces its earlier entry instead of being added again. The overhead is 470 + 200 =
        // 670.
        RequestMonitorEventProcessor.appendRAGData(rmd.getRequestId(), pipeline);
        RequestMonitorEventProcessor.appendRAGData(rmd.getRequestId(), pipeline);
        Map after = doc(rmd);
        assertEquals(3, ((List) after.get("aiservice_list")).size());
        List<Map> vectors = (List<Map>) after.get("vector_query_list");
        assertEquals(1, vectors.size());
        assertEquals("ai-3", vectors.get(0).get("aiservice_request_id"));
        assertEquals(670, ((Number) after.get("ai_services_overhead")).intValue());
        // The replaced entry now counts 350 instead of 200, so 470 + 350 = 820.
        ingest.setDurationMs(350);
        RequestMonitorEventProcessor.appendRAGData(rmd.getRequestId(), pipeline);
        assertEquals(820, ((Number) doc(rmd).get("ai_services_overhead")).intValue());
        assertFalse(((List<Map>) doc(rmd).get("aiservice_list")).get(2).containsKey("error"));
    }
}

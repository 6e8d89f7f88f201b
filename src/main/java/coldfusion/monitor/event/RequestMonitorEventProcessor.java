/*
 * Turns runtime callbacks for requests, CFThreads, callable threads, tags, functions, queries,
 * errors and AI/RAG calls into per-request monitoring data, and decides which of it is stored.
 * Most callbacks fetch the RequestMonitorData bound to the current thread. onRequestStart and
 * onRequestInit fill it in. Tag and function start/end calls push and pop frames on its CFStack
 * and send timing events to shared handlers. onRequestEnd persists it when it is slow or failed,
 * then tears it down. Data that arrives after persistence (thread results, AI and RAG call
 * details) is merged into the stored request document by update scripts keyed by the generated
 * request id.
 */
package coldfusion.monitor.event;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.Configuration;
import coldfusion.monitor.MonitoringConstants;
import coldfusion.monitor.active.ActiveRequestMonitor;
import coldfusion.monitor.ai.AIServiceStat;
import coldfusion.monitor.ai.EmbeddingCallStat;
import coldfusion.monitor.ai.LLMCallStat;
import coldfusion.monitor.ai.MCPClientCallStat;
import coldfusion.monitor.ai.RagPipelineSummary;
import coldfusion.monitor.ai.VectorQueryStat;
import coldfusion.monitor.aliasing.AliasManager;
import coldfusion.monitor.beans.AIServiceData;
import coldfusion.monitor.beans.CFThreadData;
import coldfusion.monitor.beans.EmbeddingCallData;
import coldfusion.monitor.beans.LLMCallData;
import coldfusion.monitor.beans.MCPClientCallData;
import coldfusion.monitor.beans.RequestData;
import coldfusion.monitor.beans.TagAttribute;
import coldfusion.monitor.beans.TagAttributeList;
import coldfusion.monitor.beans.VectorQueryData;
import coldfusion.monitor.datastore.Client;
import coldfusion.monitor.datastore.JSONConverter;
import coldfusion.monitor.error.RequestErrorMonitorEventHandler;
import coldfusion.monitor.inmemory.TimingRequestMonitor;
import coldfusion.monitor.memory.MemoryRequestEventHandler;
import coldfusion.monitor.sql.QueryMonitor;
import coldfusion.monitor.sql.QueryStat;
import coldfusion.monitor.stack.CFStack;
import coldfusion.monitor.stack.CFStackFrame;
import coldfusion.monitor.throttle.RequestThrottleMonitor;
import coldfusion.monitor.timing.TimingRequestEventHandler;
import coldfusion.monitor.util.CFThreadMonitorData;
import coldfusion.monitor.util.CallableThreadMonitorData;
import coldfusion.monitor.util.CommonUtil;
import coldfusion.monitor.util.MonitorConstants;
import coldfusion.monitor.util.MonitoringServiceUtils;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.monitor.util.ThreadDictionary;
import coldfusion.monitor.util.ThreadMonitorData;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.async.CallableUDFMethod;
import coldfusion.server.InMemoryMonitoringService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.thread.Task;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class RequestMonitorEventProcessor {
  /**
   * Shared static handlers: every request and thread event in the process goes through these same
   * instances, so they must not hold per-request state.
   */
  private static MemoryRequestEventHandler memReqEventHandler = new MemoryRequestEventHandler();
  private static TimingRequestEventHandler timingReqEventHandler = new TimingRequestEventHandler();
  private static RequestErrorMonitorEventHandler reqErrorEventHandler = new RequestErrorMonitorEventHandler();
  /**
   * Singleton dictionary through which the current FusionContext and RequestMonitorData are
   * registered and later cleared with typed nulls in onRequestComplete.
   */
  private static ThreadDictionary td = ThreadDictionary.getInstance();
  /**
   * Real path of /CFIDE/. isAdminPageMonitoringDisabled resolves it lazily the first time a
   * request is present and keeps it for the life of the class.
   */
  private static String pathToCfadmin;
  private static Logger logger = CFLogs.MONITOR_LOG;
  
/**
 * Sets up the thread's monitoring data and stamps the start time that onRequestEnd later subtracts
 * from the end time to get the response time.
 */
public static void onRequestStart()
{
  if (Configuration.INSTANCE.isMonitoringEnabled())
  {
    RequestMonitorData rmd = RequestMonitorData.setup(false);
    if (rmd != null)
    {
      rmd.setRequestStartTime(System.currentTimeMillis());
    }

    InMemoryMonitoringService m = ServiceFactory.getInMemoryMonitoringService();
    if ((m != null) && (m.isMonitoringEnabled()) && (rmd != null))
    {
      rmd.setRequestStartTime(System.currentTimeMillis());
    }
  }
}

/**
 * Copies the servlet request URL into the monitoring data and records the raw query string. The
 * URL and URI are read fresh on each call, so the method can run again from onQueryStart or
 * updateHeaderAttributes to refresh them.
 */
public static void createRequestURI(FusionContext context, RequestMonitorData rmd)
{
  String reqURI = "";
  String qp = "";
  StringBuffer curl = context.request.getRequestURL();
  String curi = context.request.getRequestURI();
  if ((curl != null) && (curi != null)) {
    int i = curl.indexOf("/");
    if (i != -1) {
      String urlwithoutpath = curl.toString();
      if (i + 2 < curl.length()) {
        if (curl.indexOf("/", i + 2) != -1) {
          urlwithoutpath = curl.substring(0, curl.indexOf("/", i + 2));
        }
      }
      reqURI = urlwithoutpath + curi;
      // The query string, and under URL-level code profiling the full parameter map, are captured
      // only when both URL and URI exist and the URL contains a slash; otherwise qp stays empty.
      qp = context.request.getQueryString();
      if (qp != null) {
        reqURI = reqURI + "?" + qp;
        if ((Configuration.INSTANCE.isCodeProfilerOn()) && ("URL".equals(Configuration.INSTANCE.getprofilingLevel())))
          rmd.setReqParamMap(context.request.getParameterMap());
      }
    }
  }
  // uri and url both receive the request URL, which in the servlet API excludes the query string;
  // the query string is stored separately through setQueryParamters.
  rmd.setUri(curl.toString());
  rmd.setUrl(curl.toString());
  rmd.setQueryParamters(qp);
}

/**
 * Completes the data created by onRequestStart once the page is known. It sets the id, method,
 * URL, template path, whether the template is monitored, alias key, application and profiling
 * flags. The in-memory block at the end runs even when the full monitor is disabled.
 */
public static void onRequestInit(String reqType)
{
  if (Configuration.INSTANCE.isMonitoringEnabled())
  {
    RequestMonitorData rmd = RequestMonitorData.getCurrent();
    if (rmd != null) {
      // The id is "Request:" plus a random UUID. It becomes the document id that later update
      // scripts in updateRMD and appendAIDataToMonitoringDoc use to find the stored request.
      String requestId = "Request:" + UUID.randomUUID().toString();
      rmd.setRequestId(requestId);
      logger.debug("starting request:" + requestId);
      FusionContext context = FusionContext.getCurrent();
      String method = "";
      if (context.request != null) {
        createRequestURI(context, rmd);
        if (context.request.getMethod() != null) method = context.request.getMethod(); 
      }
      rmd.setHttpMethod(method);

      String templatePath = context.getPagePath();
      rmd.setTemplatePath(templatePath);
      // Decided once per request from the include/exclude lists. Every later tag, function, query
      // and thread callback checks this flag instead of re-evaluating the lists, although onError
      // forces it back to true.
      rmd.setDoMonitor(doMonitor(rmd.getTemplatePath()));
      rmd.setReqType(reqType);
      if (rmd.doMonitor()) {
        AliasManager almgr = AliasManager.getinstance();
        // For an aliased template, each alias parameter becomes a [name, value] row. The value
        // comes from the URL scope when present there, otherwise from the form scope, and may be
        // null when neither holds it.
        if (almgr.isAliased(templatePath)) {
          String[] param = almgr.getAliasDetail(templatePath).getParameters();
          int paramLength = param.length;
          String[][] aliasParam = new String[paramLength][2];
          Map urlScope = (Map)context.hiddenScope.get("URL");
          Map formScope = context.getFormScope();
          for (int i = 0; i < param.length; i++) {
            if (urlScope.get(param[i]) != null) {
              aliasParam[i][0] = param[i];
              aliasParam[i][1] = ((String)urlScope.get(param[i]));
            } else {
              aliasParam[i][0] = param[i];
              aliasParam[i][1] = ((String)formScope.get(param[i]));
            }
          }
          rmd.setAliasParameters(aliasParam);
          rmd.setAliasName(initKey(rmd.getTemplatePath(), aliasParam, almgr));
        }
        // The context is registered only for monitored requests; onRequestComplete clears the
        // entry.
        td.set(context);
      }
      FusionContext fc = FusionContext.getCurrent();
      // The application name is taken only if none has been set yet, for example by onRestStart. A
      // non-empty name not yet known to the configuration is added to its application list
      // together with the REST flag.
      if ((rmd.getApplicationName() == null) && (fc.getApplicationName() != null)) {
        rmd.setApplicationName(fc.getApplicationName());
        if ((!fc.getApplicationName().isEmpty()) && (!Configuration.INSTANCE.checkIfAppExists(fc.getApplicationName())))
        {
          Configuration.INSTANCE.updateAppList(fc.getApplicationName(), rmd.getRest());
        }
      }
      // Uses the application name set just above, so APPLICATION-level profiling can already match
      // here. If the name is only known later, updateHeaderAttributes re-evaluates this.
      rmd.setProfileUrl(shouldUrlBeProfiled(rmd));
      rmd.setProfileMemory(Configuration.INSTANCE.isMemoryProfilerOn());
      rmd.setProfilingId(Configuration.INSTANCE.getProfileId());
      if (rmd.getRequestScope() != null) {
        boolean setMemoryProxy = false;
        // The memory proxy flag is true only when the request is both profiled and memory
        // profiling is enabled.
        if ((rmd.shouldProfile()) && (rmd.isProfileMemory())) {
          setMemoryProxy = true;
        }
        rmd.getRequestScope().setScopeType(5, setMemoryProxy);
      }
    }
    
  }
  
   // In-memory timing path. It is gated only by the in-memory service, independent of
   // Configuration, and refreshes the request type and template path that onRequestEnd checks
   // before recording timing.
   InMemoryMonitoringService m = ServiceFactory.getInMemoryMonitoringService();

    if ((m != null) && (m.isMonitoringEnabled()) ) {
       RequestMonitorData rmd = RequestMonitorData.getCurrent();
        if(rmd != null)
        {
          FusionContext context = FusionContext.getCurrent();
          if (context.request != null) {
              rmd.setReqType(reqType);
              rmd.setTemplatePath(context.getPagePath());
          }
        }
   }
}

/**
 * Checks the levels in this order: SERVER profiles everything; URL profiles when the configuration
 * accepts the URL and parameter map; APPLICATION profiles when the request's application is in the
 * profile list. The result is always false when the code profiler is off or the level is anything
 * else.
 */
private static boolean shouldUrlBeProfiled(RequestMonitorData rmd) {
  Configuration settings = Configuration.INSTANCE;
  if (!settings.isCodeProfilerOn()) {
    return false;
  }
  if ("SERVER".equals(settings.getprofilingLevel()))
    return true;
  if (("URL".equals(settings.getprofilingLevel())) && (settings.validateUrlForProfiling(rmd.getUrl(), rmd.getReqParamMap())))
    return true;
  if (("APPLICATION".equals(settings.getprofilingLevel())) && (rmd.getApplicationName() != null) && (settings.getListToProfile().contains(rmd.getApplicationName()))) {
    return true;
  }
  return false;
}

/**
 * Builds the alias key as aliasName?name=value,name=value. Rows with a null name are skipped, and
 * a null value is written as empty. Example: alias "orders" with rows [id,5] and [mode,null] gives
 * "orders?id=5,mode=,", then "orders?id=5,mode=".
 */
private static String initKey(String templatePath, String[][] actionParams, AliasManager almgr) {
  String key = almgr.getAliasDetail(templatePath).getAliasName() + "?";
  for (int out = 0; out < actionParams.length; out++) {
    if (actionParams[out][0] != null) {
      String value = "";
      if (actionParams[out][1] != null) {
        value = actionParams[out][1];
      }
      key = key + actionParams[out][0] + "=" + value + ",";
    }
  }
  // Drops the last character: the trailing comma, or the "?" itself when no row had a name,
  // leaving just the alias name.
  key = key.substring(0, key.length() - 1);
  return key;
}

/**
 * The thread data and its template path are built before the monitoring check. Only when
 * monitoring is enabled does the thread get its own monitor decision and a start event.
 */
public static void onCallableThreadStart(CallableUDFMethod task)
{
  ThreadMonitorData tmd = new CallableThreadMonitorData(task);
  String templatePath = task.getFusContext().getPagePath();
  tmd.setTemplatePath(templatePath);
  if (Configuration.INSTANCE.isMonitoringEnabled())
  {
    onThreadStart(task.getParentRmd(), task.getJavaThreadName(), tmd);
  }
}

/**
 * The thread decides monitoring from its own template path, not from the parent's flag. The start
 * is passed to the timing handler as a populated ThreadEvent.
 */
private static void onThreadStart(RequestMonitorData parentRmd, String threadName, ThreadMonitorData tmd)
{
  tmd.setDoMonitor(doMonitor(tmd.getTemplatePath()));
  ThreadEvent e = new ThreadEvent();
  e.populate(tmd);
  timingReqEventHandler.onThreadStart(e);
}

/**
 * Same flow as onCallableThreadStart, but the template path comes from the FusionContext of the
 * thread making this call.
 */
public static void onCFThreadStart(RequestMonitorData parentRmd, String threadName, int lineno, Task task)
{
  ThreadMonitorData tmd = new CFThreadMonitorData(parentRmd, threadName, lineno, task);
  String templatePath = FusionContext.getCurrent().getPagePath();
  tmd.setTemplatePath(templatePath);
  if (Configuration.INSTANCE.isMonitoringEnabled())
  {
    onThreadStart(parentRmd, threadName, tmd);
  }
}

/**
 * Finishes a thread's monitoring. Its tag and query data go either into the parent request's
 * in-memory lists or, once the parent is persisted, into the stored parent document. In both cases
 * the thread's own record is also submitted to the latest thread index.
 */
public static void onThreadEnd(NeoPageContext pageContext)
{
  ThreadMonitorData tmd = (ThreadMonitorData)RequestMonitorData.getCurrent(true);
  try {
    if ((Configuration.INSTANCE.isMonitoringEnabled()) && (tmd != null) && (!tmd.isError()) && (tmd.doMonitor())) {
      // After onRequestEnd has persisted the parent document, thread data must be applied by an
      // update script. Before that, it is merged into the parent's page element and query lists
      // in memory.
      if (tmd.getParentRequestMonitorData().isRmdReadyToPersist()) {
        updateRMD(tmd);
      }
      else {
        logger.debug("updating thread data in request data inmemory");
        tmd.getParentRequestMonitorData().addPageElementList(tmd.getPageElementList());
        // Several threads of one request can finish at different times and append to the same
        // parent list, so the append runs while holding the parent's monitor. A null list on
        // either side skips the merge.
        synchronized (tmd.getParentRequestMonitorData()) {
          if ((tmd.getParentRequestMonitorData().getQueryStatList() != null) && (tmd.getQueryStatList() != null))
            tmd.getParentRequestMonitorData().getQueryStatList().addAll(tmd.getQueryStatList());
        }
      }

      ThreadEvent e = new ThreadEvent();
      e.populate(tmd);
      e.setPageContext(pageContext);
      timingReqEventHandler.onThreadEnd(e);
      memReqEventHandler.onThreadEnd(e);

      // A separate thread record is always submitted, whichever merge branch ran above.
      CFThreadData cfThreadData = new CFThreadData();
      cfThreadData.populate(tmd, pageContext);
      String json = JSONConverter.toJson(cfThreadData);
      logger.debug("submit thread data to ElasticSearch " + cfThreadData);
      Client.get().submit(json, MonitoringServiceUtils.getLatestthreadIndex());
    }
  } finally {
    if (tmd != null) {
      tmd.destroy();
    }
  }
}

/**
 * Builds a RequestData from the thread's tag and query data only. Its six lists are sent as script
 * parameters, and the stored script constant merges them into the parent's already-indexed
 * document, found by the parent's request id.
 */
private static void updateRMD(ThreadMonitorData tmd)
{
  RequestData rdc = new RequestData();
  rdc.updateTagData(tmd);
  rdc.updatecfQueryData(tmd);

  rdc.setRequestId(tmd.getParentRequestMonitorData().getRequestId());
  Map params = new HashMap();
  params.put(MonitoringConstants.CLOUDSERVICESLIST, rdc.getCloudServicesList());
  params.put(MonitoringConstants.FUNCTIONLIST, rdc.getFunctionList());
  params.put(MonitoringConstants.EXTERNALSERVICESLIST, rdc.getExternalServicesList());
  params.put(MonitoringConstants.TAGLIST, rdc.getTagList());
  params.put(MonitoringConstants.QUERYLIST, rdc.getQueryList());
  params.put(MonitoringConstants.GRAPHQLQUERYLIST, rdc.getGraphqlQueryList());

  Client.get().update(MonitoringServiceUtils.getLatestRequestIndex(), rdc.getRequestId(), MonitoringConstants.SCRIPTTOUPDATERMDFROMTMD, params);
}

/**
 * Adds the stats of one AI service call to the stored request document. Each stat list is filtered
 * to entries carrying this aiservice request id, and the script appends them to the document's
 * lists and adds the call's duration to ai_services_overhead.
 */
public static void appendAIDataToMonitoringDoc(RequestMonitorData rmd, String aiserviceRequestId)
{
  // The document must already exist, so this does nothing until onRequestEnd has persisted the
  // request and marked it ready.
  if ((!Configuration.INSTANCE.isMonitoringEnabled()) || (rmd == null) || (!rmd.isRmdReadyToPersist()) || (rmd.getRequestId() == null) || (aiserviceRequestId == null))
    return;
  try
  {
    ObjectMapper mapper = JSONConverter.getMapper();
    TypeReference mapType = new TypeReference<Map<String, Object>>()
    {
    };
    List aiServiceList = new ArrayList();
    long perCallOverhead = 0L;
    // Only the first matching AI service stat is taken. Its duration is the overhead added to the
    // document.
    for(AIServiceStat stat : rmd.getAIServiceStatList())
    {
      if(aiserviceRequestId.equals(stat.getAiserviceRequestId()))
      {
        AIServiceData data = new AIServiceData();
        data.populate(stat);
        aiServiceList.add((Map<String, Object>) mapper.convertValue(data, mapType));
        perCallOverhead += stat.getDurationMs();
        break;
      }
    }
    
    // Unlike the AI service list, the LLM, vector, embedding and MCP client lists keep every
    // matching stat.
    List llmList = new ArrayList();
    for(LLMCallStat stat : rmd.getLLMCallStatList())
    {
      if(aiserviceRequestId.equals(stat.getAiserviceRequestId()))
      {
        LLMCallData data = new LLMCallData();
        data.populate(stat);
        llmList.add((Map<String, Object>) mapper.convertValue(data, mapType));
      }
    }

    List vectorQueryList = new ArrayList();
    for(VectorQueryStat stat : rmd.getVectorQueryStatList())
    {
      if(aiserviceRequestId.equals(stat.getAiserviceRequestId()))
      {
        VectorQueryData data = new VectorQueryData();
        data.populate(stat);
        vectorQueryList.add((Map<String, Object>) mapper.convertValue(data, mapType));
      }
    }

    List embeddingCallList = new ArrayList();
    for(EmbeddingCallStat stat : rmd.getEmbeddingCallStatList())
    {
      if(aiserviceRequestId.equals(stat.getAiserviceRequestId()))
      {
        EmbeddingCallData data = new EmbeddingCallData();
        data.populate(stat);
        embeddingCallList.add((Map<String, Object>) mapper.convertValue(data, mapType));
      }
    }
    
    List mcpClientList = new ArrayList();
    for(MCPClientCallStat stat : rmd.getMCPClientCallStatList())
    {
      if(aiserviceRequestId.equals(stat.getAiserviceRequestId()))
      {
        MCPClientCallData data = new MCPClientCallData();
        data.populate(stat);
        mcpClientList.add((Map<String, Object>) mapper.convertValue(data, mapType));
      }
    }
    
    // Always sent empty, so the script only ensures the mcp_server_list field exists.
    List mcpServerList = new ArrayList();

    Map params = new HashMap();
    params.put("aiservice_list", aiServiceList);
    params.put("llm_list", llmList);
    params.put("vector_query_list", vectorQueryList);
    params.put("embedding_call_list", embeddingCallList);
    params.put("mcp_client_list", mcpClientList);
    params.put("mcp_server_list", mcpServerList);
    params.put("ai_services_overhead", perCallOverhead);

    // Appends without removing anything. Calling this twice for the same id duplicates entries and
    // counts the overhead twice. Example: a stored overhead of 120 plus a 30 ms call becomes 150;
    // a missing or null field starts at 0.
    Client.get().update(MonitoringServiceUtils.getLatestRequestIndex(), rmd.getRequestId(),
        "if (!ctx._source.containsKey('aiservice_list') || ctx._source.aiservice_list == null) { " +
        "ctx._source.aiservice_list = new ArrayList() } " +
        "for (def item : params.aiservice_list) { ctx._source.aiservice_list.add(item) } " +
        "if (!ctx._source.containsKey('llm_list') || ctx._source.llm_list == null) { " +
        "ctx._source.llm_list = new ArrayList() } " +
        "for (def item : params.llm_list) { ctx._source.llm_list.add(item) } " +
        "if (!ctx._source.containsKey('vector_query_list') || ctx._source.vector_query_list == null) { " +
        "ctx._source.vector_query_list = new ArrayList() } " +
        "for (def item : params.vector_query_list) { ctx._source.vector_query_list.add(item) } " +
        "if (!ctx._source.containsKey('embedding_call_list') || ctx._source.embedding_call_list == null) { " +
        "ctx._source.embedding_call_list = new ArrayList() } " +
        "for (def item : params.embedding_call_list) { ctx._source.embedding_call_list.add(item) } " +
        "if (!ctx._source.containsKey('mcp_client_list') || ctx._source.mcp_client_list == null) { " +
        "ctx._source.mcp_client_list = new ArrayList() } " +
        "for (def item : params.mcp_client_list) { ctx._source.mcp_client_list.add(item) } " +
        "if (!ctx._source.containsKey('mcp_server_list') || ctx._source.mcp_server_list == null) { " +
        "ctx._source.mcp_server_list = new ArrayList() } " +
        "for (def item : params.mcp_server_list) { ctx._source.mcp_server_list.add(item) } " +
        "if (!ctx._source.containsKey('ai_services_overhead') || ctx._source.ai_services_overhead == null) { " +
        "ctx._source.ai_services_overhead = 0 } " +
        "ctx._source.ai_services_overhead += params.ai_services_overhead",
        params);
  }
  catch (Exception e)
  {
    // Failures are logged and swallowed so AI monitoring never breaks the calling request.
    logger.error("Failed to append AI monitoring data to ES document", e);
  }
}

/**
 * Used when a RAG pipeline finishes after its placeholder stat was stored. It finds the
 * AIServiceStat holding this summary in the current thread's request data and rewrites that call's
 * entries in the document identified by requestId.
 */
public static void appendRAGData(String requestId, RagPipelineSummary summary)
{
  if ((!Configuration.INSTANCE.isMonitoringEnabled()) || (requestId == null) || (summary == null))
    return;
  try
  {
    // The lookup uses the current thread's request data, so this must run on the thread that owns
    // the request.
    RequestMonitorData rmd = RequestMonitorData.getCurrent();
    AIServiceStat ragStat = resolveRagStatForSummary(summary, rmd);
    if ((ragStat == null) || (rmd == null))
    {
      logger.warn("Skipping async RAG ES update because no matching placeholder AIServiceStat was found");
      return;
    }
    appendAsyncRagData(requestId, ragStat, rmd);
  }
  catch (Exception e)
  {
    logger.error("Failed to append RAG monitoring data to ES document", e);
  }
}

/**
 * Unlike appendAIDataToMonitoringDoc, this is idempotent per aiservice request id. Example: stored
 * overhead 500, old entry duration 200, new duration 350 gives 500 + 350 − 200 = 650. When no old
 * entry exists, oldDuration is 0 and the entry is appended.
 */
private static void appendAsyncRagData(String requestId, AIServiceStat ragStat, RequestMonitorData rmd)
{
  Map params = buildAsyncRagUpdateParams(ragStat, rmd);

  // Replaces the existing entries of this AI service call and corrects the overhead by the previous duration
  Client.get().update(MonitoringServiceUtils.getLatestRequestIndex(), requestId,
    "if (!ctx._source.containsKey('aiservice_list') || ctx._source.aiservice_list == null) { " +
    "ctx._source.aiservice_list = new ArrayList() } " +
    "def oldDuration = 0; def aiIndex = -1; " +
    "for (int i = 0; i < ctx._source.aiservice_list.size(); i++) { " +
    "def item = ctx._source.aiservice_list.get(i); " +
    "if (item != null && item.containsKey('aiservice_request_id') && item.aiservice_request_id == params.aiservice_request_id) { " +
    "aiIndex = i; " +
    "if (item.containsKey('duration_ms') && item.duration_ms != null) { oldDuration = item.duration_ms } " +
    "break " +
    "} " +
    "} " +
    "if (aiIndex >= 0) { " +
    "ctx._source.aiservice_list.set(aiIndex, params.aiservice_list.get(0)) " +
    "} else { " +
    "ctx._source.aiservice_list.add(params.aiservice_list.get(0)) " +
    "} " +
    "if (!ctx._source.containsKey('llm_list') || ctx._source.llm_list == null) { ctx._source.llm_list = new ArrayList() } " +
    "for (int i = ctx._source.llm_list.size() - 1; i >= 0; i--) { def item = ctx._source.llm_list.get(i); " +
    "if (item != null && item.containsKey('aiservice_request_id') && item.aiservice_request_id == params.aiservice_request_id) { ctx._source.llm_list.remove(i) } " +
    "} " +
    "for (def item : params.llm_list) { ctx._source.llm_list.add(item) } " +
    "if (!ctx._source.containsKey('vector_query_list') || ctx._source.vector_query_list == null) { ctx._source.vector_query_list = new ArrayList() } " +
    "for (int i = ctx._source.vector_query_list.size() - 1; i >= 0; i--) { def item = ctx._source.vector_query_list.get(i); " +
    "if (item != null && item.containsKey('aiservice_request_id') && item.aiservice_request_id == params.aiservice_request_id) { ctx._source.vector_query_list.remove(i) } " +
    "} " +
    "for (def item : params.vector_query_list) { ctx._source.vector_query_list.add(item) } " +
    "if (!ctx._source.containsKey('embedding_call_list') || ctx._source.embedding_call_list == null) { ctx._source.embedding_call_list = new ArrayList() } " +
    "for (int i = ctx._source.embedding_call_list.size() - 1; i >= 0; i--) { def item = ctx._source.embedding_call_list.get(i); " +
    "if (item != null && item.containsKey('aiservice_request_id') && item.aiservice_request_id == params.aiservice_request_id) { ctx._source.embedding_call_list.remove(i) } " +
    "} " +
    "for (def item : params.embedding_call_list) { ctx._source.embedding_call_list.add(item) } " +
    "if (!ctx._source.containsKey('mcp_client_list') || ctx._source.mcp_client_list == null) { ctx._source.mcp_client_list = new ArrayList() } " +
    "for (int i = ctx._source.mcp_client_list.size() - 1; i >= 0; i--) { def item = ctx._source.mcp_client_list.get(i); " +
    "if (item != null && item.containsKey('aiservice_request_id') && item.aiservice_request_id == params.aiservice_request_id) { ctx._source.mcp_client_list.remove(i) } " +
    "} " +
    "for (def item : params.mcp_client_list) { ctx._source.mcp_client_list.add(item) } " +
    "if (!ctx._source.containsKey('mcp_server_list') || ctx._source.mcp_server_list == null) { ctx._source.mcp_server_list = new ArrayList() } " +
    "for (int i = ctx._source.mcp_server_list.size() - 1; i >= 0; i--) { def item = ctx._source.mcp_server_list.get(i); " +
    "if (item != null && item.containsKey('aiservice_request_id') && item.aiservice_request_id == params.aiservice_request_id) { ctx._source.mcp_server_list.remove(i) } " +
    "} " +
    "for (def item : params.mcp_server_list) { ctx._source.mcp_server_list.add(item) } " +
    "if (!ctx._source.containsKey('ai_services_overhead') || ctx._source.ai_services_overhead == null) { ctx._source.ai_services_overhead = 0 } " +
    "ctx._source.ai_services_overhead += (params.ai_services_overhead - oldDuration)",
    params);
}

/**
 * Checks the active AI service stat first, then every stat of the request in list order, and
 * returns the first that holds this exact summary object. It returns null when none does.
 */
private static AIServiceStat resolveRagStatForSummary(RagPipelineSummary summary, RequestMonitorData rmd)
{
  if ((summary == null) || (rmd == null))
    return null;

  AIServiceStat activeStat = rmd.getActiveAIServiceStat();
  if (containsPipelineSummary(activeStat, summary))
    return activeStat;

  for (AIServiceStat stat : rmd.getAIServiceStatList())
  {
    if (containsPipelineSummary(stat, summary))
      return stat;
  }

  return null;
}

/**
 * Matches by object identity, so an equal but distinct summary instance is not found.
 */
private static boolean containsPipelineSummary(AIServiceStat stat, RagPipelineSummary summary)
{
  if ((stat == null) || (summary == null))
    return false;

  for (RagPipelineSummary existingSummary : stat.getRagPipelineSummaryList())
  {
    if (existingSummary == summary)
      return true;
  }

  return false;
}

/**
 * Assembles the script parameters for appendAsyncRagData: the call id, one AI service entry, the
 * related LLM, vector, embedding and MCP client entries, an empty MCP server list, and the call's
 * duration as the new overhead.
 */
static Map<String, Object> buildAsyncRagUpdateParams(AIServiceStat ragStat, RequestMonitorData rmd)
{
  ObjectMapper mapper = JSONConverter.getMapper();
  TypeReference mapType = new TypeReference<Map<String, Object>>()
  {
  };
  String aiserviceRequestId = ragStat.getAiserviceRequestId();

  Map params = new HashMap();
  params.put("aiservice_request_id", aiserviceRequestId);
  params.put("aiservice_list", convertAIServiceList(mapper, mapType, ragStat));
  params.put("llm_list", convertLLMList(mapper, mapType, rmd, aiserviceRequestId));
  params.put("vector_query_list", convertVectorQueryList(mapper, mapType, rmd, ragStat));
  params.put("embedding_call_list", convertEmbeddingCallList(mapper, mapType, rmd, ragStat));
  params.put("mcp_client_list", convertMcpClientList(mapper, mapType, rmd, ragStat));
  params.put("mcp_server_list", new ArrayList());
  params.put("ai_services_overhead", ragStat.getDurationMs());
  return params;
}

/**
 * Always returns a one-element list, which the update script reads by index 0.
 */
private static List<Map<String, Object>> convertAIServiceList(ObjectMapper mapper, TypeReference<Map<String, Object>> mapType, AIServiceStat ragStat)
{
  AIServiceData aiData = new AIServiceData();
  aiData.populate(ragStat);
  List aiServiceList = new ArrayList();
  aiServiceList.add((Map<String, Object>) mapper.convertValue(aiData, mapType));
  return aiServiceList;
}

/**
 * LLM calls are matched only by an exact aiservice request id. There is no time-window fallback as
 * for the other lists, and a null rmd or id yields an empty list.
 */
private static List<Map<String, Object>> convertLLMList(ObjectMapper mapper, TypeReference<Map<String, Object>> mapType, RequestMonitorData rmd, String aiserviceRequestId)
{
  List llmList = new ArrayList();
  if ((rmd == null) || (aiserviceRequestId == null))
    return llmList;

  for (LLMCallStat stat : rmd.getLLMCallStatList())
  {
    if (!aiserviceRequestId.equals(stat.getAiserviceRequestId()))
      continue;

    LLMCallData data = new LLMCallData();
    data.populate(stat);
    llmList.add((Map<String, Object>) mapper.convertValue(data, mapType));
  }
  return llmList;
}

/**
 * Returns the vector queries tagged with the RAG call's id, plus any untagged ingest queries that
 * ran inside its time window.
 */
private static List<Map<String, Object>> convertVectorQueryList(ObjectMapper mapper, TypeReference<Map<String, Object>> mapType, RequestMonitorData rmd, AIServiceStat ragStat)
{
  List vectorQueryList = new ArrayList();
  String aiserviceRequestId = (ragStat != null) ? ragStat.getAiserviceRequestId() : null;
  if ((rmd == null) || (aiserviceRequestId == null))
    return vectorQueryList;

  for (VectorQueryStat stat : rmd.getVectorQueryStatList())
  {
    if (!shouldIncludeVectorQueryStat(stat, ragStat, aiserviceRequestId))
      continue;

    // An untagged stat pulled in by the window rule is stamped with the call's id. This changes
    // the stat itself, so later lookups match it by id directly.
    if (stat.getAiserviceRequestId() == null)
      stat.setAiserviceRequestId(aiserviceRequestId);

    VectorQueryData data = new VectorQueryData();
    data.populate(stat);
    vectorQueryList.add((Map<String, Object>) mapper.convertValue(data, mapType));
  }
  return vectorQueryList;
}

/**
 * Same scheme as convertVectorQueryList, using the embedding-purpose rule instead of the
 * vector-operation rule.
 */
private static List<Map<String, Object>> convertEmbeddingCallList(ObjectMapper mapper, TypeReference<Map<String, Object>> mapType, RequestMonitorData rmd, AIServiceStat ragStat)
{
  List embeddingCallList = new ArrayList();
  String aiserviceRequestId = (ragStat != null) ? ragStat.getAiserviceRequestId() : null;
  if ((rmd == null) || (aiserviceRequestId == null))
    return embeddingCallList;

  for (EmbeddingCallStat stat : rmd.getEmbeddingCallStatList())
  {
    if (!shouldIncludeEmbeddingCallStat(stat, ragStat, aiserviceRequestId))
      continue;

    if (stat.getAiserviceRequestId() == null)
      stat.setAiserviceRequestId(aiserviceRequestId);

    EmbeddingCallData data = new EmbeddingCallData();
    data.populate(stat);
    embeddingCallList.add((Map<String, Object>) mapper.convertValue(data, mapType));
  }
  return embeddingCallList;
}

/**
 * Same scheme, but the fallback for untagged MCP client calls depends only on the time window.
 */
private static List<Map<String, Object>> convertMcpClientList(ObjectMapper mapper, TypeReference<Map<String, Object>> mapType, RequestMonitorData rmd, AIServiceStat ragStat)
{
  List mcpClientList = new ArrayList();
  String aiserviceRequestId = (ragStat != null) ? ragStat.getAiserviceRequestId() : null;
  if ((rmd == null) || (aiserviceRequestId == null))
    return mcpClientList;

  for (MCPClientCallStat stat : rmd.getMCPClientCallStatList())
  {
    if (!shouldIncludeMcpClientCallStat(stat, ragStat, aiserviceRequestId))
      continue;

    if (stat.getAiserviceRequestId() == null)
      stat.setAiserviceRequestId(aiserviceRequestId);

    MCPClientCallData data = new MCPClientCallData();
    data.populate(stat);
    mcpClientList.add((Map<String, Object>) mapper.convertValue(data, mapType));
  }
  return mcpClientList;
}

/**
 * Included when tagged with this id. An untagged stat is included only when the RAG call is an
 * ingest, the operation is add or addAll, and the query lies inside the call's window. A stat
 * tagged with another id is never included.
 */
private static boolean shouldIncludeVectorQueryStat(VectorQueryStat stat, AIServiceStat ragStat, String aiserviceRequestId)
{
  if ((stat == null) || (aiserviceRequestId == null))
    return false;

  String statAiserviceId = stat.getAiserviceRequestId();
  if (aiserviceRequestId.equals(statAiserviceId))
    return true;

  return (statAiserviceId == null)
    && (ragStat.isIngestOperation())
    && (isIngestVectorOperation(stat.getOperation()))
    && (isWithinAiServiceWindow(stat.getStartTime(), stat.getEndTime(), ragStat));
}

/**
 * Same rule as vector queries, except the ingest test is the embedding's purpose being "ingest",
 * ignoring case and surrounding spaces.
 */
private static boolean shouldIncludeEmbeddingCallStat(EmbeddingCallStat stat, AIServiceStat ragStat, String aiserviceRequestId)
{
  if ((stat == null) || (aiserviceRequestId == null))
    return false;

  String statAiserviceId = stat.getAiserviceRequestId();
  if (aiserviceRequestId.equals(statAiserviceId))
    return true;

  return (statAiserviceId == null)
    && (ragStat.isIngestOperation())
    && (isIngestEmbeddingPurpose(stat.getPurpose()))
    && (isWithinAiServiceWindow(stat.getStartTime(), stat.getEndTime(), ragStat));
}

/**
 * No ingest condition here: any untagged MCP client call inside the window counts, whatever kind
 * of RAG operation it belongs to.
 */
private static boolean shouldIncludeMcpClientCallStat(MCPClientCallStat stat, AIServiceStat ragStat, String aiserviceRequestId)
{
  if ((stat == null) || (aiserviceRequestId == null))
    return false;

  String statAiserviceId = stat.getAiserviceRequestId();
  if (aiserviceRequestId.equals(statAiserviceId))
    return true;

  return (statAiserviceId == null)
    && (isWithinAiServiceWindow(stat.getStartTime(), stat.getEndTime(), ragStat));
}

/**
 * A valid window needs a positive start and an end not before the start, and the stat needs a
 * positive start time. Otherwise the result is false.
 */
private static boolean isWithinAiServiceWindow(long statStartTime, long statEndTime, AIServiceStat ragStat)
{
  long windowStart = ragStat.resolveTimingWindowStart();
  long windowEnd = ragStat.resolveTimingWindowEnd();
  if ((windowStart <= 0L) || (windowEnd < windowStart) || (statStartTime <= 0L))
    return false;

  // An end earlier than the start (for example 0 for an unfinished call) is treated as the start.
  // Example: window 1000–2000, stat 1500 with end 0 gives effective end 1500, inside; stat
  // 1500–2100 is outside.
  long effectiveEnd = statEndTime >= statStartTime ? statEndTime : statStartTime;
  return (statStartTime >= windowStart) && (effectiveEnd <= windowEnd);
}

/**
 * Trimmed and lower-cased in the root locale, so " AddAll " and "ADD" both count as ingest
 * operations.
 */
private static boolean isIngestVectorOperation(String operation)
{
  if (operation == null)
    return false;

  String normalized = operation.trim().toLowerCase(Locale.ROOT);
  return ("add".equals(normalized)) || ("addall".equals(normalized));
}

private static boolean isIngestEmbeddingPurpose(String purpose)
{
  return (purpose != null) && ("ingest".equalsIgnoreCase(purpose.trim()));
}

public static void setRequestFunctionName(String functionName)
{
  if (Configuration.INSTANCE.isMonitoringEnabled())
  {
    RequestMonitorData rmd = RequestMonitorData.getCurrent();
    if (rmd != null)
    {
      rmd.setRequestFunctionName(functionName);
    }
  }
}

/**
 * Final pass once the page has run. It fills in header-derived fields, keeps the hidden scope for
 * memory monitoring, and unregisters the thread's context and request data.
 */
public static void onRequestComplete()
{
  if ((Configuration.INSTANCE.isMonitoringEnabled()) && (RequestMonitorData.getCurrent() != null)) 
  {
      RequestMonitorData rmd = RequestMonitorData.getCurrent();
      updateHeaderAttributes(rmd);
      // The hidden scope is kept only for monitored, error-free requests while memory monitoring
      // is enabled.
      if ((rmd != null) && (!rmd.isError()) && (rmd.doMonitor()) && (Configuration.INSTANCE.getMonitorSettings().isCfMemoryMonitoringEnabled()))
      {
        rmd.setHiddenScope(FusionContext.getCurrent().hiddenScope);
      }
      // Typed null locals choose the FusionContext and RequestMonitorData overloads of set; a bare
      // null would be ambiguous between them.
      FusionContext ct = null;
      RequestMonitorData remd = null;
      td.set(ct);
      td.set(remd);
  }
}

/**
 * Stamps the end time and persists the request when it is monitored and either slower than the
 * threshold or failed. It then records in-memory timing and always tears down the thread's data.
 */
public static void onRequestEnd()
{
  if ((Configuration.INSTANCE.isMonitoringEnabled()) && (RequestMonitorData.getCurrent() != null))
  {
    RequestMonitorData rmd = RequestMonitorData.getCurrent();

    rmd.setRequestEndTime(System.currentTimeMillis());
    // Example: start 1000, end 1600 gives 600 ms. With a 500 ms threshold it is persisted; exactly
    // 500 would not be, since the comparison is strict.
    long responseTime = rmd.getRequestEndTime() - rmd.getRequestStartTime();
    long responseTimeThreshold = Configuration.INSTANCE.getMonitorSettings().getResponseTimeThreshold();
    // A profiled request uses the code profiling record's threshold instead of the general monitor
    // threshold.
    if (shouldUrlBeProfiled(rmd) && Configuration.INSTANCE.getCodeProfilingRecord() != null) {
      responseTimeThreshold = Configuration.INSTANCE.getCodeProfilingRecord().getResponseTimeThreshold();
    }
    // A request whose URI was never set is not persisted, even after an error.
    if ((rmd.getUri() != null) && (rmd.doMonitor()) && ((responseTime > responseTimeThreshold) || (rmd.isError())))
    {
      RequestData rdc = new RequestData();
      rdc.updateData(rmd);
      
      // Under the qetest system property, the document is indexed at a fixed path using the
      // request's reqid parameter instead of a submitted id, so tests can look it up.
      if(rmd.getQeReqId() != null)
      {
          Client.get().indexDocument(JSONConverter.toJson(rdc), "/" + MonitoringServiceUtils.getLatestRequestIndex() + "/" + rmd.getQeReqId(), 1);
      }
      else
      {
        Client.get().submit(rdc);
      }
      // Set only after the document is written. onThreadEnd and appendAIDataToMonitoringDoc rely
      // on this flag to switch from in-memory merging to updating the stored document.
      rmd.setRmdReadyToPersist(true);
    }
  }

  // Timing goes to the in-memory monitor only for requests with a template path and no error;
  // errors reach it through onError instead.
  InMemoryMonitoringService m = ServiceFactory.getInMemoryMonitoringService();
  if ((m != null) && (m.isMonitoringEnabled()) && (RequestMonitorData.getCurrent() != null))
  {
    RequestMonitorData rmd = RequestMonitorData.getCurrent();
    if (rmd.getTemplatePath() != null)
    {
      rmd.setRequestEndTime(System.currentTimeMillis());
      RequestEvent e = new RequestEvent();
      e.populate(rmd);
      if (!rmd.isError()) {
        TimingRequestMonitor.INSTANCE.record(e);
      }
    }
  }

  // Teardown runs whichever monitor is enabled, so later callbacks on this thread see no request
  // data until the next setup.
  RequestMonitorData.teardown();
}

/**
 * Pushes a stack frame for the tag, named by its called name or else its public name. The frame
 * carries the page the tag is written in and the current line. No frame is pushed once the
 * tag/function limit is exceeded.
 */
public static void onTagStart(GenericTag tag)
{
  RequestMonitorData rmd = RequestMonitorData.getCurrent();
  if (shouldProcessTag(tag, rmd)) {
    if (rmd.isTagFunctionLimitExceeded()) {
      return;
    }
    CFStack cfStack = rmd.getCFStack();
    if (cfStack != null) {
      FusionContext fContext = FusionContext.getCurrent();
      String templateName = getWrittenInTemplatePath(fContext);
      int lineNo = fContext.pageContext.getCurrentLineNo();
      String calledName = tag.getCalledName();
      calledName = calledName != null ? calledName : tag.getTagPublicName();
      cfStack.pushStackFrame(templateName, calledName, lineNo, true);
    } 
  }
}

/**
 * isExternalService is reached only when profiling and tag metrics are both off, and its side
 * effect of flagging external services happens only then.
 */
private static boolean shouldProcessTag(GenericTag tag, RequestMonitorData rmd)
{
  return (rmd != null) && (rmd.doMonitor()) && ((rmd.shouldProfile()) || (Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isTagMetrics()) || 
    (isExternalService(tag.getTagPublicName(), rmd)));
}

/**
 * Sends the tag's timing event, then pops one frame if the stack is not empty.
 */
public static void onTagEnd(GenericTag tag)
{
  RequestMonitorData rmd = RequestMonitorData.getCurrent();
  if (shouldProcessTag(tag, rmd)) {
    TagEvent e = new TagEvent(tag);
    e.populate(rmd);
    timingReqEventHandler.onTagEnd(e);
    CFStack cfStack = rmd.getCFStack();
    if ((cfStack != null) && (!cfStack.isEmpty()))
      cfStack.popStackFrame(); 
  }
}

/**
 * Same as onTagEnd(GenericTag) but carries the tag's attributes on the event.
 */
public static void onTagEnd(GenericTag tag, List<TagAttribute> attributes) {
  RequestMonitorData rmd = RequestMonitorData.getCurrent();
  if (shouldProcessTag(tag, rmd)) {
    TagEvent e = new TagEvent(attributes, tag);
    e.populate(rmd);
    timingReqEventHandler.onTagEnd(e);
    CFStack cfStack = rmd.getCFStack();
    if ((cfStack != null) && (!cfStack.isEmpty()))
      cfStack.popStackFrame(); 
  }
}

/**
 * The argument-taking overloads ignore the arguments and all funnel into onFunctionStart(name,
 * parent, isExternal).
 */
public static void onFunctionStart(String functionName, Object parent, Object[] args) {
  onFunctionStart(functionName, parent);
}

public static void onFunctionStart(String functionName, boolean isExternal) {
  onFunctionStart(functionName, null, isExternal);
}

public static void onFunctionStart(String functionName, Object parent, Map args) {
  onFunctionStart(functionName, parent);
}

public static void onFunctionStart(String functionName) {
  onFunctionStart(functionName, null);
}

public static void onFunctionStart(String functionName, Object parent) {
  onFunctionStart(functionName, parent, false);
}

/**
 * A function is processed when the request is monitored and any one of these holds: profiling, an
 * external-service name, tag metrics, or the caller's isExternal flag.
 */
private static boolean shouldProcessFunction(RequestMonitorData rmd, String functionName, boolean isExternal) {
  if ((rmd != null) && (rmd.doMonitor()) && ((rmd.shouldProfile()) || 
    (isExternalService(functionName, rmd)) || 
    (Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isTagMetrics()) || isExternal)) {
    return true;
  }
  return false;
}

public static void onFunctionStart(String functionName, Object parent, boolean isExternal)
{
  RequestMonitorData rmd = RequestMonitorData.getCurrent();
  if (shouldProcessFunction(rmd, functionName, isExternal)) {
    // The external flag is set before the limit check, so it is recorded even when no frame is
    // pushed.
    if (isExternal) {
      rmd.setHasExternalServices(true);
    }
    if (rmd.isTagFunctionLimitExceeded()) {
      return;
    }
    CFStack cfStack = rmd.getCFStack();
    if (cfStack != null) {
      int lineNo = FusionContext.getCurrent().pageContext.getCurrentLineNo();
      String functionTemplatePath = getFunctionTemplatePath(parent);
      cfStack.pushStackFrame(functionTemplatePath, functionName, lineNo, false);
    } 
  }
}

public static void onFunctionEnd(String functionName, Object parent, Object[] args) {
  onFunctionEnd(functionName, parent);
}

public static void onFunctionEnd(String functionName, Object parent, Map args) {
  onFunctionEnd(functionName, parent);
}

public static void onFunctionEnd(String functionName) {
  onFunctionEnd(functionName, null);
}

/**
 * The external flag is derived from the function name here. Internal calls are skipped only after
 * the processing check, which may already have flagged external services.
 */
private static void onFunctionEnd(String functionName, Object parent)
{
  RequestMonitorData rmd = RequestMonitorData.getCurrent();
  if (shouldProcessFunction(rmd, functionName, isExternalService(functionName, rmd))) {
    if (CommonUtil.isInternalCall())
      return;
    FunctionEvent e = new FunctionEvent();
    e.setFunctionName(functionName);
    e.setFunctionTemplatePath(getFunctionTemplatePath(parent));
    e.populate(rmd);
    timingReqEventHandler.onFunctionEnd(e);
    CFStack cfStack = rmd.getCFStack();
    if ((cfStack != null) && (!cfStack.isEmpty()))
      cfStack.popStackFrame(); 
  }
}

/**
 * Wraps the action string as a single "action" tag attribute and treats the call as not external.
 */
public static void onFunctionEnd(String functionName, Object parent, String action) {
  onFunctionEnd(functionName, parent, TagAttributeList.getInstance("action", action).getTagAttributes(), false);
}

public static void onFunctionEnd(String functionName, Object parent, List<TagAttribute> tagAttributes, boolean isExternal)
{
  // Internal calls return before any request data is looked up.
  if (CommonUtil.isInternalCall())
    return;
  RequestMonitorData rmd = RequestMonitorData.getCurrent();
  if (shouldProcessFunction(rmd, functionName, isExternal)) {
    FunctionEvent e = new FunctionEvent(tagAttributes);
    e.setFunctionName(functionName);
    e.setFunctionTemplatePath(getFunctionTemplatePath(parent));
    e.populate(rmd);
    timingReqEventHandler.onFunctionEnd(e);
    CFStack cfStack = rmd.getCFStack();
    if ((cfStack != null) && (!cfStack.isEmpty()))
      cfStack.popStackFrame(); 
  }
}

  private static String convertUpperCase(String keyStr)
{
  String actionString = "";
  if ((keyStr != null) && (!keyStr.isEmpty()))
    actionString = keyStr.toUpperCase();
  else {
    actionString = keyStr;
  }
  return actionString;
}

/**
 * Marks the request as failed and sends an error event. The first block serves the in-memory
 * service. The second serves the full monitor and also fills in missing template, application and
 * header fields.
 */
public static void onError(Throwable t) {
  RequestMonitorData rmd = RequestMonitorData.getCurrent(true);
  InMemoryMonitoringService m = ServiceFactory.getInMemoryMonitoringService();
  // This block checks the plain current data but writes through the value obtained with the true
  // flag above.
  if ((m != null) && (m.isMonitoringEnabled()) && (RequestMonitorData.getCurrent() != null))
  {
    rmd.setError(true);
    rmd.setErrorMessage(t.getMessage());
    rmd.setDoMonitor(true);
    RequestEvent evnt = new RequestEvent(t);
    evnt.populate(rmd);
    reqErrorEventHandler.onRequestEnd(evnt);
  }
  
  // Runs only while the data is not yet marked as an error, so a second onError for the same
  // request does not report again.
  if ((Configuration.INSTANCE.isMonitoringEnabled()) && (rmd != null) && (!rmd.isError())) {
    rmd.setError(true);
    rmd.setErrorMessage(t.getMessage());
    rmd.setThrowable(t);
    rmd.setDoMonitor(true);
    if (rmd.getTemplatePath() == null) {
      FusionContext ctx = FusionContext.getCurrent();
      if (ctx != null) {
        String templatePath = ctx.getPagePath();
        rmd.setTemplatePath(templatePath);
        rmd.setApplicationName(ctx.getApplicationName());
      }
      updateHeaderAttributes(rmd);
    }
    // An interrupted request is logged and rethrown as a RequestAbortedException, skipping the
    // error event below.
    if ((t instanceof InterruptedException)) {
      StringBuffer msgBuff = new StringBuffer();
      msgBuff.append("Interrupted request ");
      msgBuff.append(rmd.getTemplatePath());
      if (rmd.getRequestFunctionName() != null) {
        msgBuff.append(" :: ").append(rmd.getRequestFunctionName()).append("()");
      }
      msgBuff.append(" handled by thread ").append(Thread.currentThread().getName());
      logger.debug(msgBuff.toString());
      throw new ActiveRequestMonitor.RequestAbortedException(t);
    }
    RequestEvent e = new RequestEvent(t);
    e.populate(rmd);
    reqErrorEventHandler.onRequestEnd(e);
  }
}

/**
 * The given URL replaces both url and uri after the normal error handling.
 */
public static void onError(Throwable t, String url) {
  onError(t);
  RequestMonitorData rmd = RequestMonitorData.getCurrent(true);
  if (rmd != null) {
    rmd.setUrl(url);
    rmd.setUri(url);
  }
}

/**
 * Fills in request details that may be missing: the URL when never set, the application name with
 * a fresh profiling decision, client IP and host, thread name, test request id, and site/cluster
 * headers.
 */
private static void updateHeaderAttributes(RequestMonitorData rmd) {
  FusionContext fc = FusionContext.getCurrent();
  if (fc == null)
    return;
  // The URL is rebuilt only when still empty, so a value set earlier, for example by onError(t,
  // url), is kept.
  if ((rmd.getUri() == null) || (rmd.getUri().isEmpty()))
    createRequestURI(fc, rmd);
  // The application is known only once Application.cfc or cfapplication has run, after
  // onRequestInit; its name then also decides APPLICATION-level profiling.
  if ((rmd.getApplicationName() == null) && (fc.getApplicationName() != null)) {
    rmd.setApplicationName(fc.getApplicationName());
    rmd.setProfileUrl(shouldUrlBeProfiled(rmd));
  }
  // Client, thread and test-id fields need a servlet request; site and cluster fields are handled
  // by setSiteClusterName with their own request check.
  HttpServletRequest request = fc.getRequest();
  if (request != null) {
    setClientIPHost(rmd, request);
    rmd.setThreadId(Thread.currentThread().getName());
    updateAutomatedReqId(rmd, request);
  }
  setSiteClusterName(rmd, fc);
}

// To capture site details and cluster name.
private static void setSiteClusterName(RequestMonitorData rmd, FusionContext fc) {
	Map<String, String> reqMap = new HashMap<String, String>();
	// The response content type is recorded whenever a response exists, even without a request.
	if (fc.getResponse() != null)
		rmd.setResponseContentType(fc.getResponse().getContentType());
	// Without a request the header map is still set, but empty.
	if (fc.getRequest() == null) {
		rmd.setReqMap(reqMap);
		return;
	}
	// A cluster-name header also marks the monitoring service as part of a cluster.
	if(fc.getRequest().getHeader("XCluster-name") != null) {
		reqMap.put("XCluster-name", fc.getRequest().getHeader("XCluster-name"));
		ServiceFactory.getMonitoringService().setPartOfCluster(true);
	}
	if(fc.getRequest().getHeader("XSite-name") != null) {
		String header = fc.getRequest().getHeader("XSite-name");
		// When SERVER_SOFTWARE is present, the site value becomes "Apache:<local address>" for
		// software containing "apache", or the header value plus ":<local address>" otherwise.
		// Without that attribute, the raw header value is kept.
		String server_software = (String) fc.getRequest().getAttribute("SERVER_SOFTWARE");
		if(server_software != null && !server_software.isEmpty()) {
			server_software = server_software.toLowerCase();
			if(server_software.contains("apache")) {
				header = "Apache";
				header = getLocalAddress(fc, header);
			}
			else {
				header = getLocalAddress(fc, header);
			}
		}
		reqMap.put("XSite-name", header);
	}
	rmd.setReqMap(reqMap);
}

/**
 * Appends ":" and the request's local address, writing the short IPv6 loopback "::1" as 127.0.0.1.
 * A null or empty address leaves the header unchanged.
 */
static private String getLocalAddress(FusionContext fc, String header) {
	String localAddr = fc.getRequest().getLocalAddr();
	if(localAddr != null && !localAddr.isEmpty()) {
		if(localAddr.equalsIgnoreCase("::1")) {
			localAddr = "127.0.0.1";
		}
		header += ":" + localAddr;
	}
	return header;
}

private static void setClientIPHost(RequestMonitorData rmd, HttpServletRequest request) {
  String clientHost = request.getServerName();
  String clientIp = request.getRemoteAddr();
  if (("0:0:0:0:0:0:0:1".equals(request.getRemoteAddr())) || ("::1".equals(request.getRemoteAddr()))) {
    clientIp = "127.0.0.1";
  }
  if (("0:0:0:0:0:0:0:1".equals(request.getRemoteHost())) || ("::1".equals(request.getRemoteHost()))) {
    clientHost = "127.0.0.1";
  }
  rmd.setClientHost(clientHost);
  rmd.setClientIp(clientIp);
}

/**
 * Only when the qetest system property is exactly "true" is the reqid parameter kept. That id
 * makes onRequestEnd index the document at a fixed path.
 */
private static void updateAutomatedReqId(RequestMonitorData rmd, HttpServletRequest request)
{
  if ((System.getProperty("qetest") != null) && (System.getProperty("qetest").equals("true")))
    rmd.setQeReqId(request.getParameter("reqid"));
}

/**
 * Records the request URI with the memory used when a request is throttled; there is nothing to
 * record without a servlet request.
 */
public static void onThrottle(long memoryUsed)
{
  if (Configuration.INSTANCE.isMonitoringEnabled()) {
    FusionContext context = FusionContext.getCurrent();
    if (context.getRequest() != null)
      RequestThrottleMonitor.getInstance().record(context.getRequest().getRequestURI(), memoryUsed);
  }
}

/**
 * Starts a query stat for a monitored request and returns it, or null when query metrics are off
 * or the request is not monitored. An unnamed query gets a default name.
 */
public static QueryStat onQueryStart(String name, boolean isCached, String DSN, String sql, int lineNo, boolean isStoredProc)
{
  QueryStat stat = null;
  if (!Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isQueryMetrics()) {
    return stat;
  }
  name = updateQueryNameIfNull(name);
  RequestMonitorData rmd = RequestMonitorData.getCurrent();
  if ((rmd != null) && (rmd.doMonitor())) {
    FusionContext fContext = FusionContext.getCurrent();
    String templatePath = getWrittenInTemplatePath(fContext);
    String method = "";
    if (fContext.request != null) {
      // Refreshes the URL and query string on the request data, since the query monitor receives
      // rmd.getUrl() below.
      createRequestURI(fContext, rmd);
      if (fContext.request.getMethod() != null) method = fContext.request.getMethod(); 
    }
    String functionName = null;
    CFStack cfStack = rmd.getCFStack();
    
    // A function name is attached only for queries in .cfc pages, taken from the innermost
    // function frame on the stack.
    if ((cfStack != null) && (templatePath != null) && (templatePath.indexOf(".cfc") != -1)) {
      CFStackFrame currentFunctionStackFrame = cfStack.peekFunctionStackFrame();
      if (currentFunctionStackFrame != null) {
        functionName = currentFunctionStackFrame.getElementName();
      }
    }
    
    // A data source not yet known to the configuration is added to its database list.
    if (!Configuration.INSTANCE.checkIfDBExists(DSN)) {
      Configuration.INSTANCE.updateDBList(DSN);
    }
    stat = QueryMonitor.getInstance().onQueryStart(templatePath, functionName, lineNo, name, isCached, DSN, sql, rmd, rmd.getUrl(), method, isStoredProc);
  }
  
  return stat;
}

/**
 * Null or empty names become "Unnamed-Query", the same text as Fields.UNNAMED_QUERY.
 */
private static String updateQueryNameIfNull(String name) {
  if ((name == null) || (name.isEmpty())) {
    name = "Unnamed-Query";
  }
  return name;
}

/**
 * Ends the current query stat with its error state, using the context's page path as the template.
 */
public static void onQueryEnd(boolean isError, Throwable ex) {
  if (!Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isQueryMetrics())
    return;
  RequestMonitorData rmd = RequestMonitorData.getCurrent();
  if ((rmd != null) && (rmd.doMonitor())) {
    FusionContext fContext = FusionContext.getCurrent();
    String templatePath = fContext.getPagePath();
    QueryMonitor.getInstance().onQueryEnd(templatePath, isError, rmd, ex);
  }
}

/**
 * Only logs; no profiling data is changed here.
 */
public static void onTemplateChanged(String templatePath) {
  logger.debug("Template [" + templatePath + "] changed, clearing profiling data.");
}

/**
 * The page a tag or query is written in (an included page, a custom tag's page), not the request's;
 * in a function, the function's page, which a function call makes the context's page path.
 */
private static String getWrittenInTemplatePath(FusionContext fContext) {
  return fContext.pageContext.getActiveFunctionLocalScope() != null ? fContext.getPagePath()
      : getFunctionTemplatePath(fContext.pageContext.getPage());
}

/**
 * The path of the parent page when the parent is a CfJspPage; otherwise the current context's page
 * path.
 */
private static String getFunctionTemplatePath(Object parent) {
  String functionTemplatePath = null;
  if ((parent != null) && ((parent instanceof CfJspPage))) {
    functionTemplatePath = ((CfJspPage)parent).getPagePath();
  } else {
    functionTemplatePath = FusionContext.getCurrent().getPagePath();
  }
  return functionTemplatePath;
}

/**
 * A template is monitored only when monitoring is on and it is not an excluded admin page. An
 * exact exclude wins, then an exact include, then a prefix exclude; anything else is accepted.
 */
public static boolean doMonitor(String template) {
  if ((Configuration.INSTANCE.isMonitoringEnabled()) && (!isAdminPageMonitoringDisabled(template))) {
    boolean accept = true;
    int ixIn = isIn(Configuration.INSTANCE.getMonitorSettings().getIncludeList(), template);
    int ixEx = isIn(Configuration.INSTANCE.getMonitorSettings().getExcludeList(), template);
    // Example: include ["/app/a.cfm"], exclude ["/app/"]. /app/a.cfm is an exact include over a
    // prefix exclude, so it is monitored; /app/b.cfm is not. An include prefix never overrides an
    // exclude prefix.
    if (ixEx == 2)
      accept = false;
    else if (ixIn == 2)
      accept = true;
    else if (ixEx == 1)
      accept = false;
    return accept;
  }
  return false;
}

// Returns 2 for an exact (case-insensitive) match, 1 for a prefix match, 0 otherwise
private static int isIn(List<String> strs, String pt)
{
  // Scanning continues after a prefix match so a later exact match can still return 2. Exact
  // matches ignore case, prefixes do not, and empty entries never match as prefixes.
  int r = 0;
  for (int i = 0; i < strs.size(); i++) {
    if (pt.equalsIgnoreCase(strs.get(i))) {
      r = 2;
      break;
    }
    if ((pt.startsWith(strs.get(i))) && (strs.get(i).length() > 0)) {
      r = 1;
    }
  }
  return r;
}

private static boolean isAdminPageMonitoringDisabled(String template) {
  // The path can only be resolved while a request is present; until then the method answers false
  // without caching anything.
  if (pathToCfadmin == null) {
    FusionContext context = FusionContext.getCurrent();
    if (context.getRequest() == null) {
      return false;
    }
    pathToCfadmin = ServiceFactory.getRuntimeService().getRealPath(context.getServletContext(), "/CFIDE/");
  }
  // Any template whose path contains the /CFIDE/ real path counts as an admin page.
  if ((template.indexOf(pathToCfadmin) != -1) && (!Configuration.INSTANCE.getMonitorSettings().isCfadminMonitoringEnabled())) {
    return true;
  }
  return false;
}

/**
 * Marks the current request as REST with its application and URI. The application name must not be
 * null, since isEmpty is called on it.
 */
public static void onRestStart(String requestURI, String appName)
{
  RequestMonitorData rmd = RequestMonitorData.getCurrent();
  if (rmd == null)
    return;
  rmd.setRest(true);
  rmd.setApplicationName(appName);
  // A non-empty application not yet known to the configuration is registered with the REST flag.
  if ((!appName.isEmpty()) && (!Configuration.INSTANCE.checkIfAppExists(appName))) {
    Configuration.INSTANCE.updateAppList(appName, rmd.getRest());
  }
  rmd.setRestUri(requestURI);
}

/**
 * A name counts as external when it is in the attribute-tag set or starts with "File"
 * (case-sensitive). A match also flags the request as having external services.
 */
private static boolean isExternalService(String tag, RequestMonitorData rmd) {
  if ((tag != null) && 
    ((MonitorConstants.TAGS_WITH_ATTRIBUTES.contains(tag)) || 
    (tag.startsWith("File")))) {
    if ((rmd != null) && (!rmd.hasExternalServices())) {
      rmd.setHasExternalServices(true);
    }
    return true;
  }
  return false;
}

                    
/**
 * Holds the default query name that updateQueryNameIfNull also writes as a literal.
 */
static final class Fields
{
  static final String UNNAMED_QUERY = "Unnamed-Query";
  
  Fields() {}
}
}

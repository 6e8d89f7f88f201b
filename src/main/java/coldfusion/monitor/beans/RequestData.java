/*
 * Builds a serializable snapshot of one request from its RequestMonitorData: updateData pulls the
 * logged-in user count, memory, tag and function metrics, AI call data, grouped queries,
 * variables, error text, thread data and header fields into this object's fields and lists. The
 * tag, function, cloud, GraphQL, AI and query passes each add to or set an overhead field. The
 * final header pass subtracts all of those from the response time to get cfOwnOverhead. Several
 * passes are gated by Configuration monitor settings. The tag pass also renames PageElementStat
 * objects and strips attributes from them.
 */
package coldfusion.monitor.beans;

import coldfusion.cloud.CloudServiceName;
import coldfusion.monitor.Configuration;
import coldfusion.monitor.MonitoringConstants;
import coldfusion.monitor.active.ActiveRequestMonitor;
import coldfusion.monitor.ai.AIServiceStat;
import coldfusion.monitor.ai.EmbeddingCallStat;
import coldfusion.monitor.ai.LLMCallStat;
import coldfusion.monitor.ai.MCPClientCallStat;
import coldfusion.monitor.ai.MCPServerCallStat;
import coldfusion.monitor.ai.VectorQueryStat;
import coldfusion.monitor.memory.MemoryCalculator;
import coldfusion.monitor.memory.MemoryTracker;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.monitor.memory.VariableStat;
import coldfusion.monitor.scheduler.TaskScheduler;
import coldfusion.monitor.sql.QueryStat;
import coldfusion.monitor.util.AttributeTypes;
import coldfusion.monitor.util.CodeMergeUtil;
import coldfusion.monitor.util.FunctionStat;
import coldfusion.monitor.util.MonitorConstants;
import coldfusion.monitor.util.PageElementStat;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.monitor.util.TagStat;
import coldfusion.runtime.Struct;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Fields are filled by updateData and, separately, updateSessions. The overhead fields and the
 * lists are only ever added to, so each call to updateData adds on top of what earlier calls left,
 * except aiServicesOverhead, which is assigned.
 */
public class RequestData {

	private  String responseContentType;
	private  String httpMethod;
	private  String uri;
	private  String url;
	private  String queryParameters;
	private String clientIp;
	private String clientHost;
	private String templatePath;
	private String threadId;
	private String requestFunctionName;
	/**
	 * Set to the request start time, the same value as requestStartTime.
	 */
	private long timeStamp;
	private long requestStartTime;
	private long requestEndTime;
	private long responseTime;
	private boolean isError;
	private String errorMessage;
	private String reqType;
	/**
	 * Stays zero unless CF memory monitoring is on and the request has a memory tracker proxy.
	 */
	private long estimatedMaxMemory;
	/**
	 * Copied from the request, then replaced with 500 when the request is an error but reported a
	 * code below 300.
	 */
	private int responseCode;
	private boolean isTimeOut;
	private boolean rest;
	/**
	 * Only copied when the tag pass runs, that is, when tag metrics are enabled or the request has
	 * external services.
	 */
	private boolean tagFunctionLimitExceeded;
	private String restUri;
	private String clusterId;
	private String groupId;
	private String instanceId;
	private String profilingId;
	/**
	 * Set to the cluster id when that is non-empty, otherwise to "serverHostName:instanceName".
	 */
	private String connectorId;
	private String siteId;
	private String applicationName;
	/**
	 * Null until updateVariables runs with memory monitoring enabled. Hidden-scope variables are
	 * appended to the same list afterwards.
	 */
	private List<VariableBean> variables;
    private String requestId;

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }

	public List<Struct> getFunctionList() {
		return functionList;
	}

	public List<Struct> getCloudServicesList() {
		return cloudServicesList;
	}

	public void setFunctionList(List<Struct> functionList) {
		this.functionList = functionList;
	}

	public List<Struct> getExternalServicesList() {
		return externalServicesList;
	}

	public List<Struct> getTagList() {
		return tagList;
	}

	public void setExternalServicesList(List<Struct> externalServicesList) {
		this.externalServicesList = externalServicesList;
	}

	/**
	 * The ALWAYS lists are written to JSON even when empty, so consumers always see the key.
	 */
	@JsonInclude(Include.ALWAYS)
	private List<Struct> tagList =  new ArrayList();

	@JsonInclude(Include.ALWAYS)
	private List<Struct> queryList  =  new ArrayList();

	@JsonInclude(Include.ALWAYS)
	private List<Struct> functionList  = new ArrayList();

	/**
	 * Only receives a tag_stack entry when the request is profiled.
	 */
	@JsonInclude(Include.NON_EMPTY)
	private Struct codeFlow = new Struct();

	/**
	 * Stays null until updateData copies the thread data list from the request.
	 */
	private List<Map> cfThreadList = null;

	/**
	 * Holds the stack trace of the request's throwable, or stays null when there was none.
	 */
	private String error = null;

	@JsonInclude(Include.ALWAYS)
	private List<Struct> externalServicesList = new ArrayList();

	@JsonInclude(Include.NON_EMPTY)
	private Map<String,String> reqMap;

	@JsonInclude(Include.NON_EMPTY)
	private Map<String,String> respMap;

	/**
	 * Only filled by updateSessions, which updateData does not call.
	 */
	private List cfSessions;

	private long sessionCount;
	private long loggedInUsersCount;
	@JsonInclude(Include.ALWAYS)
	private List<Struct> cloudServicesList = new ArrayList();
	private Struct requestScopeVariables;
	/**
	 * Set to "tag_metrics" only when tag metrics are enabled; otherwise it keeps its earlier
	 * value.
	 */
	private String monitoring;
	private String jdk;
	/**
	 * The overhead fields are accumulated by the individual passes in milliseconds of execution
	 * time. cfOwnOverhead is derived from all of them plus the response time.
	 */
	private long dbOverhead;
	private long externalServiceOverhead;
	private long cloudServiceOverhead;
	private long graphqlServiceOverhead;
    private long aiServicesOverhead;
	private long cfOwnOverhead;

	@JsonInclude(Include.ALWAYS)
	private List<Struct> graphqlQueryList = new ArrayList();

	/**
	 * The AI lists stay null when the request has no calls of that kind, and NON_EMPTY then omits
	 * them from the output.
	 */
	@JsonInclude(Include.NON_EMPTY)
	private List<AIServiceData> aiserviceList;

	@JsonInclude(Include.NON_EMPTY)
	private List<LLMCallData> llmList;

	@JsonInclude(Include.NON_EMPTY)
	private List<VectorQueryData> vectorQueryList;

	@JsonInclude(Include.NON_EMPTY)
	private List<EmbeddingCallData> embeddingCallList;

	@JsonInclude(Include.NON_EMPTY)
	private List<MCPClientCallData> mcpClientList;

	@JsonInclude(Include.NON_EMPTY)
	private List<MCPServerCallData> mcpServerList;

	public List<Struct> getGraphqlQueryList() {
		return graphqlQueryList;
	}

	public void setGraphqlQueryList(List<Struct> graphqlQueryList) {
		this.graphqlQueryList = graphqlQueryList;
	}

	private void updateLoggedInUserCount(){
		// Reads the server-wide count from ActiveRequestMonitor, not a per-request value.
		this.loggedInUsersCount=ActiveRequestMonitor.INSTANCE.getLoggedInUserCount();
	}

	private void updatecfThreadaData(RequestMonitorData rmd){
		cfThreadList=rmd.getThreadDataList();
	}

	public void setDbOverhead(long dbOverhead) {
		this.dbOverhead = dbOverhead;
	}

	public void setExternalServiceOverhead(long externalServiceOverhead) {
		this.externalServiceOverhead = externalServiceOverhead;
	}

	public void setCloudServiceOverhead(long cloudServiceOverhead) {
		this.cloudServiceOverhead = cloudServiceOverhead;
	}

	public void setGraphqlServiceOverhead(long graphqlServiceOverhead) {
		this.graphqlServiceOverhead = graphqlServiceOverhead;
	}

	public void setAiServicesOverhead(long aiServicesOverhead) {
		this.aiServicesOverhead = aiServicesOverhead;
	}

    public long getAiServicesOverhead() {
        return aiServicesOverhead;
    }

	public void setCfOwnOverhead(long cfOwnOverhead) {
		this.cfOwnOverhead = cfOwnOverhead;
	}
	
	
	/**
	 * Order matters: the tag pass feeds external, cloud and GraphQL overhead, the AI pass sets AI
	 * overhead and the query pass feeds db overhead. All of these must run before
	 * updateRequestHeaderAttributes computes cfOwnOverhead from them. updateVariables must also
	 * run before anything else touches the variables list, because it creates that list.
	 */
	public void updateData(RequestMonitorData rmd) {
		
			updateLoggedInUserCount();
			updateMemoryDetails(rmd);
			updateTagData(rmd);
			updateAIData(rmd);
			updatecfQueryData(rmd);
			updateVariables(rmd);
			updatecfErrorData(rmd);
			updatecfThreadaData(rmd);
			updateRequestHeaderAttributes(rmd);
	}

	/**
	 * Appends one VariableBean per entry of each hidden scope map to variables, using the scope
	 * map key as the scope name. It relies on updateVariables having created the list, and it is
	 * only called from there. Sizes are computed with MemoryCalculator only when the request is
	 * profiled with memory profiling, so otherwise entries carry no size.
	 */
	private void updateHiddenScopeVariable(RequestMonitorData rmd) {
		Map hiddenScope;
		if(	null != (hiddenScope = rmd.getHiddenScope()) && null != hiddenScope.keySet()){
			for(Iterator itrAllScopes = hiddenScope.keySet().iterator(); itrAllScopes.hasNext();){
				String scpType = (String) itrAllScopes.next();
				ArrayList listVar = null;
				if (null != hiddenScope.get(scpType)) {
					for (Iterator itrScope = ((Map) hiddenScope.get(scpType)).entrySet().iterator(); itrScope.hasNext();) {
						Struct hs = new Struct();
						Map.Entry entry = (Map.Entry) itrScope.next();
						String varType = AttributeTypes.getAttributeType(entry.getValue());
						VariableBean var= new VariableBean();
						var.setType(varType);
						var.setName(entry.getKey().toString());
						var.setScope(scpType);
						if ("SIMPLE".equals(varType)) {
							String varValue = "";
							if (entry.getValue() != null) {
								varValue = entry.getValue().toString();
							}
							if (varValue.length()>100) {
								varValue = varValue.substring(0, 99);
							}
						}
						// Size is only measured when both profiling and memory profiling are on
						// for this request.
						if (rmd.shouldProfile() && rmd.isProfileMemory()) {
							var.setSize(new Long(MemoryCalculator.calculateMemory(entry.getValue())));
						}
						variables.add(var);
					}
				}
			}
		}
	}

	/**
	 * Copies request and response attributes from the monitor data, then fills the server identity
	 * fields from Configuration.
	 */
	private void updateRequestHeaderAttributes(RequestMonitorData rmd) {

		responseContentType=rmd.getResponseContentType();
		httpMethod=rmd.getHttpMethod();
		uri=rmd.getUri();
		url=rmd.getUrl();
		queryParameters=rmd.getQueryParameters();
		templatePath=rmd.getTemplatePath();
		requestId = rmd.getRequestId();
		requestFunctionName=rmd.getRequestFunctionName();
		timeStamp=rmd.getRequestStartTime();
		requestStartTime=rmd.getRequestStartTime();
		requestEndTime=rmd.getRequestEndTime();
		responseTime=rmd.getResponseTime();
		reqType=rmd.getReqType();
		isError=rmd.isError();
		errorMessage=rmd.getErrorMessage();
		responseCode=rmd.getResponseCode();
		reqMap=rmd.getReqMap();
		respMap=rmd.getRespMap();
		isTimeOut = rmd.isTimeOut();
		threadId = rmd.getThreadId();
		clientHost=rmd.getClientHost();
		clientIp = rmd.getClientIp();
		applicationName=rmd.getApplicationName();
		rest = rmd.getRest();
		restUri = rmd.getRestUri();
		// Attributes the remaining response time to CF itself, for example 500 - (120 db + 80
		// external + 0 cloud + 0 GraphQL + 50 AI) = 250. Nothing clamps the result, so it goes
		// negative when the overheads add up to more than the response time.
		cfOwnOverhead = rmd.getResponseTime()-(dbOverhead + externalServiceOverhead + cloudServiceOverhead + graphqlServiceOverhead + aiServicesOverhead);
		Configuration settings = Configuration.INSTANCE;
		
		clusterId = settings.getClusterId();
		groupId = settings.getGroupId();
		instanceId = settings.getInstanceId();

		// An empty cluster id falls back to host and instance name, just as a null one does.
		if(clusterId != null && !clusterId.isEmpty()) {
			connectorId = settings.getClusterId();
		} else {
			connectorId = (Configuration.INSTANCE.getServerHostName() + ":" + Configuration.INSTANCE.getInstanceName());
		}

		if(Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isTagMetrics()) {
			monitoring = "tag_metrics";
		}

		// For example, an error with code 200 is reported as 500, while an error with code 404
		// keeps 404.
		if (isError && rmd.getResponseCode() < 300) {
			this.responseCode = 500;
		} 
		
		jdk = TaskScheduler.INSTANCE.getJvm();

	}

	/**
	 * Relies on applicationName, which updateRequestHeaderAttributes sets, so it should run after
	 * updateData. When applicationName is null, the session fields are left untouched.
	 */
	public void updateSessions() {
		if (applicationName != null) {
			cfSessions = ActiveRequestMonitor.INSTANCE.getAllActiveSessions(applicationName, true);
			sessionCount = ActiveRequestMonitor.INSTANCE.getActiveSessionCount(applicationName);
		}
	}

	/**
	 * Takes the built-in tracker's estimated maximum. It returns early without change when the
	 * request has no memory tracker proxy.
	 */
	public void updateMemoryDetails(RequestMonitorData rmd) {
		if(Configuration.INSTANCE.getMonitorSettings().isCfMemoryMonitoringEnabled()) {
			MemoryTrackerProxy requestMTP = rmd.getRequestMTProxy();
			if (requestMTP == null) return;
			MemoryTracker mt = requestMTP.getBuiltInMemoryTracker(); 
			estimatedMaxMemory = mt.getEstimatedMaxMemory();
		}
	}

	/**
	 * Groups the request's queries by SQL text concatenated with line number, so the same SQL on
	 * two lines gives two entries. Repeats are merged into the first stat for that key, and its
	 * hit count is raised. Every execution, repeat or not, adds its time to dbOverhead. Each
	 * grouped stat is then stamped with application, instance and thread and added to queryList as
	 * a Struct.
	 */
	public void updatecfQueryData(RequestMonitorData rmd) {

		if(!Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isQueryMetrics()) return;

		if(rmd.getQueryStatList()==null)return;

		Map<String,QueryStat> qryMap = new HashMap();

		for(QueryStat st:rmd.getQueryStatList() )
		{
			if(qryMap.containsKey(st.getSql()+st.getLineNo()))
			{
				QueryStat tempStat = qryMap.get(st.getSql()+st.getLineNo());
				tempStat.setExecutionTime(((tempStat.getExecutionTime()*tempStat.getExecutionCount())+st.getExecutionTime())/(tempStat.getQryHitCount()+1));
				tempStat.setQryHitCount(tempStat.getQryHitCount()+1);
			}
			else
			{
				qryMap.put(st.getSql()+st.getLineNo(), st);
			}
			dbOverhead += st.getExecutionTime();
		}
		if(qryMap.values()!=null)
		{
			for(QueryStat qrSt:qryMap.values())
			{
				qrSt.setApplicationName(rmd.getApplicationName());
				qrSt.setInstanceId(Configuration.INSTANCE.getInstanceId());
				qrSt.setThreadId(rmd.getThreadId());
				queryList.add((Struct) qrSt.toMap());
			}
		}
	}

	public List<Struct> getQueryList() {
		return queryList;
	}

	/**
	 * Maps scope codes 0 to 8 to scope names. Any other code comes back as its decimal text, so 12
	 * gives "12".
	 */
	private String getVariableType(int type) {

		String retVal = "";


		switch(type) {
			case 0:
				retVal = "LOCAL";
				break;
			case 1:
				retVal = "ARGUMENTS";
				break;
			case 2:
				retVal = "THREAD";
				break;
			case 3:
				retVal = "PAGE";
				break;
			case 4:
				retVal = "THIS";
				break;
			case 5:
				retVal = "REQUEST";
				break;
			case 6:
				retVal = "SESSION";
				break;
			case 7:
				retVal = "APPLICATION";
				break;
			case 8:
				retVal = "SERVER";
				break;
			default:
				retVal = "" + type;
		}

		return retVal;

	}

	/**
	 * Runs when tag metrics are enabled or the request used external services. Tags and
	 * external-marked functions are aggregated by name into tagMap, and other functions into
	 * fnMap, each entry holding hitcount and an average time_taken. The tag entries then go to
	 * tagList or externalServicesList. The function entries go to functionList, and file-related
	 * functions are folded into a cffile external-service entry. Stack frames of every element are
	 * gathered, separated by newlines, and merged into codeFlow only when profiling.
	 */
	public void updateTagData(RequestMonitorData rmd) {

		if(Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isTagMetrics() || rmd.hasExternalServices()) {


            tagFunctionLimitExceeded = rmd.isTagFunctionLimitExceeded();

            List<PageElementStat> pgElemList = rmd.getPageElementList();
            if (pgElemList == null) return;

            Iterator iterator = pgElemList.iterator();
            List<String> tagStack = new ArrayList<>();

            Map<String, Struct> tagMap = new HashMap<>();
            Map<String, Struct> fnMap = new HashMap<>();
            int fileHitCount = 0;
            long totalFileFunctionTime = 0;

            List<TagAttribute> attrbtListFileFunctions = null;

            for (PageElementStat stat : pgElemList) {

                if (stat instanceof TagStat) {
                    updateTagMetrics(stat, tagMap);
                    tagStack.addAll(stat.getStackTrace().getStackFramesAsStrings());
                    tagStack.add("\n");
                } else if (stat instanceof FunctionStat) {
                    // A function with isExternal set to true is renamed to cfobject or cfinvoke
                    // before aggregation, so it is counted under that tag name instead of its own.
                    if (isExternalTagPresent(stat.getTagAttributes())) {
                        updateStatWithExternalTag(stat);
                        updateTagMetrics(stat, tagMap);
                    } else {
                        updateFunctionMetrics(stat, fnMap);
                    }
                    tagStack.addAll(stat.getStackTrace().getStackFramesAsStrings());
                    tagStack.add("\n");
                }

            }
            for (Struct st : tagMap.values()) {
                // updateTagList strips the isExternal marker before the attribute list may be
                // converted to Structs below.
                updateTagList(st);
                if (MonitorConstants.TAGS_WITH_ATTRIBUTES.contains(st.get("name")) && !("cftransaction".equals(st.get("name")))) {
                    // For cffile a separate Struct is built, so replacing its tag_attributes with
                    // converted Structs leaves the tagList entry alone. Every other tag shares one
                    // Struct between both lists.
                    Struct extStruct = useNewStructForCfFile(st);
                    if (Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isExternalServicesMetrics()) {
                        List<TagAttribute> list = (List<TagAttribute>) extStruct.get("tag_attributes");
                        List<Struct> list1 = convertToListOfStruct(list);
                        extStruct.put("tag_attributes", list1);
                    }
                    externalServicesList.add(extStruct);
                }
            }
            for (Map.Entry<String, Struct> entry : fnMap.entrySet()) {
                Struct fnStruct = entry.getValue();
                functionList.add(fnStruct);
                // File-related functions contribute their total time, hitcount times average, and
                // hit count. For example, 2 hits at 15 plus 1 hit at 30 give fileHitCount 3 and
                // totalFileFunctionTime 60.
                if (MonitorConstants.FUNCTIONS_FOR_EXTERNAL_SERVICES.contains(fnStruct.get("name"))) {
                    int currentHitCount = (int) fnStruct.get("hitcount");
                    totalFileFunctionTime += (long) fnStruct.get("time_taken") * currentHitCount;
                    fileHitCount = fileHitCount + currentHitCount;
                    attrbtListFileFunctions = updateTagAttributeList(attrbtListFileFunctions,fnStruct);
                }

            }
            addFileFunctionsInExternalServiceList(fileHitCount, totalFileFunctionTime, attrbtListFileFunctions);
            if (rmd.shouldProfile()) {
                profilingId = rmd.getProfilingId();
                codeFlow.put("tag_stack", CodeMergeUtil.getInstance().mergeStackTrace(tagStack));
            }
        }
	}

	/**
	 * Turns each TagAttribute into a Struct with attribute_name and attribute_value, keeping list
	 * order. An empty list gives an empty list.
	 */
	private List<Struct> convertToListOfStruct(List<TagAttribute> list) {
		List<Struct> list1 = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			Struct struct = new Struct();
			struct.put("attribute_name", list.get(i).getAttributeName());
			struct.put("attribute_value", list.get(i).getAttributeValue());
			list1.add(struct);
		}
		return list1;
	}

	/**
	 * Returns a new list on the first contribution and appends to it on later ones. A struct
	 * without tag_attributes leaves the accumulator unchanged, including null.
	 */
	private List<TagAttribute> updateTagAttributeList(List<TagAttribute> attrbtListFileFunctions, Struct fnStruct) {
		if (fnStruct.get("tag_attributes") != null){
			if (attrbtListFileFunctions == null) {
				attrbtListFileFunctions = new ArrayList<>((List<TagAttribute>) fnStruct.get("tag_attributes"));
			} else {
				attrbtListFileFunctions.addAll((List<TagAttribute>) fnStruct.get("tag_attributes"));
			}
		}
		return attrbtListFileFunctions;
	}

	/**
	 * The copy shares the original tag_attributes list object, so appending to one list shows up
	 * in the other until the copy's list is replaced.
	 */
	private Struct useNewStructForCfFile(Struct st) {
		if ("cffile".equals(st.get("name"))) {
            Struct extStruct = new Struct();
			extStruct.put("name", "cffile");
			extStruct.put("hitcount", (int) st.get("hitcount"));
			extStruct.put("time_taken", (long) st.get("time_taken"));
			extStruct.put("tag_attributes", (List<TagAttribute>) st.get("tag_attributes"));
			return  extStruct;
		}
		return st;
	}

	/**
	 * Does nothing when no file function ran. Otherwise it uses the last cffile entry found in
	 * externalServicesList, or builds one whose time_taken is the average, for example 60 over 3
	 * hits gives 20. It then hands the attributes on.
	 */
	private void addFileFunctionsInExternalServiceList(int fileFunctionHitCount, long totalFileFunctionTime, List<TagAttribute> attrbtListFileFunctions) {
		if(fileFunctionHitCount > 0){
			Struct cffileStruct = null;
			List<TagAttribute> attrbtListCFFile = null;
			for(Struct externalService : externalServicesList){
				if("cffile".equals(externalService.get("name"))){
					cffileStruct = externalService;
				}
			}
			if(cffileStruct == null){
				cffileStruct = new Struct();
				cffileStruct.put("name", "cffile");
				cffileStruct.put("hitcount", fileFunctionHitCount);
				cffileStruct.put("time_taken", totalFileFunctionTime / fileFunctionHitCount);
			} else {
				updateExistingCfFile(fileFunctionHitCount, totalFileFunctionTime, cffileStruct);
			}
			updateAttributeListForFileExternalService(attrbtListFileFunctions, cffileStruct);
		}
	}

	/**
	 * Only acts when external-service metrics are enabled. An entry that already has
	 * tag_attributes gets the function attributes appended. Otherwise the function attribute list
	 * is stored and the struct is added to externalServicesList here.
	 */
	private void updateAttributeListForFileExternalService(List<TagAttribute> attrbtListFileFunctions, Struct cffileStruct) {
		if (Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isExternalServicesMetrics()) {
			if (cffileStruct.get("tag_attributes") != null) {
				List<TagAttribute> attrbtListCFFile = (List<TagAttribute>) cffileStruct.get("tag_attributes");
				if (attrbtListFileFunctions != null) {
					attrbtListCFFile.addAll(attrbtListFileFunctions);
				}
			} else {
				List<TagAttribute> attrbtListCFFile = attrbtListFileFunctions;
				cffileStruct.put("tag_attributes", attrbtListCFFile);
				externalServicesList.add(cffileStruct);
			}
		}
	}

	/**
	 * Combines the two averages weighted by hit count. For example, an existing 2 hits at 50 plus
	 * function total 60 over 3 hits gives (60 + 100) / 5 = 32 with hitcount 5. Integer division
	 * drops any remainder.
	 */
	private void updateExistingCfFile(int fileHitCount, long totalFileFunctionTime, Struct cffileStruct) {
		long existingTimeTaken = (long) cffileStruct.get("time_taken");
		int existingHitCount = (int) cffileStruct.get("hitcount");
		long avgCffileTime = (totalFileFunctionTime + existingTimeTaken * existingHitCount) / (existingHitCount + fileHitCount);
		cffileStruct.put("hitcount", fileHitCount + existingHitCount);
		cffileStruct.put("time_taken", avgCffileTime);
	}

	/**
	 * Aggregates the function by name, then routes it. GraphQL calls are recorded independently of
	 * the cloud check. Cloud-service calls go to cloudServicesList, and other external-service
	 * functions get their attributes merged into the aggregate and their time added to
	 * externalServiceOverhead.
	 */
	private void updateFunctionMetrics(PageElementStat stat, Map<String, Struct> fnMap) {
		Struct mp = null;
		mp = processTagMetrics(stat, fnMap);
		if(isGraphQlService(stat)) {
			updateGraphQlData(stat);
		}
		if (isCloudService(stat)) {
			updateCloudServiceData(stat);
		} else if(MonitorConstants.FUNCTIONS_FOR_EXTERNAL_SERVICES.contains(stat.getName())) {
			List<TagAttribute> attrbtList = null;
			if(mp.get("tag_attributes") != null){
				attrbtList = (List<TagAttribute>) mp.get("tag_attributes");
				// The first call's attribute list is stored by reference, so later calls append
				// into the list that belongs to the first stat.
				if(stat.getTagAttributes() != null) {
					attrbtList.addAll(stat.getTagAttributes());
				}
			} else {
				attrbtList = stat.getTagAttributes();
			}
			mp.put("tag_attributes", attrbtList);
			externalServiceOverhead += stat.getExecutionTime();
		}
	}

	/**
	 * Aggregates the tag by name. For tags that carry attributes, it collects those attributes on
	 * the aggregate. Their time counts as external-service overhead, except for cftransaction.
	 */
	private void updateTagMetrics(PageElementStat stat, Map<String, Struct> tagMap) {
		Struct mp = null;
		mp = processTagMetrics(stat, tagMap);
		if(MonitorConstants.TAGS_WITH_ATTRIBUTES.contains(stat.getName())) {
			List<TagAttribute> attrbtList = null;
			if(mp.get("tag_attributes")!=null){
				attrbtList=(List<TagAttribute>) mp.get("tag_attributes");
				if(stat.getTagAttributes() !=null) {
					attrbtList.addAll(stat.getTagAttributes());
				}
			}else {
				attrbtList = stat.getTagAttributes();
			}
			mp.put("tag_attributes", attrbtList);
			if(!("cftransaction".equals(stat.getName()))) {
				externalServiceOverhead += stat.getExecutionTime();
			}
		}
	}

	/**
	 * Keeps a running average per name. For example, hitcount 2 with time_taken 10 plus a new 40
	 * ms call gives (20 + 40) / 3 = 20 and hitcount 3. A first sighting stores its own time with
	 * hitcount 1.
	 */
	private Struct processTagMetrics(PageElementStat stat,Map<String, Struct> tagMap) {
		Struct mp;
		if(tagMap.containsKey(stat.getName()))
		{
			mp = tagMap.get(stat.getName());
			int count = (int) mp.get("hitcount");
			long avg = (long) mp.get("time_taken");
			mp.put("time_taken", (avg * count + stat.getExecutionTime()) / (count + 1));
			mp.put("hitcount", count + 1);
		}
		else
		{
			mp = new Struct();
			mp.put("name", stat.getName());
			mp.put("hitcount", 1);
			mp.put("time_taken", stat.getExecutionTime());
		}

		tagMap.put(stat.getName(), mp);
		return mp;
	}

	/**
	 * Stores the full stack trace text. When twice its length exceeds 32000, that is, more than
	 * 16000 characters, only the first 200 characters are kept.
	 */
	private void updatecfErrorData(RequestMonitorData rmd) {

		if(rmd.getThrowable()==null)return;

		error=ExceptionUtils.getStackTrace(rmd.getThrowable());
		if((2*error.length())>32000)
		{
			error=error.substring(0, 200);
		}
	}

	/**
	 * Only runs with CF memory monitoring enabled and a non-null variable stats iterator. It
	 * replaces variables with a fresh list, then appends hidden-scope variables.
	 */
	private void updateVariables(RequestMonitorData rmd) {
		if(Configuration.INSTANCE.getMonitorSettings().isCfMemoryMonitoringEnabled())
		{
			Iterator itr = rmd.getVariableStatsIterator();

			if(itr==null)
				return;

			List list = new ArrayList();

			while(itr.hasNext()) {  
				list.add(itr.next());
			}

			// Orders by scope type, then by size, both descending
			Collections.sort(list, new Comparator() {
				// Returns 1 when o2 has the higher scope type, or the same scope type and a larger
				// max size, so higher values sort first. Equal pairs return 0.
				public int compare(Object o1, Object o2) {
					VariableStat vs1 = (VariableStat) o1;
					VariableStat vs2 = (VariableStat) o2;
					boolean condition = vs2.getScopeType()>vs1.getScopeType();
					condition = condition || ((vs2.getScopeType()==vs1.getScopeType()) && (vs2.getMaxSize()>vs1.getMaxSize()));
					boolean reverse = vs1.getScopeType()>vs2.getScopeType()
							|| ((vs1.getScopeType()==vs2.getScopeType()) && (vs1.getMaxSize()>vs2.getMaxSize()));
					return condition?1:(reverse?-1:0);
				}

			}
					);

			Iterator sortedItr = list.iterator();

			this.variables=new ArrayList<VariableBean>();

			while(sortedItr.hasNext())
			{
				VariableBean var= new VariableBean();
				VariableStat st  = (VariableStat)sortedItr.next();

				var.setType(st.getType());
				var.setName(st.getName());
				var.setFunctionName(st.getFunctionName());
				var.setTemplateName(st.getTemplateName());
				var.setScope(getVariableType(st.getScopeType()));
				var.setSize(st.getMaxSize());

				// Variables with no recorded size are dropped, except queries, which fall back to
				// their tracker's estimated memory and are kept only when that estimate is
				// positive.
				if(st.getMaxSize() > 0){
					variables.add(var);
				}

				else if("QUERY".equalsIgnoreCase(st.getType())){
					MemoryTracker memoryTracker = st.getMemoryTracker();
					if(memoryTracker != null){
						long estimatedMemory = memoryTracker.getEstimatedMemory();
						var.setSize(estimatedMemory);
						if(estimatedMemory > 0) {
							variables.add(var);
						}
					}
				}
			}

			updateHiddenScopeVariable(rmd);
		}

	}

	public void setConnectorId(String connectorId) {
		this.connectorId = connectorId;
	}

	public String getProfilingId() {
		return profilingId;
	}

	public void setProfilingId(String profilingId) {
		this.profilingId = profilingId;
	}

    public boolean isTagFunctionLimitExceeded() {
	    return tagFunctionLimitExceeded;
    }

    public void setTagFunctionLimitExceeded(boolean tagFunctionLimitExceeded) {
	    this.tagFunctionLimitExceeded = tagFunctionLimitExceeded;
    }

    /**
     * True when any "service" attribute names a known CloudServiceName or equals "MONGO_DB".
     */
    private boolean isCloudService(PageElementStat stat) {
		return stat != null && stat.getTagAttributes() != null && stat.getTagAttributes().stream().anyMatch(tag -> "service".equals(tag.getAttributeName()) && (CloudServiceName.fromName((String) tag.getAttributeValue()) != null || "MONGO_DB".equals(tag.getAttributeValue())));
	}

	/**
	 * Checks only the first "service" attribute and compares it case-sensitively with "GraphQL".
	 */
	private boolean isGraphQlService(PageElementStat stat) {
		if(stat != null && stat.getTagAttributes() != null ) {
			Optional<TagAttribute> tagAttribute = findTagAttributeByName(stat.getTagAttributes(), "service");
			return tagAttribute.isPresent() && "GraphQL".equals(tagAttribute.get().getAttributeValue());
		}
		return false;
	}

	/**
	 * Builds one cloudServicesList entry from the stat. The service, aliasname and region
	 * attributes are removed from the stat's own list, so they are not repeated among the
	 * remaining tag_attributes.
	 */
	private void updateCloudServiceData(PageElementStat stat) {
		Struct cloudServiceData = new Struct();
		cloudServiceData.put("name", stat.getName());
		cloudServiceData.put("time_taken", stat.getExecutionTime());
		Optional<TagAttribute> tagAttribute = findTagAttributeByName(stat.getTagAttributes(), "service");
		String service = "";
		if(tagAttribute.isPresent()){
			cloudServiceData.put("service", tagAttribute.get().getAttributeValue());
			service = (String) tagAttribute.get().getAttributeValue();
			stat.getTagAttributes().remove(tagAttribute.get());
		}
		tagAttribute = findTagAttributeByName(stat.getTagAttributes(), "aliasname");
		if(tagAttribute.isPresent()){
			cloudServiceData.put("aliasname", tagAttribute.get().getAttributeValue());
			stat.getTagAttributes().remove(tagAttribute.get());
		}
		tagAttribute = findTagAttributeByName(stat.getTagAttributes(), "region");
		if(tagAttribute.isPresent()){
			cloudServiceData.put("region", tagAttribute.get().getAttributeValue());
			stat.getTagAttributes().remove(tagAttribute.get());
		}
		String rn = null;
		String rv = null;

		// MongoDB calls use "db" as resource name, and their time is not added to
		// cloudServiceOverhead.
		if("MONGO_DB".equalsIgnoreCase(service)) {
			rn = "db";
		} else {

			cloudServiceOverhead += stat.getExecutionTime();
			// Picks which attribute names the resource. SNS prefers topic and falls back to
			// subscription; SERVICE_BUS prefers queue and falls back to topic. Services with no
			// case here, such as DYNAMODB, leave rn null, so no rn and rv pair is written.
			switch (CloudServiceName.fromName(service)) {

				case SQS:
					rn = "queue";
					break;
				case SNS:
					rn = "topic";
					if(!findTagAttributeByName(stat.getTagAttributes(), rn).isPresent()) {
						rn = "subscription";
					}
					break;
				case SERVICE_BUS:
					rn = "queue";
					if(!findTagAttributeByName(stat.getTagAttributes(), rn).isPresent()){
						rn = "topic";
					}
					break;
				case S3:
					rn = "bucket";
					break;
				case AZURE_BLOB:
					rn = "container";
					break;
				case STORAGE:
					rn = "bucket";
					break;
				case PUBSUB:
					rn = "topic";
					break;
			}

		}

		// rn and rv are written only when the stat actually has the attribute chosen above.
		if(rn != null) {
			Optional<TagAttribute> tagAttributeOptional = findTagAttributeByName(stat.getTagAttributes(), rn);
			if(tagAttributeOptional.isPresent()){
				cloudServiceData.put("rn", rn);
				cloudServiceData.put("rv", tagAttributeOptional.get().getAttributeValue());
			}
		}

		List<TagAttribute> list = stat.getTagAttributes();

		// With cloud-service metrics on, non-MongoDB services keep their remaining attributes.
		// Otherwise MongoDB and DynamoDB keep them only when query metrics are enabled.
		if(Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isCloudServiceMetrics() && !("MONGO_DB".equalsIgnoreCase(service))) {
			if (list != null) {
				cloudServiceData.put("tag_attributes", convertToListOfStruct(list));
			}
		} else if(("MONGO_DB".equalsIgnoreCase(service) || CloudServiceName.DYNAMODB.name().equalsIgnoreCase(service))) {
			if(Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isQueryMetrics()) {
				if (list != null) {
					cloudServiceData.put("tag_attributes", convertToListOfStruct(list));
				}
			}
		}

		cloudServicesList.add(cloudServiceData);
	}

	/**
	 * Always records name and time and adds the time to graphqlServiceOverhead. The detailed keys
	 * and remaining attributes are added only when GraphQL metrics are enabled.
	 */
	private void updateGraphQlData(PageElementStat stat) {
		Struct graphQlData = new Struct();
		graphQlData.put("function_name", stat.getName());
		graphQlData.put("time_taken", stat.getExecutionTime());
		if(Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isGraphqlMetricsEnabled()){
			extractGenericDataFromTagAttribute(stat, graphQlData, MonitoringConstants.getGraphQlESKeys());
			if(stat.getTagAttributes() != null){
				graphQlData.put("tag_attributes", convertToListOfStruct(stat.getTagAttributes()));
			}
		}
		graphqlServiceOverhead += stat.getExecutionTime();
		graphqlQueryList.add(graphQlData);

	}

	/**
	 * Moves each listed key from the stat's attributes into the target struct, removing the first
	 * match so it is not repeated later in tag_attributes.
	 */
	private void extractGenericDataFromTagAttribute(PageElementStat stat, Struct graphQlData, List<String> keys) {
		for (String key : keys) {
			Optional<TagAttribute> tagAttribute = findTagAttributeByName(stat.getTagAttributes(), key);
			if (tagAttribute.isPresent()) {
				graphQlData.put(key, tagAttribute.get().getAttributeValue());
				stat.getTagAttributes().remove(tagAttribute.get());
			}
		}
	}

	/**
	 * True only for an isExternal attribute whose value is Boolean true.
	 */
	private boolean isExternalTagPresent(List<TagAttribute> tagAttributes){
		return tagAttributes != null && tagAttributes.stream().anyMatch(tag -> "isExternal".equals(tag.getAttributeName()) && true == (Boolean) tag.getAttributeValue());
	}

	private boolean isExternalTagPresent(Struct stat) {
		return stat != null && stat.get("tag_attributes") != null && isExternalTagPresent((List<TagAttribute>) stat.get("tag_attributes"));
	}

	/**
	 * Mutates the stat itself. CreateObject becomes cfobject, and every other name becomes
	 * cfinvoke.
	 */
	private void updateStatWithExternalTag(PageElementStat stat) {
		switch(stat.getName()) {
			case "CreateObject":
				stat.setName("cfobject");
				break;
			default:
				stat.setName("cfinvoke");
		}
	}

	/**
	 * Returns the first attribute with that exact name, or empty when the list or the name is
	 * null.
	 */
	private Optional<TagAttribute> findTagAttributeByName(List<TagAttribute> tagAttributes, String name){
		if(tagAttributes == null || name == null){
			return Optional.empty();
		}
		return tagAttributes.stream().filter(tag -> name.equals(tag.getAttributeName())).findFirst();
	}

	/**
	 * External entries are kept out of tagList, but their isExternal marker is removed from the
	 * shared attribute list.
	 */
	private void updateTagList(Struct st){
		if(!(isExternalTagPresent(st))){
			tagList.add(st);
		}else{
			Optional<TagAttribute> tagAttribute = findTagAttributeByName((List<TagAttribute>) st.get("tag_attributes"), "isExternal");
			if(tagAttribute.isPresent()){
				((List<TagAttribute>) st.get("tag_attributes")).remove(tagAttribute.get());
			}
		}
	}

    /**
     * Converts each AI stat list into its data list and sums durations into aiServicesOverhead,
     * which is assigned rather than added to. Nested calls are skipped to avoid counting their
     * time twice. For example, a 300 ms AI service containing a 200 ms LLM call, plus a standalone
     * 100 ms LLM call, gives 400.
     */
    private void updateAIData(RequestMonitorData rmd) {
        long totalAIOverhead = 0;  //Sum of all AI service calls durations
        if(rmd.getAIServiceStatList() != null && !rmd.getAIServiceStatList().isEmpty()) {
            aiserviceList = new ArrayList<>();
            for(AIServiceStat stat : rmd.getAIServiceStatList()) {
                AIServiceData data = new AIServiceData();
                data.populate(stat);
                aiserviceList.add(data);

                totalAIOverhead += stat.getDurationMs();
            }
        }

        if(rmd.getLLMCallStatList() != null && !rmd.getLLMCallStatList().isEmpty()) {
            llmList = new ArrayList<>();
            for(LLMCallStat stat : rmd.getLLMCallStatList()) {
                LLMCallData data = new LLMCallData();
                data.populate(stat);
                llmList.add(data);

                //Only standalone LLM calls are counted, i.e. those not made inside an AI service.
                if(isStandaloneOperation(stat.getAiserviceRequestId())){
                    totalAIOverhead += stat.getDurationMs();
                }
            }
        }

        if(rmd.getVectorQueryStatList() != null && !rmd.getVectorQueryStatList().isEmpty()) {
            vectorQueryList = new ArrayList<>();
            for(VectorQueryStat stat : rmd.getVectorQueryStatList()) {
                VectorQueryData data = new VectorQueryData();
                data.populate(stat);
                vectorQueryList.add(data);

                //Only standalone vector queries are counted, i.e. those not made inside an AI service.
                if(isStandaloneOperation(stat.getAiserviceRequestId())){
                    totalAIOverhead += stat.getDurationMs();
                }
            }
        }

        if(rmd.getEmbeddingCallStatList() != null && !rmd.getEmbeddingCallStatList().isEmpty()) {
            embeddingCallList = new ArrayList<>();
            for(EmbeddingCallStat stat : rmd.getEmbeddingCallStatList()) {
                EmbeddingCallData data = new EmbeddingCallData();
                data.populate(stat);
                embeddingCallList.add(data);

                //Only standalone embedding calls are counted, i.e. those not made inside an AI service or a vector query.
                if(isStandaloneOperation(stat.getAiserviceRequestId())
                        && isStandaloneOperation(stat.getVectorQueryId())){
                    totalAIOverhead += stat.getDurationMs();
                }
            }
        }

        if(rmd.getMCPClientCallStatList() != null && !rmd.getMCPClientCallStatList().isEmpty()) {
            mcpClientList = new ArrayList<>();
            for (MCPClientCallStat stat : rmd.getMCPClientCallStatList()) {
                MCPClientCallData data = new MCPClientCallData();
                data.populate(stat);
                mcpClientList.add(data);

                //Only standalone MCP client calls are counted, i.e. those not made inside an AI service.
                if(isStandaloneOperation(stat.getAiserviceRequestId())){
                    totalAIOverhead += stat.getDurationMs();
                }
            }
        }

        if(rmd.getMCPServerCallStatList() != null && !rmd.getMCPServerCallStatList().isEmpty()) {
            mcpServerList = new ArrayList<>();
            for (MCPServerCallStat stat : rmd.getMCPServerCallStatList()) {
                MCPServerCallData data = new MCPServerCallData();
                data.populate(stat);
                mcpServerList.add(data);

                // MCP server calls are always counted, with no standalone check.
                totalAIOverhead += stat.getDurationMs();
            }
        }

        this.aiServicesOverhead = totalAIOverhead;
    }

    /**
     * A null, empty or whitespace-only id such as "  " means the call was not made inside another
     * operation.
     */
    private boolean isStandaloneOperation(String aiserviceRequestId) {
        return aiserviceRequestId == null || aiserviceRequestId.trim().isEmpty();
    }

    public List<AIServiceData> getAiserviceList() {
        return aiserviceList;
    }

    public List<LLMCallData> getLlmList() {
        return llmList;
    }

    public List<VectorQueryData> getVectorQueryList() {
        return vectorQueryList;
    }

    public List<EmbeddingCallData> getEmbeddingCallList() {
        return embeddingCallList;
    }

    public List<MCPClientCallData> getMcpClientList() {
        return mcpClientList;
    }

    public List<MCPServerCallData> getMcpServerList() {
        return mcpServerList;
    }
}

/*
 * Gathers one request's monitoring data in one object: request and response details, timing, query
 * stats, tag and function page elements, per-variable memory stats, child-thread data and AI call
 * stats. A static ThreadLocal holds the instance for the running thread. setup creates it and
 * registers it in both the ThreadLocal and ThreadDictionary, and teardown releases its collections
 * and clears both. attachToCurrentThread and detachFromCurrentThread move an existing instance
 * through the ThreadLocal alone. The constructor reads Configuration once to decide which
 * collections exist, and a one-shot latch lets other threads wait until the object is marked ready
 * to persist.
 */
package coldfusion.monitor.util;

import coldfusion.monitor.Configuration;
import coldfusion.monitor.ai.AIServiceStat;
import coldfusion.monitor.ai.EmbeddingCallStat;
import coldfusion.monitor.ai.LLMCallStat;
import coldfusion.monitor.ai.MCPClientCallStat;
import coldfusion.monitor.ai.MCPServerCallStat;
import coldfusion.monitor.ai.VectorQueryStat;
import coldfusion.monitor.event.FunctionEvent;
import coldfusion.monitor.event.TagEvent;
import coldfusion.monitor.memory.MemoryTracker;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.monitor.memory.VariableStat;
import coldfusion.monitor.sql.QueryStat;
import coldfusion.monitor.stack.CFStack;
import coldfusion.monitor.stack.CFStackFrame;
import coldfusion.runtime.RequestScope;
import coldfusion.runtime.Scope;
import coldfusion.server.InMemoryMonitoringService;
import coldfusion.server.ServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public class RequestMonitorData {

	/**
	 * Per-thread holder of the active instance; getCurrent reads it only when monitoring is on,
	 * the in-memory monitoring service is on, or the caller forces it.
	 */
	protected static ThreadLocal<RequestMonitorData> current = new ThreadLocal<RequestMonitorData>();
	/**
	 * Page elements are admitted without counting while pageElementList.size() is at most this
	 * value, so up to 401 entries go in before per-name counting starts.
	 */
	private static int TAGS_FUNCTIONS_COLLECTION_LIMIT = 400;
	/**
	 * Per-name cap used after the collection limit is reached; it is static, so the constructor's
	 * override from the system property applies to every instance created afterwards.
	 */
	private static int MAX_NUMBER_OF_TAGS_FUNCTIONS = 20;
	/**
	 * Name of the system property the constructor reads to replace MAX_NUMBER_OF_TAGS_FUNCTIONS.
	 */
	private static String MAX_TAGS_FUNCTIONS_LIMIT = "max_tags_functions_limit";

	/**
	 * Count of each tag name added after the collection limit; entries before the limit are not
	 * counted.
	 */
	private Map<String, Integer> heavyUsageTags 		= new HashMap<String, Integer>();

	/**
	 * Count of each function name added after the collection limit, kept apart from the tag
	 * counts.
	 */
	private Map<String, Integer> heavyUsageFunctions 	= new HashMap<String, Integer>();

	/**
	 * Becomes true once any single name passes the per-name cap; nothing in this class resets it.
	 */
	private boolean tagFunctionLimitExceeded			= false;

	private boolean profileMemory;
	private boolean profileUrl;
	private String responseContentType;
	private String profilingId;

	private String threadId;
	private String clientIp;
	private String clientHost;
	private String httpMethod;
	private String uri;
	private String url;
	private String queryParameters;
    private String templatePath;
    private String requestFunctionName;
    private long requestStartTime;
    private long requestEndTime;

    private List<PageElementStat> pageElementList;
    private Map<String, String> reqMap;
    private Map<String, String> respMap;
    private List<QueryStat> queryStatList;
    private List<Map> threadDataList;
    private boolean isError;
    private String errorMessage;
    private boolean isTimeOut;
    private Throwable throwable;
    private String reqType ;
    private int responseCode;
    private QueryStat activeQueryStat;
	/**
	 * Whether this request is monitored; it has no effect on the collecting methods here.
	 */
	private boolean doMonitor = false;
    /**
     * Variable stats keyed by VariableStat.makeKey; it exists only after setProfileMemory(true)
     * and is replaced by a new empty map on each such call.
     */
    private Map variables;

	private RequestScope requestScope;

    // AI service monitoring
    private volatile AIServiceStat activeAIServiceStat;
    private volatile LLMCallStat activeLLMCallStat;
    private volatile VectorQueryStat activeVectorQueryStat;
    private volatile EmbeddingCallStat activeEmbeddingCallStat;
    private volatile MCPClientCallStat activeMCPClientCallStat;
    /**
     * The AI lists are CopyOnWriteArrayLists and stay null unless AI metrics are enabled when the
     * object is built; their getters turn null into an empty list.
     */
    private List<AIServiceStat> aiServiceStatList;
    private List<LLMCallStat> llmCallStatList;
    private List<VectorQueryStat> vectorQueryStatList;
    private List<EmbeddingCallStat> embeddingCallStatList;
    private List<MCPClientCallStat> mcpClientCallStatList;
    private List<MCPServerCallStat> mcpServerCallStatList;
    private String aiTraceId;
    private boolean hasAIServices = false;

    /**
     * Cached by getRequestMTProxy on the first call that finds a request scope.
     */
    private MemoryTrackerProxy requestScopeMTProxy;
    private CFStack cfStack;
    /**
     * Untyped set of ThreadMonitorData, created together with threadDataList on the first
     * addThreadMonitorData call.
     */
    private Set threadMonitors;
    private String[][] aliasParameters;
    private String aliasName;
    private String applicationName;
    private boolean rest;
    private String restUri;
	/**
	 * Snapshots of the URL, FORM and SESSION scopes filled by setHiddenScope; removeHiddenScope
	 * and release set it to null.
	 */
	private HashMap hiddenScope = new HashMap();
	private String qeReqId = null;

	private boolean hasExternalServices;

	private Map reqParamMap;

	private String requestId; // For unique id of request.

	/**
	 * Volatile so that a reader on another thread sees the flag as soon as setRmdReadyToPersist
	 * writes it.
	 */
	private volatile boolean isRmdReadyToPersist = false;
	/**
	 * Count of one, so it opens on the first ready signal and never closes again.
	 */
	private final java.util.concurrent.CountDownLatch persistLatch = new java.util.concurrent.CountDownLatch(1);

	public boolean isRmdReadyToPersist() {
		return isRmdReadyToPersist;
	}

	public CountDownLatch getPersistLatch() {
		return persistLatch;
	}

	/**
	 * A true value counts the latch down and wakes every thread waiting on getPersistLatch; later
	 * true calls change nothing, and false clears the flag without closing the latch again.
	 */
	public void setRmdReadyToPersist(boolean rmdReadyToPersist) {
		this.isRmdReadyToPersist = rmdReadyToPersist;
		if (rmdReadyToPersist) {
			persistLatch.countDown();
		}
	}

	public Map getReqParamMap() {
		return reqParamMap;
	}

	public void setReqParamMap(Map reqParamMap) {
		this.reqParamMap = reqParamMap;
	}

    public boolean isTagFunctionLimitExceeded() {
		return tagFunctionLimitExceeded;
	}

    public String getQeReqId() {
		return qeReqId;
	}

	public void setQeReqId(String qeReqId) {
		this.qeReqId = qeReqId;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getResponseContentType() {
    	return responseContentType;
    }

    public void setResponseContentType(String responseContentType) {
    	this.responseContentType = responseContentType;
    }

    public String getProfilingId() {
		return profilingId;
	}

	public void setProfilingId(String profilingId) {
		this.profilingId = profilingId;
	}
	
	
    public boolean isProfileMemory() {
		return profileMemory;
	}

	/**
	 * Turning profiling on always starts a fresh empty variable map and drops earlier stats;
	 * turning it off keeps the map, but updateVariableStat then returns early.
	 */
	public void setProfileMemory(boolean profileMemory) {
		this.profileMemory = profileMemory;
		if(profileMemory) {
			this.variables = new HashMap();
		}
	}

    public void setRest(boolean rest) {
    	this.rest = rest;
    }

    public void setRestUri(String restUri) {
    	this.restUri = restUri;
    }

    public boolean getRest() { return this.rest; }

    public String getRestUri() { return this.restUri; }


    public String getApplicationName() {
		return applicationName;
	}

   public void setApplicationName(String appName) {
	   // Both null and empty names become "Unnamed-Application", so the getter never returns null
	   // after this setter has run.
	   if((appName == null) || (appName != null && appName.isEmpty())) {
		   appName = "Unnamed-Application";
	   }
	   this.applicationName = appName;
   }

     public boolean shouldProfile() {
        return profileUrl;
    }

    public void setProfileUrl(boolean profile) {
    	this.profileUrl = profile; 
    }

	protected RequestMonitorData() {
        // Page elements and the CF stack are created only when the code profiler or tag metrics
        // are on; otherwise they stay null, and the addPageElement calls do nothing until
        // setHasExternalServices or addPageElementList creates them.
        if (Configuration.INSTANCE.isCodeProfilerOn() || Configuration.INSTANCE.getMonitorSettings().
                getAdvancedMonitoring().isTagMetrics()) {
        	String maxLimit = System.getProperty(MAX_TAGS_FUNCTIONS_LIMIT);
        	if(maxLimit != null) {
        		// A property value that is not an integer makes Integer.parseInt throw
        		// NumberFormatException, and construction fails.
        		MAX_NUMBER_OF_TAGS_FUNCTIONS = Integer.parseInt(maxLimit);
        	}
            pageElementList = new ArrayList<PageElementStat>();
            cfStack = new CFStack();
        }
        // Query stats are collected whatever the settings, so this list is non-null until release.
        queryStatList = new ArrayList<QueryStat>();
        
        if(Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isAiMetrics()) {
            aiServiceStatList = new CopyOnWriteArrayList<AIServiceStat>();
            llmCallStatList = new CopyOnWriteArrayList<LLMCallStat>();
            vectorQueryStatList = new CopyOnWriteArrayList<VectorQueryStat>();
            embeddingCallStatList = new CopyOnWriteArrayList<EmbeddingCallStat>();
            mcpClientCallStatList = new CopyOnWriteArrayList<MCPClientCallStat>();
            mcpServerCallStatList = new CopyOnWriteArrayList<MCPServerCallStat>();
        }
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getClientHost() {
        return clientHost;
    }

    public void setClientHost(String clientHost) {
        this.clientHost = clientHost;
    }

    public List<QueryStat> getQueryStatList() {
        return queryStatList;
    }

    public Map<String, String> getReqMap() {
        return reqMap;
    }

    public void setReqMap(Map<String, String> reqMap) {
        this.reqMap = reqMap;
    }

    public Map<String, String> getRespMap() {
        return respMap;
    }

    public void setRespMap(Map<String, String> respMap) {
        this.respMap = respMap;
    }
    
    public Map getHiddenScope() {
    	return hiddenScope;
    }

    public boolean isTimeOut() {
        return isTimeOut;
    }

    public void setTimeOut(boolean isTimeOut) {
        this.isTimeOut = isTimeOut;
    }

    public List<Map> getThreadDataList() {
        return threadDataList;
    }

    public void setHiddenScope(Scope hiddenScope) {
        // Only the URL, FORM and SESSION entries are copied, each into a new HashMap, so later key
        // changes in the live scope don't reach the snapshot; the values themselves are shared.
        Iterator itrAllScopes = hiddenScope.keySet().iterator();
    	while(itrAllScopes.hasNext()) {
    		String scpType = (String)itrAllScopes.next();
    		if(scpType != null && ("URL".equals(scpType) || "FORM".equals(scpType) || "SESSION".equals(scpType))) {
    			HashMap map = new HashMap();
    			map.putAll((Map)hiddenScope.get(scpType));
    			// Entries merge into the existing map, so this must run before removeHiddenScope
    			// or release sets it to null.
    			this.hiddenScope.put(scpType, map);
    		}
    	}
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
    
    public void removeHiddenScope() {
    	this.hiddenScope = null;
    }

	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	public String getHttpMethod() {
		// The upper-cased value is stored back, so "get" and "GET" both read as "GET" from then
		// on.
		if (httpMethod!=null)
			httpMethod = httpMethod.toUpperCase();
		return httpMethod;
	}

	public void setHttpMethod(String method) {
		this.httpMethod = method;
	}

	public String[][] getAliasParameters() {
		return aliasParameters;
	}

	public void setAliasParameters(String[][] aliasParameters) {
		this.aliasParameters = aliasParameters;
	}


    // determine whether the url needs to be profiled or not
    public boolean doProfile(String template) {
        // Only an exact match counts; isIn returns 1 for a prefix match, and that is rejected.
        // With an include list of ["/app/"], "/app/index.cfm" yields 1 and is rejected, while
        // "/APP/" yields 2 and is accepted.
        boolean accept=false;
        int ixIn = isIn(Configuration.INSTANCE.getMonitorSettings().getIncludeList(), template); // accept
        if (ixIn == 2) {
            accept = true;
        }
        return accept;
    }

    private static int isIn(List<String> strs, String pt) {
        // The exact match ignores case, but the prefix test does not, and empty entries never
        // match as a prefix; a null pt throws when the list is non-empty.
        int r = 0; // not in the list 0
        if (strs == null) {
            return r;
        }

        // if pt is in the list 2
        // else if pt starts with a non-empty string in the list 1
        // else pt is not in the list 0
        for (int i = 0; i < strs.size(); i++) {
            if (pt.equalsIgnoreCase(strs.get(i))) {
                r = 2; break;
            }
            if (pt.startsWith(strs.get(i)) && strs.get(i).length() > 0) {
                r = 1;
            }
        }
        return r;
    }    

    public boolean doMonitor() {
        return doMonitor;
    }

    public void setDoMonitor(boolean doMonitor) {
        this.doMonitor = doMonitor;
    }

    public boolean isError() {
        return isError;
    }

    public void setError(boolean isError) {
        this.isError = isError;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable thrwable) {
        this.throwable = thrwable;
    }
    
        public CFStack getCFStack() {
        return cfStack;
    }

    public List<PageElementStat> getPageElementList() {
        return pageElementList;
    }

    public void addPageElementList(List<PageElementStat> list) {
        if(pageElementList == null) {
        	pageElementList = new ArrayList<PageElementStat>();
        }
        if(list != null) {
            pageElementList.addAll(list);
        }
    }

    public long getRequestStartTime() {
        return requestStartTime;
    }

    public void setRequestStartTime(long requestStartTime) {
        this.requestStartTime = requestStartTime;
    }

    public long getRequestEndTime() {
        return requestEndTime;
    }

    public void setRequestEndTime(long requestEndTime) {
        this.requestEndTime = requestEndTime;
    }

	public void setRequestScope(RequestScope scope) {
		this.requestScope = scope;
	}

	public RequestScope getRequestScope() {
		return requestScope;
	}

    public MemoryTrackerProxy getRequestMTProxy() {
        if(requestScopeMTProxy==null&&requestScope!=null) {
            requestScopeMTProxy = requestScope.getMemoryTrackerProxy();
        }
        return requestScopeMTProxy;
    }

    /**
     * Function elements are added freely up to the limit. After that, each name is counted: the
     * first call stores 1 and adds, calls that read 1 through 20 add and raise the count, and a
     * call that reads 21 adds nothing. So each name gets 21 more elements at most.
     */
    public void addPageElement(FunctionEvent e, long startTime, long endTime, int lineNo, CFStack stackTrace) {
    	if(pageElementList != null && pageElementList.size() <= TAGS_FUNCTIONS_COLLECTION_LIMIT) {
            pageElementList.add(PageElementUtil.translateToFunctionStat(e, startTime, endTime, lineNo, stackTrace));
    	} else if(pageElementList != null) {
    		String functionName = e.getFunctionName();
    		Integer usage = (Integer) heavyUsageFunctions.get(functionName);
    		if(usage == null) {
    			heavyUsageFunctions.put(functionName, new Integer(1));
    		} else {
    			if(usage.intValue() > MAX_NUMBER_OF_TAGS_FUNCTIONS) {
    				// Passing the cap for a function also turns off memory profiling for this
    				// request and disables MemoryTrackerProxy through its static setter.
    				tagFunctionLimitExceeded = true;
    				this.setProfileMemory(false);
    	            MemoryTrackerProxy.setEnabled(false);
    				return;
    			}
    			heavyUsageFunctions.put(functionName, usage.intValue() + 1);
    		}
            pageElementList.add(PageElementUtil.translateToFunctionStat(e, startTime, endTime, lineNo, stackTrace));
    	}
    }

    /**
     * Same counting as the function overload, but passing the cap only sets the flag and drops the
     * element; memory profiling stays on.
     */
    public void addPageElement(TagEvent e, long startTime, long endTime, int lineNo, CFStack stackTrace) {
    	if(pageElementList != null && pageElementList.size() <= TAGS_FUNCTIONS_COLLECTION_LIMIT) {
            pageElementList.add(PageElementUtil.translateToTagStat(e, startTime, endTime, lineNo, stackTrace));
    	} else if(pageElementList != null) {
    		String tagName = e.getTagName();
    		Integer usage = (Integer) heavyUsageTags.get(tagName);
    		if(usage == null) {
    			heavyUsageTags.put(tagName, new Integer(1));
    		} else {
    			if(usage.intValue() > MAX_NUMBER_OF_TAGS_FUNCTIONS) {
    				tagFunctionLimitExceeded = true;
    				return;
    			}
    			heavyUsageTags.put(tagName, usage.intValue() + 1);
    		}
            pageElementList.add(PageElementUtil.translateToTagStat(e, startTime, endTime, lineNo, stackTrace));
    	}
    }

     public void setActiveQueryStat(QueryStat stat) {
        activeQueryStat = stat;   
    }

    public QueryStat getActiveQueryStat() {
        return activeQueryStat;
    }

    /**
     * Returns null, not an empty iterator, when memory profiling was never turned on.
     */
    public Iterator getVariableStatsIterator() {
        if(variables != null) {
            return variables.values().iterator();
        }
        return null;
    }

    public void updateVariableStat(String variableName, int scopeType, MemoryTracker mt, long size, String type, boolean removeOld) {
        // Records nothing unless both URL profiling and memory profiling are on for this request.
        if(!shouldProfile() || !isProfileMemory()) {
        	return;
        }

        if(this.variables != null) {
            // Variables of type "JAVA" are skipped, and nothing is recorded without a stack frame,
            // since the key needs the current frame's template and element.
            if(type.equals("JAVA") || cfStack == null || cfStack.isEmpty()) {
                return;
            }
            CFStackFrame currentStackFrame = cfStack.peekStackFrame();
            String templatePath = currentStackFrame.getTemplatePath();
            // Tag frames give a null function name, so variables set inside a tag are keyed by
            // template alone.
            String functionName = null;
            if(!currentStackFrame.isTag()) {
                functionName = currentStackFrame.getElementName();
            }
            String key = VariableStat.makeKey(templatePath, functionName, variableName, scopeType);
            VariableStat stat = (VariableStat) variables.get(key);
            // A removal request with no tracker first drops the entry keyed to the current frame;
            // if none exists it falls back to the nearest function frame, and when that is missing
            // too nothing is removed.
            if(removeOld && mt == null) {
                //Remove the variable with the given name from the call site, or else from the function
                // in which the call site was made.
                Object removed = variables.remove(key);
                if(removed != null) {
                	return;
                }
                //Now remove the variable from function scope
                CFStackFrame cfStackFrame = cfStack.peekFunctionStackFrame();
                if(cfStackFrame == null) {
                	return;
                }
                functionName = cfStackFrame.getElementName();
                key = VariableStat.makeKey(templatePath, functionName, variableName, scopeType);
                variables.remove(key);
                return;
            }
            if(stat == null) {
                stat = new VariableStat(variableName, scopeType, templatePath, functionName);
                variables.put(key, stat);
            }
            stat.setType(type);
            // "SIMPLE" values keep a fixed size; any other type keeps its MemoryTracker so the
            // size can be read later.
            if(type.equals("SIMPLE")) {
                stat.setSize(size);
            } else {
                stat.setMemoryTracker(mt);
            }
        }
    }

    public void removeVariableStat(String variableName, int scopeType) {
        // Unlike updateVariableStat, this checks no profiling flags and tries only the current
        // frame's key, with no fallback to the function frame.
        if(this.variables != null) {
        	if(cfStack == null || cfStack.isEmpty()) {
        		return;
        	}
            CFStackFrame currentStackFrame = cfStack.peekStackFrame();
            String templatePath = currentStackFrame.getTemplatePath();
            String functionName = null;
            if(!currentStackFrame.isTag()) {
                functionName = currentStackFrame.getElementName();
            }
            String key = VariableStat.makeKey(templatePath, functionName, variableName, scopeType);
        	variables.remove(key);
        }

    }    

    public String getQueryParameters() {
		return queryParameters;
	}

	public void setQueryParamters(String queryParameters) {
		this.queryParameters = queryParameters;
	}

    public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

    public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

    public String getTemplatePath() {
        return templatePath;
    }

    public void setTemplatePath(String templatePath) {
        this.templatePath = templatePath;
    }

    public String getRequestFunctionName() {
        return requestFunctionName;
    }

    public void setRequestFunctionName(String requestFunctionName) {
        // Only the first non-null value is kept; a null argument leaves the field open for a later
        // call to set.
        if(this.requestFunctionName == null) {
            this.requestFunctionName = requestFunctionName;
        }
    }

    public long getResponseTime() {
        // Start 1000 and end 1250 give 250; an end time that was never set, or is not after the
        // start, gives 0.
        return (requestEndTime > requestStartTime) ?  requestEndTime - requestStartTime : 0;

    }
    
    /**
     * Synchronized so that concurrent first calls create the set and threadDataList only once.
     */
    public synchronized void addThreadMonitorData(ThreadMonitorData rmd) {
    	if(threadMonitors == null) {
    		threadMonitors = new HashSet();
    		threadDataList = new ArrayList<Map>();
    	}
    	threadMonitors.add(rmd);
    }

    public void updateThreadData(ThreadMonitorData tmd) {
        // Relies on addThreadMonitorData having run first, since threadDataList is created there.
        threadDataList.add(tmd.getThreadInfoMap());
    }
    
    public void removeThreadMonitorData(ThreadMonitorData tmd) {
    	// Removing a monitor leaves the thread info that updateThreadData already copied into
    	// threadDataList.
    	if(threadMonitors != null) {
    		threadMonitors.remove(tmd);
    	}
    }


    public CFThreadMonitorData[] getThreadMonitorData() {
    	if(threadMonitors == null) {
    		return new CFThreadMonitorData[0];
    	}
    	// Every stored element must be a CFThreadMonitorData, or toArray throws
    	// ArrayStoreException.
    	return (CFThreadMonitorData[]) threadMonitors.toArray(new CFThreadMonitorData[threadMonitors.size()]);
    }
    
    /**
     * The argument plays no part; each call makes a new instance and registers it in both the
     * ThreadLocal and ThreadDictionary.
     */
    public static RequestMonitorData setup(boolean td) {
    	RequestMonitorData rmd = new RequestMonitorData();
    	setCurrent(rmd);
    	return rmd;
    }

    public static void teardown() {
    	// The instance is released before both registrations are cleared, so other holders of the
    	// same reference see null collections afterwards.
    	RequestMonitorData rmd = current.get();
    	if(rmd!=null) {
    		rmd.release();
    	}
    	setCurrent(null);
    }

    private static void setCurrent(RequestMonitorData r) {        
        current.set(r); 
        ThreadDictionary.getInstance().set(r);
    }
    
    public static void attachToCurrentThread(RequestMonitorData rmd) {
    	// Only the ThreadLocal is set, not ThreadDictionary, and a null argument leaves any
    	// current value in place.
    	if(rmd!=null) {
    	    current.set(rmd);
    	}
    } 

    public static void detachFromCurrentThread() {
        // Clears only this thread's ThreadLocal; the instance is not released.
        current.remove(); 
    } 

    public static RequestMonitorData getCurrent() {
    	return getCurrent(false);
    }

	public static RequestMonitorData getCurrent(boolean force) {
		RequestMonitorData rmd = null;
		boolean isFrMonitoringEnabled = getFRMonitoringStatus();

		// With all three switches off, null is returned even when an instance is attached to the
		// thread.
		if (Configuration.INSTANCE.isMonitoringEnabled() || force || isFrMonitoringEnabled) {
			rmd = (RequestMonitorData) current.get();
		}
		return rmd;
	}

	private static boolean getFRMonitoringStatus() {
		InMemoryMonitoringService ms = ServiceFactory.getInMemoryMonitoringService();
		// Reports false when the service is not available.
		if (ms != null) {
			return ms.isMonitoringEnabled();
		}
		return false;
	}

    public String getReqType() {
		return reqType;
	}

	public void setReqType(String reqType) {
		this.reqType = reqType;
	}

	public boolean hasExternalServices() {
		return hasExternalServices;
	}

	public void setHasExternalServices(boolean hasExternalServices) {
		// When tag metrics are off, this creates the page-element list and stack if missing so
		// external-service elements can still be recorded; when tag metrics are on, the
		// constructor has already made them.
		if(!Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isTagMetrics()) {
			if(pageElementList == null) {
				pageElementList = new ArrayList<PageElementStat>();
			}
			if(cfStack == null) {
				cfStack = new CFStack();
			}
		}


		
		this.hasExternalServices = hasExternalServices;
	}

    // AI service getters and setters
    public AIServiceStat getActiveAIServiceStat() {
        return activeAIServiceStat;
    }

    public void setActiveAIServiceStat(AIServiceStat activeAIServiceStat) {
        this.activeAIServiceStat = activeAIServiceStat;
    }

    public LLMCallStat getActiveLLMCallStat() {
        return activeLLMCallStat;
    }

    public void setActiveLLMCallStat(LLMCallStat activeLLMCallStat) {
        this.activeLLMCallStat = activeLLMCallStat;
    }

    public VectorQueryStat getActiveVectorQueryStat() {
        return activeVectorQueryStat;
    }

    public void setActiveVectorQueryStat(VectorQueryStat activeVectorQueryStat) {
        this.activeVectorQueryStat = activeVectorQueryStat;
    }

    public EmbeddingCallStat getActiveEmbeddingCallStat() {
        return activeEmbeddingCallStat;
    }

    public void setActiveEmbeddingCallStat(EmbeddingCallStat activeEmbeddingCallStat) {
        this.activeEmbeddingCallStat = activeEmbeddingCallStat;
    }

    public MCPClientCallStat getActiveMCPClientCallStat() {
        return activeMCPClientCallStat;
    }

    public void setActiveMCPClientCallStat(MCPClientCallStat activeMCPClientCallStat) {
        this.activeMCPClientCallStat = activeMCPClientCallStat;
    }

    public List<AIServiceStat> getAIServiceStatList() {
        // The empty list from Collections.emptyList cannot be changed, so callers must not add to
        // the result when AI metrics are off.
        return aiServiceStatList != null ? aiServiceStatList : java.util.Collections.<AIServiceStat>emptyList();
    }

    public List<LLMCallStat> getLLMCallStatList() {
        return llmCallStatList != null ? llmCallStatList : java.util.Collections.<LLMCallStat>emptyList();
    }

    public List<VectorQueryStat> getVectorQueryStatList() {
        return vectorQueryStatList != null ? vectorQueryStatList : java.util.Collections.<VectorQueryStat>emptyList();
    }

    public List<EmbeddingCallStat> getEmbeddingCallStatList() {
        return embeddingCallStatList != null ? embeddingCallStatList : java.util.Collections.<EmbeddingCallStat>emptyList();
    }

    public List<MCPClientCallStat> getMCPClientCallStatList() {
        return mcpClientCallStatList != null ? mcpClientCallStatList : java.util.Collections.<MCPClientCallStat>emptyList();
    }

    public List<MCPServerCallStat> getMCPServerCallStatList() {
        return mcpServerCallStatList != null ? mcpServerCallStatList : java.util.Collections.<MCPServerCallStat>emptyList();
    }

    public String getAITraceId() {
        return aiTraceId;
    }

    public void setAITraceId(String aiTraceId) {
        this.aiTraceId = aiTraceId;
    }

    public boolean hasAIServices() {
        return hasAIServices;
    }

    public void setHasAIServices(boolean hasAIServices) {
        this.hasAIServices = hasAIServices;
    }

    /**
     * Drops the profiling, stack, variable, thread, hidden-scope and query references; request
     * strings, maps and AI lists are kept, and the getters for the dropped fields return null
     * afterwards.
     */
    private void release() {
    	pageElementList = null;
    	activeQueryStat = null;
    	requestScope = null;
        requestScopeMTProxy=null;
    	cfStack = null;
    	variables = null;
    	threadMonitors = null;
    	hiddenScope = null;
        queryStatList = null;
    }
}

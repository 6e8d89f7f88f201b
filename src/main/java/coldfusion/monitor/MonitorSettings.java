/*
 * Holds the server monitoring configuration: the global enable flags, the thresholds and auto-tune
 * pool values, the include, exclude and alias lists, and two nested groups of per-metric switches.
 * The nested AdvancedMonitoring and BasicMonitoring objects are created lazily by their getters
 * and then kept on this instance, so callers change them in place through the returned reference.
 * Most per-metric getters report true whenever Configuration.INSTANCE.isCodeProfilerOn() does,
 * whatever the stored flag says. Their setters change only the stored flag.
 */
package coldfusion.monitor;

import coldfusion.monitor.aliasing.AliasDetail;

import java.util.List;

public class MonitorSettings {

	/**
	 * These three flags are volatile, so a write from one thread is seen by the next read on any
	 * other thread without locking. The remaining fields lack that guarantee.
	 */
	private volatile boolean monitoringEnabled;
	private volatile boolean cfMemoryMonitoringEnabled;
	private volatile boolean cfadminMonitoringEnabled;

	/**
	 * Starting values are 1 for this interval, 2000 for poolUpperLimit and 0 for
	 * responseTimeThreshold. Auto-tune starts off, and its threshold and increase ratio start at
	 * 0.0 until they are set.
	 */
	private long nonRequestTaskInterval = 1;
	private long timeStamp;
	private List<String> includeList;
	private List<String> excludeList;
	private List<AliasDetail> aliasList;
	private AdvancedMonitoring advancedMonitoring;
	private BasicMonitoring basicMonitoring;
	private boolean enableAutoTune;
	private double autoTuneThreshold;
	private double poolIncreaseRatio;
	private double poolUpperLimit = 2000;
	/**
	 * This is a boxed Long, so it starts as null and getTimezoneOffset returns null until a value
	 * is set. A caller that unboxes that null to long gets a NullPointerException.
	 */
	private Long timezoneOffset;
	private long responseTimeThreshold = 0;

	public long getResponseTimeThreshold() {
		return responseTimeThreshold;
	}

	public void setResponseTimeThreshold(long responseTimeThreshold) {
		this.responseTimeThreshold = responseTimeThreshold;
	}

	public double getPoolUpperLimit() {
		return poolUpperLimit;
	}

	public void setPoolUpperLimit(double poolUpperLimit) {
		this.poolUpperLimit = poolUpperLimit;
	}

	public double getPoolIncreaseRatio() {
		return poolIncreaseRatio;
	}

	public void setPoolIncreaseRatio(double poolIncreaseRatio) {
		this.poolIncreaseRatio = poolIncreaseRatio;
	}

	public double getAutoTuneThreshold() {
		return autoTuneThreshold;
	}

	public void setAutoTuneThreshold(double autoTuneThreshold) {
		this.autoTuneThreshold = autoTuneThreshold;
	}

	public boolean isEnableAutoTune() {
		return enableAutoTune;
	}

	public void setEnableAutoTune(boolean enableAutoTune) {
		this.enableAutoTune = enableAutoTune;
	}

	public long getNonRequestTaskInterval() {
		return nonRequestTaskInterval;
	}

	public void setNonRequestTaskInterval(long nonRequestTaskInterval) {
		this.nonRequestTaskInterval = nonRequestTaskInterval;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public List<String> getIncludeList() {
		return includeList;
	}

	/**
	 * Locks on the incoming list rather than on this object, so passing null throws
	 * NullPointerException and leaves the old list in place. The list is stored by reference, so
	 * later changes the caller makes to it show through getIncludeList.
	 */
	public void setIncludeList(List<String> includeList) {
		synchronized (includeList) {
			this.includeList = includeList;
		}
	}

	public List<String> getExcludeList() {
		return excludeList;
	}

	/**
	 * Follows the same rule as setIncludeList: a null argument throws NullPointerException, and
	 * the list passed in is kept by reference.
	 */
	public void setExcludeList(List<String> excludeList) {
		synchronized (excludeList) {
			this.excludeList = excludeList;
		}
	}

	public boolean isCfMemoryMonitoringEnabled() {
		return cfMemoryMonitoringEnabled;
	}

	public void setCfMemoryMonitoringEnabled(boolean bool) {
		cfMemoryMonitoringEnabled = bool;
	}

	public boolean isMonitoringEnabled() {
		return monitoringEnabled;
	}

	public void setMonitoringEnabled(boolean monitoringEnabled) {
		this.monitoringEnabled = monitoringEnabled;
	}

	public boolean isCfadminMonitoringEnabled() {
		return cfadminMonitoringEnabled;
	}

	public void setCfadminMonitoringEnabled(boolean cfadminMonitoringEnabled) {
		this.cfadminMonitoringEnabled = cfadminMonitoringEnabled;
	}
	
	public List<AliasDetail> getAliasList() {
		return aliasList;
	}
	
	/**
	 * Unlike the include and exclude setters, this one accepts null and stores it.
	 */
	public void setAliasList(List<AliasDetail> aliasList) {
		this.aliasList = aliasList;
	}

	/**
	 * Creates the instance on the first call and returns that same instance afterwards, so it
	 * never returns null. Setters called on the result therefore change this settings object.
	 */
	public AdvancedMonitoring getAdvancedMonitoring() {
		if (advancedMonitoring == null) {
			advancedMonitoring = new AdvancedMonitoring();
		}
		return advancedMonitoring;
	}
	
	/**
	 * Uses the same lazy creation as getAdvancedMonitoring, here for the basic switches.
	 */
	public BasicMonitoring getBasicMonitoring() {
		if (basicMonitoring == null) {
			basicMonitoring = new BasicMonitoring();
		}
		return basicMonitoring;
	}

	/**
	 * Fields are package-private, so code in this package can read a raw flag directly and bypass
	 * the code-profiler override that most getters apply.
	 */
	public static class AdvancedMonitoring {
		boolean enabled, tagMetrics, udfMetrics, cachingMetrics, externalServicesMetrics, graphqlMetrics;
		boolean asynchMetrics, jitMetrics, aliasMetrics, cloudServiceMetrics, queryMetrics;
		long metricsCollectionInterval;
		boolean classloadingMetrics, sessionMetrics, threadpoolMetrics;
		boolean aiMetrics, aiPersistInputOutput, aiRagIngestionMetrics;
		int aiPersistedStringMaxLength;

		/**
		 * isEnabled, isJitMetrics and isGraphqlMetricsEnabled return their stored flag unchanged;
		 * the code profiler does not turn them on.
		 */
		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public boolean isJitMetrics() {
			return jitMetrics;
		}

		public void setJitMetrics(boolean jitMetrics) {
			this.jitMetrics = jitMetrics;
		}

		public boolean isGraphqlMetricsEnabled() {
			return graphqlMetrics;
		}

		public void setGraphqlMetrics(boolean graphqlMetrics) {
			this.graphqlMetrics = graphqlMetrics;
		}

		public long getMetricsCollectionInterval() {
			return metricsCollectionInterval;
		}

		public void setMetricsCollectionInterval(long metricsCollectionInterval) {
			this.metricsCollectionInterval = metricsCollectionInterval;
		}

		/**
		 * Returns true if the flag is set or if Configuration.INSTANCE.isCodeProfilerOn() is true.
		 * With the profiler on, this reads true even after setTagMetrics(false), and the stored
		 * false applies again once the profiler is off. Every boolean getter below follows the
		 * same pattern.
		 */
		public boolean isTagMetrics() {
			return tagMetrics || Configuration.INSTANCE.isCodeProfilerOn();
		}

		public void setTagMetrics(boolean tagMetrics) {
			this.tagMetrics = tagMetrics;
		}

		public boolean isUdfMetrics() {
			return udfMetrics || Configuration.INSTANCE.isCodeProfilerOn();
		}

		public void setUdfMetrics(boolean udfMetrics) {
			this.udfMetrics = udfMetrics;
		}

		public boolean isCachingMetrics() {
			return cachingMetrics || Configuration.INSTANCE.isCodeProfilerOn();
		}

		public void setCachingMetrics(boolean cachingMetrics) {
			this.cachingMetrics = cachingMetrics;
		}

		public boolean isExternalServicesMetrics() {
			return externalServicesMetrics || Configuration.INSTANCE.isCodeProfilerOn();
		}

		public void setExternalServicesMetrics(boolean externalServicesMetrics) {
			this.externalServicesMetrics = externalServicesMetrics;
		}

		public boolean isCloudServiceMetrics() {
			return cloudServiceMetrics || Configuration.INSTANCE.isCodeProfilerOn();
		}

		public void setCloudServiceMetrics(boolean cloudServiceMetrics) {
			this.cloudServiceMetrics = cloudServiceMetrics;
		}

		public boolean isQueryMetrics() {
			return queryMetrics || Configuration.INSTANCE.isCodeProfilerOn();
		}

		public void setQueryMetrics(boolean queryMetrics) {
			this.queryMetrics = queryMetrics;
		}

		public boolean isAsynchMetrics() {
			return asynchMetrics || Configuration.INSTANCE.isCodeProfilerOn();
		}

		public void setAsynchMetrics(boolean asynchMetrics) {
			this.asynchMetrics = asynchMetrics;
		}

		public boolean isAliasMetrics() {
			return aliasMetrics || Configuration.INSTANCE.isCodeProfilerOn();
		}

		public void setAliasMetrics(boolean aliasMetrics) {
			this.aliasMetrics = aliasMetrics;
		}

		public boolean isClassLoadingMetrics() {
			return classloadingMetrics || Configuration.INSTANCE.isCodeProfilerOn();
		}

		public void setClassLoadingMetrics(boolean classLoadingMetrics) {
			this.classloadingMetrics = classLoadingMetrics;
		}

		public boolean isSessionMetrics() {
			return sessionMetrics || Configuration.INSTANCE.isCodeProfilerOn();
		}

		public void setSessionMetrics(boolean sessionMetrics) {
			this.sessionMetrics = sessionMetrics;
		}

		public boolean isThreadPoolsMetrics() {
			return threadpoolMetrics || Configuration.INSTANCE.isCodeProfilerOn();
		}

		public void setThreadPoolsMetrics(boolean threadPoolsMetrics) {
			this.threadpoolMetrics = threadPoolsMetrics;
		}

		public boolean isAiMetrics() {
			return aiMetrics || Configuration.INSTANCE.isCodeProfilerOn();
		}

		public void setAiMetrics(boolean aiMetrics) {
			this.aiMetrics = aiMetrics;
		}

		public boolean isAiPersistInputOutput() {
			return aiPersistInputOutput || Configuration.INSTANCE.isCodeProfilerOn();
		}

		public void setAiPersistInputOutput(boolean aiPersistInputOutput) {
			this.aiPersistInputOutput = aiPersistInputOutput;
		}

		public boolean isAiRagIngestionMetrics() {
			return aiRagIngestionMetrics || Configuration.INSTANCE.isCodeProfilerOn();
		}

		public void setAiRagIngestionMetrics(boolean aiRagIngestionMetrics) {
			this.aiRagIngestionMetrics = aiRagIngestionMetrics;
		}

		/**
		 * Any value of zero or below falls back to 10000. An unset field (0) gives 10000, a stored
		 * 500 gives 500, and a stored -1 gives 10000.
		 */
		public int getAiPersistedStringMaxLength() {
			return aiPersistedStringMaxLength > 0 ? aiPersistedStringMaxLength : 10000;
		}

		/**
		 * Stores the value without checking it; the fallback to 10000 for zero or negative values
		 * happens only in the getter.
		 */
		public void setAiPersistedStringMaxLength(int aiPersistedStringMaxLength) {
			this.aiPersistedStringMaxLength = aiPersistedStringMaxLength;
		}
	}
	
	/**
	 * All four getters here combine their flag with Configuration.INSTANCE.isCodeProfilerOn()
	 * using OR. The fields are package-private, as in AdvancedMonitoring.
	 */
	public static class BasicMonitoring {
		boolean memoryPoolMetrics, cfMetrics, gcMetrics, dbMonitoring;

		public boolean isMemoryPoolMetrics() {
			return memoryPoolMetrics || Configuration.INSTANCE.isCodeProfilerOn();
		}

		public void setMemoryPoolMetrics(boolean memoryPoolMetrics) {
			this.memoryPoolMetrics = memoryPoolMetrics;
		}

		public boolean isCfmetrics() {
			return cfMetrics || Configuration.INSTANCE.isCodeProfilerOn();
		}

		public void setCfmetrics(boolean cfmetrics) {
			this.cfMetrics = cfmetrics;
		}

		public boolean isGcmetrics() {
			return gcMetrics || Configuration.INSTANCE.isCodeProfilerOn();
		}

		public void setGcmetrics(boolean gcmetrics) {
			this.gcMetrics = gcmetrics;
		}

		public boolean isDbmonitoring() {
			return dbMonitoring || Configuration.INSTANCE.isCodeProfilerOn();
		}

		public void setDbmonitoring(boolean dbmonitoring) {
			this.dbMonitoring = dbmonitoring;
		}
	}

	public Long getTimezoneOffset() {
		return timezoneOffset;
	}

	public void setTimezoneOffset(Long timezoneOffset) {
		this.timezoneOffset = timezoneOffset;
	}
}

/*
 * Gathers the names of the server's logging categories and a shared Logger for each, so callers
 * write to a category through a constant rather than by spelling out its name. Each Logger field
 * is built by passing the matching PREFIX_ name to Logger.getLogger when the interface is
 * initialized. Two further constants give log file names for the WDDX and RAG audit categories.
 * Every member is an interface constant, and so is implicitly public, static and final.
 */
package coldfusion.log;

public interface CFLogs {

	/**
	 * Category names are compile-time String constants, so the compiler copies their values into
	 * every class that reads them. After one changes, any code that uses it must be recompiled, or
	 * that code keeps the old name.
	 */
	public static final String PREFIX_APPLICATION_LOG = "coldfusion.application";
	public static final String PREFIX_CAR_LOG = "coldfusion.car";
	public static final String PREFIX_CUSTOMTAG_LOG= "coldfusion.customtag";
	public static final String PREFIX_EXECUTIVE_LOG = "coldfusion.executive";
	public static final String PREFIX_MAIL_LOG = "coldfusion.mail";
	public static final String PREFIX_MAILSENT_LOG = "coldfusion.mailsent";
	public static final String PREFIX_RDS_LOG = "coldfusion.rds";
	public static final String PREFIX_REMOTE_LOG = "coldfusion.remote";
	public static final String PREFIX_SCHEDULER_LOG = "coldfusion.scheduler";
	public static final String PREFIX_SERVER_LOG = "coldfusion.server";
	public static final String PREFIX_WEBSERVER_LOG = "coldfusion.webserver";
	public static final String PREFIX_FLASH_LOG = "coldfusion.flash";
	public static final String PREFIX_EVENT_LOG = "coldfusion.event";
	public static final String PREFIX_MONITOR_LOG = "coldfusion.monitor";
	public static final String PREFIX_PRINT_LOG = "coldfusion.printer";
	public static final String PREFIX_DOTNET_LOG = "coldfusion.dotnet";
	/**
	 * Unlike the other names, this one and PREFIX_AZURE_LOG are library package prefixes rather
	 * than names under coldfusion.
	 */
	public static final String PREFIX_REPORT_LOG = "net.sf";
	public static final String PREFIX_PORTLET_LOG = "coldfusion.portlet";
	public static final String PREFIX_DERBY_LOG = "coldfusion.derby";
	public static final String PREFIX_HTTP_LOG = "coldfusion.http";
	public static final String PREFIX_LDAP_LOG = "coldfusion.ldap";
	public static final String PREFIX_WEBSERVICE_LOG = "coldfusion.webservice";
	public static final String PREFIX_FTP_LOG = "coldfusion.ftp";
	public static final String PREFIX_FEED_LOG = "coldfusion.feed";
	public static final String PREFIX_ESAPI_LOG = "coldfusion.esapi";
	public static final String PREFIX_RESTSERVICE_LOG = "coldfusion.rest";
	public static final String PREFIX_AUDIT_LOG = "coldfusion.audit";
	public static final String PREFIX_WEBSOCKET_LOG = "coldfusion.websocket";
	public static final String PREFIX_WEBSOCKETPROXY_LOG = "coldfusion.websocketproxy";
	public static final String PREFIX_SECURITY_LOG = "coldfusion.security";
	public static final String PREFIX_METRICS_LOG = "coldfusion.metrics";
	public static final String PREFIX_PDFA_ARCHIVE_LOG = "coldfusion.pdfa_archive";
	public static final String PREFIX_PGBUILD_LOG = "coldfusion.pgbuild";
	public static final String PREFIX_AZURE_LOG = "com.microsoft";
	public static final String PREFIX_USAGEDATA_LOG = "coldfusion.usagedata";
	public static final String PREFIX_USAGEANALYTICS_LOG = "coldfusion.usageAnalytics";
	public static final String PREFIX_LICENSINGDATA_LOG = "coldfusion.licensingdata";
	public static final String PREFIX_AWSS3_LOG = "coldfusion.s3";
	public static final String PREFIX_WDDX_LOG = "coldfusion.wddx";
	public static final String PREFIX_RAGAUDIT_LOG = "coldfusion.ragaudit";

	/**
	 * Logger fields are not compile-time constants, so the interface is initialized only when one
	 * of them is first read. That first read runs every getLogger call below in declaration order.
	 * Reading a PREFIX_ String alone does not trigger it, because those values are already copied
	 * into the reading class.
	 */
	public static final Logger WDDX_LOG = Logger.getLogger(PREFIX_WDDX_LOG);
	public static final Logger APPLICATION_LOG = Logger.getLogger(PREFIX_APPLICATION_LOG);
	public static final Logger CAR_LOG = Logger.getLogger(PREFIX_CAR_LOG);
	public static final Logger CUSTOMTAG_LOG = Logger.getLogger(PREFIX_CUSTOMTAG_LOG);
	public static final Logger EXECUTIVE_LOG = Logger.getLogger(PREFIX_EXECUTIVE_LOG);
	public static final Logger MAIL_LOG = Logger.getLogger(PREFIX_MAIL_LOG);
	public static final Logger MAILSENT_LOG = Logger.getLogger(PREFIX_MAILSENT_LOG);
	public static final Logger RDS_LOG = Logger.getLogger(PREFIX_RDS_LOG);
	public static final Logger REMOTE_LOG = Logger.getLogger(PREFIX_REMOTE_LOG);
	public static final Logger SCHEDULER_LOG = Logger.getLogger(PREFIX_SCHEDULER_LOG);
	public static final Logger SERVER_LOG = Logger.getLogger(PREFIX_SERVER_LOG);
	public static final Logger WEBSERVER_LOG = Logger.getLogger(PREFIX_WEBSERVER_LOG);
	public static final Logger FLASH_LOG = Logger.getLogger(PREFIX_FLASH_LOG);
	public static final Logger EVENT_LOG = Logger.getLogger(PREFIX_EVENT_LOG);
	public static final Logger MONITOR_LOG = Logger.getLogger(PREFIX_MONITOR_LOG);
	public static final Logger PRINT_LOG = Logger.getLogger(PREFIX_PRINT_LOG);
	public static final Logger DOTNET_LOG = Logger.getLogger(PREFIX_DOTNET_LOG);
	public static final Logger REPORT_LOG = Logger.getLogger(PREFIX_REPORT_LOG);
	public static final Logger PORTLET_LOG = Logger.getLogger(PREFIX_PORTLET_LOG);
	public static final Logger DERBY_LOG = Logger.getLogger(PREFIX_DERBY_LOG);
	public static final Logger HTTP_LOG = Logger.getLogger(PREFIX_HTTP_LOG);
	public static final Logger LDAP_LOG = Logger.getLogger(PREFIX_LDAP_LOG);
	public static final Logger WEBSERVICE_LOG = Logger.getLogger(PREFIX_WEBSERVICE_LOG);
	public static final Logger FTP_LOG = Logger.getLogger(PREFIX_FTP_LOG);
	public static final Logger FEED_LOG = Logger.getLogger(PREFIX_FEED_LOG);
	public static final Logger ESAPI_LOG = Logger.getLogger(PREFIX_ESAPI_LOG);
	public static final Logger RESTSERVICE_LOG = Logger.getLogger(PREFIX_RESTSERVICE_LOG);
	public static final Logger WEBSOCKET_LOG = Logger.getLogger(PREFIX_WEBSOCKET_LOG);
	public static final Logger WEBSOCKETPROXY_LOG = Logger.getLogger(PREFIX_WEBSOCKETPROXY_LOG);
	public static final Logger SECURITY_LOG = Logger.getLogger(PREFIX_SECURITY_LOG);
	public static final Logger METRICS_LOG = Logger.getLogger(PREFIX_METRICS_LOG);
	public static final Logger PDFA2_ARCHIVE_LOG = Logger.getLogger(PREFIX_PDFA_ARCHIVE_LOG);
	public static final Logger PGBUILD_LOG = Logger.getLogger(PREFIX_PGBUILD_LOG);
	public static final Logger AUDIT_LOG = Logger.getLogger(PREFIX_AUDIT_LOG);
	public static final Logger USAGEDATA_LOG = Logger.getLogger(PREFIX_USAGEDATA_LOG);
	public static final Logger LICENSINGDATA_LOG = Logger.getLogger(PREFIX_LICENSINGDATA_LOG);
	public static final Logger AWSS3_LOG = Logger.getLogger(PREFIX_AWSS3_LOG);
	public static final Logger RAGAUDIT_LOG = Logger.getLogger(PREFIX_RAGAUDIT_LOG);
	
	/**
	 * These are bare file names with no directory part, and they are paired by name with WDDX_LOG
	 * and RAGAUDIT_LOG. These two categories are the only ones given a file name constant here.
	 */
	public static final String WDDX_LOG_FILE = "wddx.log";
	public static final String RAGAUDIT_LOG_FILE = "cf-rag-audit.log";
}

/*
 * Keeps one instance of each server service in a static field, and every getter and setter holds
 * the class lock, so a setter called before the first get decides which implementation all callers
 * receive. Core getters build a missing service on demand: create loads the named class through
 * this class's loader and calls the public constructor whose parameter types are exactly the
 * arguments' runtime classes, and started then loads a ServiceBase's settings and starts it. A
 * failure in either step becomes ServiceNotAvailableException. The data source, NoSQL, AI, vector
 * store and chart getters turn that into null or, through module, into
 * ModuleNotAvailableException, and leave the field empty so the next call tries again. Optional
 * modules are only ever returned as they were set.
 */
package coldfusion.server;

import coldfusion.log.LoggingService;
import coldfusion.osgi.services.AIService;
import coldfusion.osgi.services.ExcelService;
import coldfusion.osgi.services.FTPService;
import coldfusion.osgi.services.PDFService;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ClientScopeService;

/**
 * Hands out the server's services. Each service is kept in a field with a setter (the server's
 * startup, a module or a test sets it). When none was set, the core services are created on first
 * use: the runtime, licence, logging and debugging services here, and the security, data source,
 * client scope, NoSQL, AI and vector store services from their implementation classes, loaded by
 * name. Optional modules (PDF, FTP, image, spreadsheet, charts, .NET, web services) are only
 * there when set: their getters give null, or, with required true, throw
 * ModuleNotAvailableException. A core service that can't be created throws
 * ServiceNotAvailableException.
 */
public final class ServiceFactory
{
    /**
     * Implementation classes are named as strings and loaded by reflection, so this class compiles
     * and runs without them; a missing one surfaces as ServiceNotAvailableException from create.
     */
    static final String SECURITY_SERVICE_CLASS = "coldfusion.security.SecurityServiceImpl";
    static final String DATASOURCE_SERVICE_CLASS = "coldfusion.sql.DataSourceServiceImpl";
    static final String CLIENTSCOPE_SERVICE_CLASS = "coldfusion.runtime.ClientScopeServiceImpl";
    static final String NOSQL_SERVICE_CLASS = "coldfusion.nosql.NoSQLServiceImpl";
    static final String AI_SERVICE_CLASS = "coldfusion.ai.AIServiceImpl";
    static final String VECTORSTORE_SERVICE_CLASS = "coldfusion.ai.vectorstore.VectorStoreRegistry";
    /**
     * Resolved through CFService.getFile and handed to the vector store registry's constructor.
     */
    static final String VECTORSTORE_FILE = "neo-vectorstore.settings";

    /**
     * Each field is null until set or built; a null field makes the next getter build the core
     * service again, or report an optional module as missing.
     */
    private static RuntimeService runtimeService;
    private static LicenseService licenseService;
    private static LoggingService loggingService;
    private static DebuggingService debuggingService;
    private static SecurityService securityService;
    private static DataSourceService dataSourceService;
    private static ClientScopeService clientScopeService;
    private static NoSQLService noSQLService;
    private static AIService aiService;
    private static VectorStoreService vectorStoreService;
    private static MonitoringService monitoringService;
    private static InMemoryMonitoringService inMemoryMonitoringService;
    private static DotNetService dotNetService;
    private static PDFService pdfService;
    private static FTPService ftpService;
    private static ImageService imageService;
    private static ExcelService excelService;
    private static Service graphingService;
    private static XmlRpcService xmlRpcService;

    private ServiceFactory()
    {
    }

    /**
     * A core service of the server could not be created.
     */
    public static class ServiceNotAvailableException extends ApplicationException
    {
        private static final long serialVersionUID = 1L;

        /**
         * The name each getter passes, such as DataSourceService, so a handler can tell which
         * service failed.
         */
        public String serviceName;

        public ServiceNotAvailableException(String serviceName, Throwable cause)
        {
            super(cause);
            this.serviceName = serviceName;
        }
    }

    /**
     * The {moduleName} module is not installed. Install the module to use its tags and functions.
     */
    public static class ModuleNotAvailableException extends ApplicationException
    {
        private static final long serialVersionUID = 1L;

        /**
         * The short name the getters pass, such as pdf, spreadsheet or chart.
         */
        public String moduleName;

        public ModuleNotAvailableException(String moduleName)
        {
            this.moduleName = moduleName;
        }
    }

    /** Creates an implementation class by name with its public constructor taking args. */
    private static <T> T create(Class<T> type, String className, String serviceName, Object... args)
    {
        try {
            // The class is initialised as it loads, so its static initialisers run here inside the
            // try; the loader is this class's own, not the thread's context loader.
            Class<?> c = Class.forName(className, true, ServiceFactory.class.getClassLoader());
            Class<?>[] types = new Class<?>[args.length];
            // Parameter types are the arguments' runtime classes, so the constructor must declare
            // exactly those classes; one declared with a supertype or interface isn't found, and
            // the resulting NoSuchMethodException becomes ServiceNotAvailableException.
            for (int i = 0; i < args.length; i++)
                types[i] = args[i].getClass();
            // type.cast throws ClassCastException when the class doesn't implement the service
            // interface; it is caught with the reflection errors and LinkageErrors (such as a
            // missing dependency) and reported the same way.
            return type.cast(c.getConstructor(types).newInstance(args));
        } catch (ReflectiveOperationException | LinkageError | ClassCastException ex) {
            throw new ServiceNotAvailableException(serviceName, ex);
        }
    }

    /** Loads a created service's settings and starts it. */
    private static <T extends Service> T started(T service, String serviceName)
    {
        try {
            // Only ServiceBase subclasses have settings to load, and load runs before start so the
            // service starts with its stored settings; any other Service is only started.
            if (service instanceof ServiceBase)
                ((ServiceBase) service).load();
            service.start();
            return service;
        } catch (ServiceException ex) {
            // The caller never stores a service whose load or start failed, so the next getter
            // call builds and starts a fresh instance.
            throw new ServiceNotAvailableException(serviceName, ex);
        }
    }

    private static <T> T module(T service, boolean required, String moduleName)
    {
        // With required false a missing module is plain null, which callers must check; with
        // required true they get an exception naming the module.
        if (service == null && required)
            throw new ModuleNotAvailableException(moduleName);
        return service;
    }

    /**
     * Two threads asking at once get one instance; while a service is being built and started,
     * every other getter and setter of this class waits.
     */
    public static synchronized RuntimeService getRuntimeService()
    {
        if (runtimeService == null)
            runtimeService = started(new coldfusion.runtime.RuntimeServiceImpl(), "RuntimeService");
        return runtimeService;
    }

    public static synchronized void setRuntimeService(RuntimeService service)
    {
        // The old instance is replaced without being stopped; null makes the next get build a new
        // default.
        runtimeService = service;
    }

    /** The edition this server runs as; it holds no licence (see LicenseService). */
    public static synchronized LicenseService getLicenseService()
    {
        // Built directly, with no settings load and no start, unlike the reflected services.
        if (licenseService == null)
            licenseService = new LicenseService();
        return licenseService;
    }

    public static synchronized LoggingService getLoggingService()
    {
        // Created directly, neither loaded nor started here.
        if (loggingService == null)
            loggingService = new LoggingService();
        return loggingService;
    }

    public static synchronized DebuggingService getDebuggingService()
    {
        if (debuggingService == null)
            debuggingService = new DebuggingService();
        return debuggingService;
    }

    public static synchronized void setDebuggingService(DebuggingService service)
    {
        debuggingService = service;
    }

    public static synchronized SecurityService getSecurityService()
    {
        if (securityService == null)
            securityService = started(create(SecurityService.class, SECURITY_SERVICE_CLASS, "SecurityService"), "SecurityService");
        return securityService;
    }

    public static synchronized void setSecurityService(SecurityService service)
    {
        securityService = service;
    }

    /** The data source service; null when its implementation isn't part of the server. */
    public static synchronized DataSourceService getDataSourceService()
    {
        // On failure the field stays null and null is returned, so every later call repeats the
        // reflection and the settings load.
        if (dataSourceService == null) {
            try {
                dataSourceService = started(create(DataSourceService.class, DATASOURCE_SERVICE_CLASS, "DataSourceService"),
                        "DataSourceService");
            } catch (ServiceNotAvailableException ex) {
                return null;
            }
        }
        return dataSourceService;
    }

    public static synchronized void setDataSourceService(DataSourceService service)
    {
        dataSourceService = service;
    }

    public static synchronized ClientScopeService getClientScopeService()
    {
        if (clientScopeService == null)
            clientScopeService = create(ClientScopeService.class, CLIENTSCOPE_SERVICE_CLASS, "ClientScopeService");
        return clientScopeService;
    }

    public static synchronized void setClientScopeService(ClientScopeService service)
    {
        clientScopeService = service;
    }

    /** The NoSQL data source service; null when its implementation isn't part of the server. */
    public static synchronized NoSQLService getNoSQLService()
    {
        if (noSQLService == null) {
            try {
                noSQLService = started(create(NoSQLService.class, NOSQL_SERVICE_CLASS, "NoSQLService"), "NoSQLService");
            } catch (ServiceNotAvailableException ex) {
                return null;
            }
        }
        return noSQLService;
    }

    public static synchronized void setNoSQLService(NoSQLService service)
    {
        noSQLService = service;
    }

    /** The AI service; when it can't be had, null, or with required ModuleNotAvailableException. */
    public static synchronized AIService getAIService(boolean required)
    {
        if (aiService == null) {
            try {
                aiService = started(create(AIService.class, AI_SERVICE_CLASS, "AIService"), "AIService");
            } catch (ServiceNotAvailableException ex) {
                // module(null, ...) gives null, or ModuleNotAvailableException named ai when
                // required; the cause of the original failure is not passed on.
                return module(null, required, "ai");
            }
        }
        return aiService;
    }

    public static synchronized void setAIService(AIService service)
    {
        aiService = service;
    }

    /**
     * The vector store registry, kept in lib/neo-vectorstore.settings; when it can't be had,
     * null, or with required ModuleNotAvailableException.
     */
    public static synchronized VectorStoreService getVectorStoreService(boolean required)
    {
        if (vectorStoreService == null) {
            try {
                // The settings file is the single constructor argument, so VectorStoreRegistry
                // needs a public constructor taking exactly its runtime class.
                vectorStoreService = started(create(VectorStoreService.class, VECTORSTORE_SERVICE_CLASS,
                        "VectorStoreService", CFService.getFile(VECTORSTORE_FILE)), "VectorStoreService");
            } catch (ServiceNotAvailableException ex) {
                return module(null, required, "vectorstore");
            }
        }
        return vectorStoreService;
    }

    public static synchronized void setVectorStoreService(VectorStoreService service)
    {
        vectorStoreService = service;
    }

    /** The monitoring service the monitor set, or null. */
    public static synchronized MonitoringService getMonitoringService()
    {
        // Never built here: null until the monitor calls the setter.
        return monitoringService;
    }

    public static synchronized void setMonitoringService(MonitoringService service)
    {
        monitoringService = service;
    }

    /** The in-memory monitoring service the monitor set, or null. */
    public static synchronized InMemoryMonitoringService getInMemoryMonitoringService()
    {
        return inMemoryMonitoringService;
    }

    public static synchronized void setInMemoryMonitoringService(InMemoryMonitoringService service)
    {
        inMemoryMonitoringService = service;
    }

    /**
     * Unsynchronized because it only delegates to the synchronized overload.
     */
    public static DotNetService getDotNetService()
    {
        return getDotNetService(false);
    }

    public static synchronized DotNetService getDotNetService(boolean required)
    {
        // dotnet is the module name carried by ModuleNotAvailableException.
        return module(dotNetService, required, "dotnet");
    }

    public static synchronized void setDotNetService(DotNetService service)
    {
        dotNetService = service;
    }

    public static PDFService getPDFService()
    {
        return getPDFService(false);
    }

    public static synchronized PDFService getPDFService(boolean required)
    {
        return module(pdfService, required, "pdf");
    }

    public static synchronized void setPDFService(PDFService service)
    {
        pdfService = service;
    }

    /**
     * There is no required overload, so a missing FTP module is always plain null.
     */
    public static synchronized FTPService getFTPService()
    {
        return ftpService;
    }

    public static synchronized void setFTPService(FTPService service)
    {
        ftpService = service;
    }

    public static ImageService getImageService()
    {
        return getImageService(false);
    }

    public static synchronized ImageService getImageService(boolean required)
    {
        return module(imageService, required, "image");
    }

    public static synchronized void setImageService(ImageService service)
    {
        imageService = service;
    }

    public static ExcelService getExcelService()
    {
        return getExcelService(false);
    }

    public static synchronized ExcelService getExcelService(boolean required)
    {
        return module(excelService, required, "spreadsheet");
    }

    public static synchronized void setExcelService(ExcelService service)
    {
        excelService = service;
    }

    /**
     * The charting module's service (cfchart); when none was set, the one of the class
     * coldfusion.graph.GraphingServiceImpl, if the server has it.
     */
    public static synchronized Service getNewGraphingService(boolean required)
    {
        if (graphingService == null) {
            try {
                // The charting service is typed only as Service, so callers cast it to whatever
                // they need.
                graphingService = started(create(Service.class, "coldfusion.graph.GraphingServiceImpl", "GraphingService"),
                        "GraphingService");
            } catch (ServiceNotAvailableException ex) {
                // Reported as module chart when required.
                return module(null, required, "chart");
            }
        }
        return graphingService;
    }

    public static synchronized void setNewGraphingService(Service service)
    {
        graphingService = service;
    }

    public static synchronized XmlRpcService getXmlRpcService(boolean required)
    {
        // Never built here; webservices is the module name reported.
        return module(xmlRpcService, required, "webservices");
    }

    public static synchronized void setXmlRpcService(XmlRpcService service)
    {
        xmlRpcService = service;
    }
}

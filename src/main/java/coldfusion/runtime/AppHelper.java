/*
 * Turns the settings map an application declares into the live application, session and client
 * scopes for the current request. The constructor copies the settings into a synchronized or
 * concurrent map, then resolves each known key, or its default, into fields and the appMetaData
 * struct. connectApplication and applyAppSettings bind the application scope.
 * ValidateClientAndSession checks the configuration and resolves the CFID/CFTOKEN pair from form,
 * URL or cookies, and setupClientScope and setupSessionScope build the scopes that pair names.
 * computeURLToken, sessionRotate and the metadata builder read fields those steps fill, so they
 * depend on running after them; static members hold a per-domain hash cache for cookie prefixes
 * and the server-wide query cache.
 */
package coldfusion.runtime;

import coldfusion.eventgateway.EventContext;
import coldfusion.filter.FormScope;
import coldfusion.filter.FusionContext;
import coldfusion.filter.UrlScope;
import coldfusion.log.CFLogs;
import coldfusion.security.SecurityUtils;
import coldfusion.server.DataSourceService;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.cache.CacheTagHelper;
import coldfusion.tagext.io.cache.GenericCache;
import coldfusion.tagext.io.cache.GenericCacheFactory;
import coldfusion.tagext.lang.ApplicationTag;
import coldfusion.tagext.lang.InvalidClientStorageException;
import coldfusion.tagext.validation.UnnamedApplicationException;
import coldfusion.tagext.validation.UnnamedApplicationMappingNotAllowed;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.FastHashtable;
import coldfusion.util.IPAddressUtils;
import coldfusion.util.RB;
import coldfusion.util.URLDecoder;
import coldfusion.util.Utils;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.jsp.PageContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;

/**
 * Each instance holds one PageContext and FusionContext, so its ID, scope and setting fields
 * describe a single request, while the static fields are shared by every instance in the JVM.
 */
public class AppHelper {
    public static final String CFTOKEN = "CFTOKEN";
    public static final String CFID = "CFID";

    /**
     * Looked up once when the class loads; ID generation, the default DSN lookup and client scope
     * storage all go through service.
     */
    private static RuntimeService runtime;
    private static ClientScopeService service;

    /**
     * Placeholder scopes that are returned and installed in the symbol table when application,
     * session or client management is off; one instance of each is shared by all requests.
     */
    private static NoOperScope NoOperAppScope;
    private static NoOperScope NoOperSessionScope;
    private static NoOperScope NoOperClientScope;

    /**
     * Filled first by setApplicationDefaults with resolved values under upper-case keys, then
     * extended by getApplicationMetaData, whose default helpers add a key only while it is still
     * absent, so values set at construction take precedence over later defaults.
     */
    private Struct appMetaData;


    static {
        runtime = ServiceFactory.getRuntimeService();
        service = ServiceFactory.getClientScopeService();

        NoOperAppScope = new NoOperScope("application");

        NoOperSessionScope = new NoOperScope("session");

        NoOperClientScope = new NoOperClientScope("client");
    }

    /**
     * Synchronized copy of the declared settings made by getSynchronizedSetting; read by
     * setApplicationDefaults, applyAppSettings, validateMappings and overrideReqTimeout.
     */
    private Map m_Settings;
    /**
     * Client ID pair for this request, set by getClientIDs or generateNewClientIDs, or from the
     * event in setupClientScope; it keys classic sessions and client storage.
     */
    private String m_cfid;
    private String m_cftoken;
    /**
     * Previous ID pair, kept when the incoming IDs name no live session or when sessionRotate
     * issues new ones; while it is non-null, setupClientScope migrates client storage to the new
     * pair through updateClientStore, which then clears it.
     */
    private String old_cfid;
    private String old_cftoken;

    /**
     * True when a full pair was found before the cookie lookup and did not merely repeat the
     * cookie values; passed to the client and classic session scopes as their IdFromURL flag.
     */
    private boolean m_IsClientIdFromUrl = false;
    private boolean m_IsClientIdFromForm = false;

    private PageContext m_PageContext;

    private int m_ApplicationTimeOut;
    /**
     * Records whether applicationtimeout was declared; applyAppSettings clamps an explicit value
     * to the server maximum and otherwise applies the server default.
     */
    private boolean m_ApplicationTimeOutSet;

    private String m_ApplicationName;

    private boolean m_ClientManagement;
    private String m_ClientStorage;
    private boolean m_SetClientCookies;

    private boolean m_SessionManagement;
    private int m_SessionTimeout;
    /**
     * Records whether sessiontimeout was declared; only an explicit zero ends the session in the
     * setup methods, and only an explicit value is clamped to the server maximum.
     */
    private boolean m_SessionTimeoutSet;
    private boolean m_SetDomainCookies;

    private String m_LoginStorage;

    /**
     * Scope names whose string values protectScopes rewrites; built by setupScriptProtect from the
     * scriptprotect setting, or taken from the context when the setting is absent.
     */
    private List m_ScriptProtect;

    private SessionScope m_SessionScope = null;
    private ApplicationScope m_ApplicationScope = null;
    private ClientScope m_ClientScope = null;

    /**
     * Servlet session id, set only on the J2EE session path; computeURLToken appends it as
     * jsessionid when it is non-null.
     */
    private String m_Jsessionid;

    private boolean m_isSecureJSON;
    private String m_secureJSONPrefix;
    private boolean m_serverSideFormValidation;
    private FusionContext fContext=null;
    private AppEventInvoker appProxy;
    /**
     * @return Returns the appProxy.
     */
    public AppEventInvoker getAppProxy() {
        return appProxy;
    }
    private Scope appScope;
    /**
     * @return Returns the application scope.
     */
    public Scope getAppScope() {
        return m_ApplicationScope;
    }


    public static final String APP_NAME_NAME         =  "name";
    public static final String APP_TIMEOUT_NAME  =  "applicationtimeout";
    public static final String SESSION_MGMT_NAME     =  "sessionmanagement";
    public static final String SESSION_TIMEOUT_NAME  =  "sessiontimeout";
    public static final String DOMAIN_COOKIES_NAME   =  "setdomaincookies";
    public static final String CLIENT_MGMT_NAME      =  "clientmanagement";
    public static final String CLIENT_STORAGE_NAME   =  "clientstorage";
    public static final String CLIENT_COOKIES_NAME   =  "setclientcookies";
    public static final String LOGIN_STORAGE_NAME    =  "loginstorage";
    public static final String SCRIPT_PROTECT_NAME   =  "scriptprotect";
    public static final String SECURE_JSON_NAME       =  "securejson";
    public static final String SECURE_JSON_PREFIX_NAME =  "securejsonprefix";
    public static final String SAME_NAME_FORM_FIELDS_AS_ARRAY =  "sameformfieldsasarray";

    public static final boolean DefaultSessionMgmt     =  false;
    public static final boolean DefaultDomainCookies   =  false;
    public static final boolean DefaultClientMgmt      =  false;
    public static final boolean DefaultClientCookies   =  true;
    public static final String DefaultLoginStorage    =  "cookie";


    /**
     * Server-wide query cache used when there is no application scope; created lazily by
     * getDefaultCache and cleared by resetDefaultQueryCache.
     */
    private static Object defaultQueryCache;

    private static final int DEFAULT_MAX_CACHED_QUERY_COUNT = 100;
    private static final String SESSIONFIXATION = "coldfusion.session.protectfixation";

    private static final String MAPPINGS = "MAPPINGS";

    /**
     * Fixation protection is on unless the system property below turns it off. When on,
     * handleClientIDs discards any ID pair that names no live session; when off, only a pair taken
     * from the URL is checked, in checkIfOldSessionExists.
     */
    public static boolean protectSessionFixation = true;
    
    /*
     * Cache of domain hashes, keyed by domain name. A domain hash is used
     * as a prefix for cookie values.
     */
    private static volatile Map<String, String> domainHashes= new HashMap<String, String>();
    /**
     * Read once from coldfusion.cookie.prefixdomainhash, default true; decides whether domain
     * cookie values carry the Z<hash>- prefix from getDomainHash and whether validateCookieValue
     * demands it.
     */
    private static final boolean addDomainHashToCookie;
    static{
        //Load the configuration from system properties
    	addDomainHashToCookie = Boolean.valueOf(System.getProperty("coldfusion.cookie.prefixdomainhash","true"));
        // Boolean.parseBoolean reads anything except true, in any case, as false, so a value of
        // yes turns protection off; an empty or absent value keeps the default.
        String protectSession = System.getProperty(SESSIONFIXATION);
        if(protectSession != null && protectSession.length() >0){
            protectSessionFixation = Boolean.parseBoolean(protectSession);
        }

    }
    /**
     * Defaults reported in the metadata for javasettings and restSettings when the application
     * declares none; their keys are already upper case, matching what normalizeMapKeysToUpperCase
     * gives a declared struct.
     */
    private static final Map DEFAULT_JAVA_SETTINGS;
    private static final Map DEFAULT_REST_SETTINGS;
    /**
     * Keys are upper-cased here so the default has the same shape as a declared javasettings
     * struct after normalization, e.g. loadPaths becomes LOADPATHS.
     */
    private static Map createDefaultJavaSettings() {
        Map settings = new Struct();
        settings.put("loadPaths".toUpperCase(), new Array());
        settings.put("loadColdFusionClassPath".toUpperCase(), true);
        settings.put("reloadOnChange".toUpperCase(), false);
        settings.put("WATCHINTERVAL", 60);
        settings.put("WATCHEXTENSIONS", "class,jar");
        return settings;
    }

    private static Map createDefaultRestSettings() {
        Map settings = new Struct();
        settings.put("CFCLOCATION", new Array());
        settings.put("RESTENABLED", false);
        settings.put("SKIPCFCWITHERROR", false);
        settings.put("GENERATERESTDOC", true);
        return settings;
    }
    static {
        DEFAULT_JAVA_SETTINGS = createDefaultJavaSettings();
        DEFAULT_REST_SETTINGS = createDefaultRestSettings();
    }

    /**
     * Defaults for the smtpServerSettings and s3 metadata, built once with upper-case keys and
     * empty credential strings.
     */
    private static final Map DEFAULT_SMTP_SETTINGS;
    private static final Map DEFAULT_S3_SETTINGS;

    private static Map createDefaultSmtpSettings() {
        Map settings = new Struct();
        settings.put("SERVER", "");
        settings.put("PORT", 25);
        settings.put("USERNAME", "");
        settings.put("PASSWORD", "");
        settings.put("USETLS", false);
        settings.put("USESSL", false);
        return settings;
    }

    private static Map createDefaultS3Settings() {
        Map settings = new Struct();
        settings.put("ACCESSKEYID", "");
        settings.put("AWSSECRETKEY", "");
        settings.put("DEFAULTLOCATION", "us-west-2");
        return settings;
    }

    static {
        DEFAULT_SMTP_SETTINGS = createDefaultSmtpSettings();
        DEFAULT_S3_SETTINGS = createDefaultS3Settings();
    }

    /**
     * setApplicationDefaults reads m_Settings, appMetaData and fContext, so those three
     * assignments must come before the call.
     */
    public AppHelper(PageContext pageContext, Map settings, FusionContext fContext) {
        super();
        m_PageContext = pageContext;
        if (settings != null) {
            m_Settings = getSynchronizedSetting(settings);
        }
        this.fContext = fContext;

        appMetaData = new Struct();
        setApplicationDefaults(); //set application defaults
    }

    /**
     * Chooses the copy by the incoming type: a LocalScope is wrapped in a SynchronizedLocalScope,
     * a FastHashtable is copied entry by entry into a new FastHashtable, and any other map is
     * copied into a case-insensitive concurrent hash map sized to the input. In the two copying
     * branches, later puts on the caller's map do not appear in m_Settings, though the values
     * themselves are shared, not cloned.
     */
    private Map getSynchronizedSetting(Map settings) {
        if (settings instanceof LocalScope) {
            return new SynchronizedLocalScope((LocalScope)settings, true);
        }
    
        if (settings instanceof FastHashtable)
        {
            Map table = new FastHashtable(true, settings.size());        
            settings.forEach(table::put);            
            return table;
        }
        
        Map map = new CaseInsensitiveMap.CFConcurrentHashMap(settings.size());               
        settings.forEach(map::put);        
        return map;        
    }

    /**
     * Same as the three-argument constructor plus the invoker returned by getAppProxy; appProxy is
     * still null while setApplicationDefaults runs.
     */
    public AppHelper(PageContext pageContext, AppEventInvoker appProxy, Map settings, FusionContext fContext) {
        this(pageContext, settings, fContext);
        this.appProxy = appProxy;

    }

    protected String getDomain() {
        String domainname = null;
        if (m_SetDomainCookies == true) {
            String serverName = m_PageContext.getRequest().getServerName();

            // IP addresses get no cookie domain; the dotted-name rules below are not applied to
            // them.
            if (IPAddressUtils.validateIPAdress(serverName))
                return null;

            int startPos = serverName.indexOf('.');
            int lastPos = serverName.lastIndexOf('.');

            if (startPos == -1 || lastPos == (serverName.length() - 1)) {
                domainname = null;
            } else if (startPos == 0) {
                domainname = null;
            } else {
                if (startPos == lastPos) {
                    domainname = serverName;
                } else {
                    // substring keeps the leading dot, so the result is the parent domain in
                    // dotted form.
                    domainname = serverName.substring(startPos, serverName.length());
                }

            }
        }
        return domainname;
    }

    /**
     * Resolves the pair in three steps: read IDs from the request, with fixation protection
     * discard a pair that names no live session, then mint a new pair and its cookies if either
     * half is missing.
     */
    private void handleClientIDs() {
        HttpServletRequest request = (HttpServletRequest)m_PageContext.getRequest();
        getClientIDs(request);
        if (protectSessionFixation) {
            checkIfSessionExists();
        }
        // Either half missing counts as no IDs, so later scope setup always gets a complete pair
        // from generateNewClientIDs.
        if (m_cfid == null || m_cftoken == null) {
            generateNewClientIDs(request);
        }
    }
    /**
     * For ordinary applications the lookup order is form fields, URL parameters when the form
     * supplied neither ID, cookie attributes on the page context, then the raw request cookies.
     * Whatever is found is trimmed and dropped as a pair when either half fails validateIDs.
     */
    private void getClientIDs(HttpServletRequest request){
        FormScope fs;
        UrlScope us;
        String value;

        // The cfadmin application reads only cookie attributes whose names carry the security
        // service's suffix and skips the form and URL lookups.
        if ((m_ApplicationName != null) && m_ApplicationName.equalsIgnoreCase("cfadmin")) {

            String cookieSuffix = ((coldfusion.security.SecurityManager)ServiceFactory.getSecurityService()).getCFAdminCookieSuffix();

            Object oCfid = m_PageContext.findAttribute("COOKIE." + CFID + cookieSuffix);
            Object oCftoken = m_PageContext.findAttribute("COOKIE." + CFTOKEN + cookieSuffix);
            if ((oCfid != null) && (oCftoken != null)) {
                m_cfid = oCfid.toString();
                m_cftoken = oCftoken.toString();
            }
        }
        else {
            fs = fContext.getFormScope();
            us = (UrlScope)fContext.hiddenScope.get("URL");
            if (fs != null) {
                m_cfid = (String)fs.get(CFID);
                m_cftoken = (String)fs.get(CFTOKEN);
                // If either upper-case field is missing, both are re-read under lower-case names,
                // so a pair is never mixed from the two spellings.
                if((m_cfid==null) || (m_cftoken==null)){
                    m_cfid = (String)fs.get(CFID.toLowerCase());
                    m_cftoken = (String)fs.get(CFTOKEN.toLowerCase());
                }
                
            }
            // Recorded before the URL lookup; checkIfSessionExists accepts a form-supplied pair
            // whenever getSession finds its scope.
            m_IsClientIdFromForm = (m_cfid != null) && (m_cftoken != null);

            // A form that supplied just one half still blocks the URL lookup, because both must be
            // null for it to run.
            if ((m_cfid == null) && (m_cftoken == null) && (us != null)) {
                m_cfid = (String)us.get(CFID);
                m_cftoken = (String)us.get(CFTOKEN);
                if((m_cfid==null) || (m_cftoken==null)){
                    m_cfid = (String)us.get(CFID.toLowerCase());
                    m_cftoken = (String)us.get(CFTOKEN.toLowerCase());
                }
                // With fixation protection off, URL IDs that name no live session are moved to
                // old_cfid/old_cftoken and cleared, so the cookie lookup below or
                // generateNewClientIDs supplies the pair.
                if (protectSessionFixation == false) // only when session fixation protection is disabled
                checkIfOldSessionExists();
            }

            // Set from whatever pair is now present, so IDs that came from the form also count as
            // URL IDs here.
            m_IsClientIdFromUrl = (m_cfid != null) && (m_cftoken != null);
            Object oCfid = m_PageContext.findAttribute("COOKIE." + CFID);
            Object oCftoken = m_PageContext.findAttribute("COOKIE." + CFTOKEN);

            if (m_IsClientIdFromUrl == false) // get IDs from cookie
            {
                if ((oCfid != null) && (oCftoken != null)) {
                    m_cfid = oCfid.toString();
                    m_cftoken = oCftoken.toString();
                }
                // Raw cookies are scanned when the page attributes did not give a full pair; each
                // value is URL-decoded first so an encoded prefix or token matches the checks that
                // follow.
                if ((m_cfid == null) || (m_cftoken == null)) {
                    Cookie[] cookies = request.getCookies();
                    if (cookies != null) {
                        boolean cfidFound=false;
                        boolean cfTokenFound = false;
                        
                        /*
                         * The request may carry several CFID and CFTOKEN cookies
                         * (e.g. one set with a domain and one without). Take the
                         * first of each that passes validateCookieValue and the
                         * ID format checks.
                         */
                        
                        for (int i = 0;((i < cookies.length) && ( (cfidFound==false) || (cfTokenFound==false)));i++) {
                            if (cookies[i].getName().equalsIgnoreCase(CFID) && (cfidFound==false)) {
                                value = URLDecoder.decode(cookies[i].getValue());
                                // validateCookieValue returns null for a value whose prefix does
                                // not fit the current domain setting; isValidCFID rejects null, so
                                // such a cookie is skipped and the loop keeps looking.
                                value = validateCookieValue(value,true);
                                if(isValidCFID(value))
                                m_cfid = value;//Set it if it is Valid
                                if (m_cfid != null) {
                                    cfidFound=true;
                                }
                            }
                            if (cookies[i].getName().equalsIgnoreCase(CFTOKEN) && (cfTokenFound==false)) {
                                value = URLDecoder.decode(cookies[i].getValue());
                                value = validateCookieValue(value,true);
                                if(isValidCFTOKEN(value))
                                m_cftoken = value;//Set it if it is Valid
                                if (m_cftoken != null) {
                                    cfTokenFound=true;
                                }
                            }
                        }
                    }
                }
            } else //IDs got from Url
            {
                // A URL pair equal to the cookie pair is treated as cookie-borne, so the IdFromURL
                // flag stays false when the browser already sends those cookies.
                if ((m_cfid != null) && m_cfid.equals(oCfid) && (m_cftoken != null) && (m_cftoken.equals(oCftoken))){
                    m_IsClientIdFromUrl = false;
                }
            }
        }
        // Trimming happens before validation, so surrounding spaces in a form or URL value do not
        // make the pair invalid.
        if (m_cfid != null)
            m_cfid = m_cfid.trim();
        if (m_cftoken != null)
            m_cftoken = m_cftoken.trim();
        /*
         * Discard IDs that are not well formed
         */
        if ((m_cfid != null) && (m_cftoken != null)) {
            // Both halves are cleared together, which makes handleClientIDs mint a new pair;
            // example: a CFID of 12a fails isValidCFID, and a well-formed token is discarded with
            // it.
            if (!(validateIDs(m_cfid, m_cftoken)))
            {
                m_cfid = null;
                m_cftoken = null;
            }
        }
    }

    /*
     * Handles cookies set with a domain hash prefix
     */
    protected String validateCookieValue(String cookieValue, boolean stripDomainHash){
        String domain;
        // The prefix rules apply only when domain cookies are on and getDomain returns a domain;
        // for an IP host or a name without a usable dot the else branch runs, as it does when
        // domain cookies are off.
        if (m_SetDomainCookies == true && ((domain = getDomain()) != null)) {
            // Example with the prefix Z<hash>- for this domain: the cookie Z<hash>-1234 is
            // returned as 1234 when stripping and unchanged otherwise; a value with another
            // domain's prefix falls through to the checks below.
            if (addDomainHashToCookie && cookieValue.startsWith("Z") && (domain != null) ) {
                String domainHashStart = getDomainHash(domain);
                int cookieRealValueStart = domainHashStart.length();
                // The length check rejects a cookie that holds the prefix alone with nothing after
                // it.
                if (cookieValue.startsWith(domainHashStart) && cookieValue.length() > cookieRealValueStart) {
                    if (stripDomainHash == true) {
                        return cookieValue.substring(cookieRealValueStart);
                    } else{
                        return cookieValue;
                    }
                }
            }
            // Reached when the value lacks this domain's prefix: with prefixing on it is rejected,
            // with prefixing off it passes through.
            if(!addDomainHashToCookie){
                return cookieValue;
            } else{
                return null;
            }
        } else{ // Domain cookies not in use: reject values carrying a domain hash
            // A leading Z is read as a domain hash prefix, so any such value is rejected here,
            // whether it is a CFID or a CFTOKEN.
            if(cookieValue.startsWith("Z")){
                return null;
            } else{
                return cookieValue;
            }
        }
    }
    /**
     * The prefix is the letter Z, the base-36 hash of the domain and a dash; validateCookieValue
     * and prepareDomainCookie both match against exactly this string.
     */
    private String getDomainHash(String domain){
        StringBuilder domainHashBuilder = new StringBuilder();
        domainHashBuilder.append("Z");
        domainHashBuilder.append(getAndCreateDomainHash(domain));
        domainHashBuilder.append("-");
        return domainHashBuilder.toString();
    }

    /**
     * Double-checked lookup: the unlocked get serves domains already hashed, and the second get
     * inside the lock stops two threads from hashing and storing the same domain. The SHA-256 hash
     * is converted with Utils.toBase36 before it is cached. If hashing throws IOException, nothing
     * is stored and null is returned.
     */
    private static  String getAndCreateDomainHash(String domainName){
        String domainHash=null;
        try{
            domainHash = domainHashes.get(domainName);
            if(domainHash == null){
                synchronized(domainHashes){
                    domainHash = domainHashes.get(domainName);
                    if(domainHash == null){
                        domainHash = SecurityUtils.hash(domainName,"SHA-256",null,null);
                        domainHash = Utils.toBase36(domainHash);
                        domainHashes.put(domainName, domainHash);
                    }
                }
            }
        } catch(IOException io_ex) {
        }
        return domainHash;
    }
    
    /**
     * Adds this domain's prefix to an outgoing cookie value. A blank value, prefixing turned off,
     * or a null domain, which getDomain gives when domain cookies are off, leaves the value
     * unchanged. With checkBeforeDomainHashInsert set, Z<hash>-1234 is returned as is rather than
     * prefixed twice; otherwise 1234 becomes Z<hash>-1234.
     */
    protected String prepareDomainCookie(String value, boolean checkBeforeDomainHashInsert){
        if(addDomainHashToCookie && StringUtils.isNotBlank(value)){
            String domain = getDomain();
            if(domain != null){
                String domainHash = getDomainHash(domain);
                if(checkBeforeDomainHashInsert && value.startsWith(domainHash)){
                    return value;
                }else{
                    return domainHash.concat(value);
                }
            }
        }
        
        return value;
    }

    /**
     * Both halves must pass; callers clear the pair together when this fails.
     */
    private static boolean validateIDs(String CFID, String CFTOKEN)
    {
        return isValidCFID(CFID) && isValidCFTOKEN(CFTOKEN);
    }

    /**
     * CFID must be one or more characters that Character.isDigit accepts: 1234 passes, while null,
     * empty, -12 and 12a fail. isDigit also accepts non-ASCII digits.
     */
    static boolean isValidCFID(String CFID)
    {
        if(CFID == null || CFID.length() == 0)
            return false;

        for(int i = 0; i < CFID.length(); i++)
        {
            char c = CFID.charAt(i);
            if(!Character.isDigit(c))
                return false;
        }

        return true;
    }


    /**
     * CFTOKEN needs at least 8 characters, each a dash, a percent sign or a Java identifier part
     * such as a letter, digit, underscore or dollar. Example: ab12-cd34 passes, abc12 is too
     * short, and ab12 cd34 fails on the space.
     */
    static boolean isValidCFTOKEN(String CFTOKEN)
    {
        if(CFTOKEN == null || CFTOKEN.length() < 8)
            return false;

        for(int i = 0; i < CFTOKEN.length(); i++)
        {
            char c = CFTOKEN.charAt(i);
            if(c != '-' && c != '%'&& !Character.isJavaIdentifierPart(c))
                return false;
        }

        return true;
    }

    
    /**
     * Called from getClientIDs only when fixation protection is off, and only for URL-supplied
     * IDs. It acts only for classic sessions with session management on; a pair that getSession
     * cannot find is moved to old_cfid/old_cftoken and cleared, so a fresh pair is found or minted
     * while setupClientScope can still migrate client data from the old key.
     */
    private void checkIfOldSessionExists() {
        if ((m_cfid != null) && (m_cftoken != null) && (m_SessionManagement) && (!runtime.useJ2eeSession())) {
            SessionScope session = SessionTracker.getSession(m_ApplicationName, m_cfid, m_cftoken);
            if (session == null)
            {
                old_cfid = m_cfid;
                old_cftoken = m_cftoken;
                m_cfid = null;
                m_cftoken = null;
            }
        }
    }

    /**
     * Runs on whatever pair getClientIDs produced, for classic sessions with session management
     * on. The pair is kept when SessionTracker.sessionExists confirms it or, for form-supplied
     * IDs, when getSession returns a scope; otherwise it moves to old_cfid/old_cftoken and is
     * cleared, so handleClientIDs mints a new pair and setupClientScope can migrate client storage
     * from the old key.
     */
    private void checkIfSessionExists() {
        if (m_cfid != null && m_cftoken != null && m_SessionManagement && !runtime.useJ2eeSession()) {
            boolean tokensInvalid = true;
            if(m_IsClientIdFromForm == true) {
                SessionScope session = SessionTracker.getSession(m_ApplicationName, m_cfid, m_cftoken);
                if (session != null)
                    tokensInvalid = false;
            }
            
            if (SessionTracker.sessionExists(m_ApplicationName, m_cfid, m_cftoken))
                tokensInvalid = false;
            
            if (tokensInvalid)
            {
                old_cfid = m_cfid;
                old_cftoken = m_cftoken;
                m_cfid = null;
                m_cftoken = null;
            }
        }
    }

    /**
     * Mints a new pair: the numeric client id from the service becomes CFID as a decimal string,
     * and the service supplies CFTOKEN. Cookies are created only when setclientcookies is on, and
     * they are queued as page attributes rather than written to the response here.
     */
    private void generateNewClientIDs(HttpServletRequest request) {
        int clientid = service.GetClientId ((NeoPageContext) m_PageContext);
        m_cfid = Integer.toString(clientid);
        m_cftoken = service.GetCFTOKEN ();

        if (m_SetClientCookies) {
            String path = request.getContextPath();
            // The cookie path is the context path with a trailing slash: an empty context path
            // becomes /, /shop becomes /shop/, and /shop/ stays as it is.
            if (path != null && (path.equals("") || (path.endsWith("/") ==false))) {
                path = path + "/";
            }
            String domain = getDomain();

            String cfid = CFID;
            String cftoken = CFTOKEN;

            // The admin application gets suffixed cookie names, the same names getClientIDs reads
            // for it.
            if ((m_ApplicationName != null) && m_ApplicationName.equalsIgnoreCase("cfadmin")) {
                String cookieSuffix = ((coldfusion.security.SecurityManager)ServiceFactory.getSecurityService()).getCFAdminCookieSuffix();
                cfid = cfid + cookieSuffix;
                cftoken = cftoken + cookieSuffix;
            }

            CFCookie cfidCookie = new CFCookie(cfid, m_cfid, domain);
            CFCookie cftokenCookie = new CFCookie(cftoken, m_cftoken, domain);

            // SameSite comes from the application's session cookie setting and falls back to the
            // server-wide value when that is null or blank.
            String samesite = FusionContext.getApplicationSettings().getSessionCookieSamesite();
            if (samesite == null || samesite.trim().length() == 0)
            {
                samesite = (ServiceFactory.getRuntimeService()).getSessionCookieSamesite();
            }
            cfidCookie.setSamesite(samesite);
            cftokenCookie.setSamesite(samesite);

            if (path != null) {
                cfidCookie.setPath(path);
                cftokenCookie.setPath(path);
            }
            // Stored under the same COOKIE.<name> keys that getClientIDs looks up with
            // findAttribute.
            m_PageContext.setAttribute("COOKIE." + cfid, cfidCookie);
            m_PageContext.setAttribute("COOKIE." + cftoken, cftokenCookie);
        }

    }

    /**
     * Binds the application scope for this request. When the server disables application
     * variables, the shared no-op scope is installed. Otherwise a named application, or an unnamed
     * one where the server allows it, is looked up or created; an unnamed application on a server
     * that disallows them raises UnnamedApplicationException. The chosen scope is set in the
     * symbol table and returned.
     */
    public Scope connectApplication() {
        // Set before any return, so getApplicationSetting and setMaxQueryCount can find this
        // application by name even when the no-op scope is used.
        fContext.setApplicationName(m_ApplicationName);

        if (runtime.isApplicationEnabled() == false) {
            FusionContext.SymTab_setApplicationScope(NoOperAppScope);
            return NoOperAppScope;
        } else {
            if ((m_ApplicationName != null && m_ApplicationName.trim().equals("") == false) || runtime.isDisableUnnamedApplication() == false) {
                m_ApplicationScope = ApplicationScopeTracker.getApplicationScope(m_ApplicationName);
                
                ServletContext context = FusionContext.getCurrent().getServletContext();
                if (m_ApplicationScope == null) {
                    // Check again under the lock so that concurrent first requests
                    // create only one application scope.
                    synchronized (ApplicationScopeTracker.class) {
                        m_ApplicationScope = ApplicationScopeTracker.getApplicationScope(m_ApplicationName);
                        if( m_ApplicationScope == null ){
                            m_ApplicationScope = ApplicationScopeTracker.createApplication(m_ApplicationName);
                        }
                    }
                } else {

                    // Expose the application scope's attributes in the servlet context
                    // under the application name, if nothing is bound there yet.
                    if( context.getAttribute(m_ApplicationName) == null && ((m_ApplicationName != null && m_ApplicationName.length() == 0) || ServiceFactory.getRuntimeService().isAllowAppVarInServContext()) ){
                        // Only the branch for an already existing scope publishes its attribute
                        // map in the servlet context, and only when nothing is bound under that
                        // name and either the name is empty or the server allows application
                        // variables there; the request that creates the scope does not publish it.
                        context.setAttribute( m_ApplicationName, m_ApplicationScope.getAttributeMap() );
                    }
                }
                FusionContext.SymTab_setApplicationScope(m_ApplicationScope);
                return m_ApplicationScope;
            } else {
                throw new UnnamedApplicationException();
            }
        }
    }

    /**
     * Applies settings to the scope chosen by connectApplication. loginstorage must be session or
     * cookie in any case, and session storage needs sessionmanagement on; either violation throws
     * before the scope is touched. An explicit applicationtimeout above the server maximum is
     * clamped, e.g. 90 against a maximum of 60 gives 60; without one, the server default applies.
     */
    public void applyAppSettings(ApplicationScope scope) {

        if (!(m_LoginStorage.equalsIgnoreCase("session") || m_LoginStorage.equalsIgnoreCase("cookie")))
            throw (new ApplicationTag.InvalidLoginStorage(m_LoginStorage));

        if (!m_SessionManagement && m_LoginStorage.equalsIgnoreCase("session"))
            throw (new ApplicationTag.SessionNotEnabled());

        scope.setApplicationSettings(m_Settings);
        
        overrideReqTimeout(); //set request timeout for current thread
        
        // customtagpaths is applied only when it is a String; other types are ignored here.
        Object appCustomTagPaths = m_Settings.get("customtagpaths");
        if ((appCustomTagPaths != null) && (appCustomTagPaths instanceof String)) {
            scope.setApplicationCustomTagPaths((String)appCustomTagPaths);
        }

        scope.setLastAccess();
        if (m_ApplicationTimeOutSet)
        {
            if (m_ApplicationTimeOut > runtime.getApplicationMaxTimeout())
                scope.SetMaxInactiveInterval(runtime.getApplicationMaxTimeout());
            else
                scope.SetMaxInactiveInterval(m_ApplicationTimeOut);
        }
        else
        {
            scope.SetMaxInactiveInterval(runtime.getApplicationTimeout());
        }
        // True exactly when loginstorage is session, in any case.
        scope.setStoreloginCredentialInSession(m_LoginStorage.equalsIgnoreCase("session"));
    }
    
    /**
     * An application is unnamed when its name is null or blank; for such an application a mappings
     * Struct with a /CFIDE key is refused. Named applications and non-Struct mappings are not
     * checked.
     */
    public void validateMappings(){
       // Deny a /CFIDE mapping for unnamed applications.
       if( m_ApplicationName == null || m_ApplicationName.trim().length() == 0 ){
           Object mappings = m_Settings.get(MAPPINGS);
           if( mappings instanceof  Struct ){
               Struct obj = (Struct)mappings;
               Object cfidPath = obj.get("/CFIDE");
               if( cfidPath != null ){
                   throw new UnnamedApplicationMappingNotAllowed();
               }
           }
       }
    }
    
    /**
     * With no timeout key the request keeps the server's request timeout.
     */
    public void overrideReqTimeout() {
    
        if (m_Settings.get("timeout") != null) {
            long override = Cast._long(m_Settings.get("timeout"));
            RequestMonitor.overrideRequestTimeout(override);
        }
        
    }
    /**
     * Client management checks, run from ValidateClientAndSession before any ID handling. A null
     * clientstorage falls back to the default DSN; if that is also null, InvalidClientSettings is
     * thrown, an empty name throws ClientStorageException, and cookie storage with
     * setclientcookies off throws InvalidClientSettings.
     */
    private void applyClientSettings() {
        if (m_ClientManagement) {
            if (m_ClientStorage == null) {
                m_ClientStorage = service.GetDefaultDSN ();
            }
            if (m_ClientStorage == null) {
                throw (new InvalidClientSettings());
            } else if (m_ClientStorage.length() == 0) {
                throw new ClientStorageException();
            } else {
                if(m_ClientStorage.equalsIgnoreCase("cookie") && !m_SetClientCookies) {
                    throw (new InvalidClientSettings());
                }
            }
            
        }
    }

    /**
     * Throws when the application asks for sessions but the server has session variables disabled.
     */
    private void applySessionSettings() {
        if (m_SessionManagement && !runtime.isSessionEnabled())
            throw (new ApplicationTag.SessionScopeDisabledException());

    }
    /**
     * This method sets the default values to the Application scope variables
     */
    private void setApplicationDefaults(){
        // Each setting is read the same way: a missing key takes the default, a present one is
        // cast, and the result goes into a field and into appMetaData under the upper-cased key.
        // For example, with no applicationtimeout the server default is stored and
        // m_ApplicationTimeOutSet stays false.
        Object obj = m_Settings.get(APP_TIMEOUT_NAME);
       
        m_ApplicationTimeOut = obj == null ? getDefaultApplicationTimeout() : Cast._int(obj);
        m_ApplicationTimeOutSet = (obj != null);
        appMetaData.put(APP_TIMEOUT_NAME.toUpperCase(), m_ApplicationTimeOut);
        obj = m_Settings.get(APP_NAME_NAME);
        // A missing name becomes the empty string, which connectApplication and validateMappings
        // treat as an unnamed application.
        m_ApplicationName = Cast._String(obj == null ? "" : obj);
        appMetaData.put(APP_NAME_NAME.toUpperCase(), m_ApplicationName);
        obj = m_Settings.get(SESSION_MGMT_NAME);
        m_SessionManagement = obj == null ? DefaultSessionMgmt : (Cast._boolean(obj));
        appMetaData.put(SESSION_MGMT_NAME.toUpperCase(), m_SessionManagement);
        obj = m_Settings.get(SESSION_TIMEOUT_NAME);
        m_SessionTimeout = obj == null ? getDefaultSessionTimeout() : Cast._int(obj);
        m_SessionTimeoutSet = obj != null;
        appMetaData.put(SESSION_TIMEOUT_NAME.toUpperCase(), m_SessionTimeout);
        obj = m_Settings.get(DOMAIN_COOKIES_NAME);
        m_SetDomainCookies = obj == null ? DefaultDomainCookies : (Cast._boolean(obj));
        appMetaData.put(DOMAIN_COOKIES_NAME.toUpperCase(), m_SetDomainCookies);
        obj = m_Settings.get(CLIENT_MGMT_NAME);
        m_ClientManagement = obj == null ? DefaultClientMgmt: Cast._boolean(obj);
        appMetaData.put(CLIENT_MGMT_NAME.toUpperCase(), m_ClientManagement);
        obj = m_Settings.get(CLIENT_STORAGE_NAME);
        m_ClientStorage = obj == null ? getDefaultClientStorage() : Cast._String(obj);
        appMetaData.put(CLIENT_STORAGE_NAME.toUpperCase(), m_ClientStorage);
        obj = m_Settings.get(CLIENT_COOKIES_NAME);
        m_SetClientCookies = obj == null ? DefaultClientCookies : (Cast._boolean(obj));
        appMetaData.put(CLIENT_COOKIES_NAME.toUpperCase(), m_SetClientCookies);
        obj = m_Settings.get(LOGIN_STORAGE_NAME);
        m_LoginStorage = obj == null ? DefaultLoginStorage: Cast._String(obj);
        appMetaData.put(LOGIN_STORAGE_NAME.toUpperCase(), m_LoginStorage);
        obj = m_Settings.get(SCRIPT_PROTECT_NAME);
        // An explicit scriptprotect value goes through setupScriptProtect; otherwise the context's
        // current list is kept.
        if (obj != null)
            setupScriptProtect(obj);
        else
            m_ScriptProtect = fContext.getScriptProtect();
        appMetaData.put(SCRIPT_PROTECT_NAME.toUpperCase(), m_ScriptProtect);
        obj = m_Settings.get(SECURE_JSON_NAME);
        // If the cast throws, the error is replaced by InvalidSecureJSONSetting carrying the raw
        // value; serverSideFormValidation below follows the same pattern.
        try{            
            m_isSecureJSON = obj == null ? fContext.isSecureJSON() : (Cast._boolean(obj));
        }
        catch (Exception ex)
        {
            throw (new InvalidSecureJSONSetting(obj));
        }
        // The resolved value is written back into the FusionContext, and the form validation and
        // JSON prefix settings below are handled the same way.
        fContext.setSecureJSON(m_isSecureJSON);
        appMetaData.put(SECURE_JSON_NAME.toUpperCase(), m_isSecureJSON);
        
        obj = m_Settings.get("serverSideFormValidation");
        try{            
            m_serverSideFormValidation = obj == null ? fContext.isServerSideFormValidation() : (Cast._boolean(obj));
        }
        catch (Exception ex)
        {
            throw (new InvalidServerSideFormValidationSetting(obj));
        }
        fContext.setServerSideFormValidation(m_serverSideFormValidation);
        appMetaData.put("SERVERSIDEFORMVALIDATION", m_serverSideFormValidation);
        
        obj = m_Settings.get(SECURE_JSON_PREFIX_NAME);
        m_secureJSONPrefix = obj == null ? fContext.getSecureJSONPrefix() : Cast._String(obj);
        fContext.setSecureJSONPrefix(m_secureJSONPrefix);
        appMetaData.put(SECURE_JSON_PREFIX_NAME.toUpperCase(), m_secureJSONPrefix);
        
        obj = m_Settings.get("compileextforinclude");
        // compileextforinclude falls back to the server's setting when it is not declared.
        appMetaData.put("COMPILEEXTFORINCLUDE", (String)(obj != null?obj:runtime.getCompileExtForInclude()));
            
        obj = m_Settings.get("STRICTNUMBERVALIDATION");
        // STRICTNUMBERVALIDATION defaults to true when absent; unlike the keys above it is looked
        // up under its upper-case name.
        appMetaData.put("STRICTNUMBERVALIDATION", Boolean.valueOf(obj == null?true:Cast._boolean(obj)));
            
        obj = m_Settings.get("PASSARRAYBYREFERENCE");
        // PASSARRAYBYREFERENCE defaults to false; obj is reused to hold the resolved Boolean,
        // which also goes to the context.
        obj = obj == null ? false: Cast._boolean(obj);
        fContext.setPassArrayByReference((Boolean) obj);
        appMetaData.put("PASSARRAYBYREFERENCE", obj);
	    }

    /**
     * Returns the client scope service's default DSN, or null when the service is not available.
     */
    static String getDefaultClientStorage() {
        try {
            return service.GetDefaultDSN ();
        } catch (ServiceFactory.ServiceNotAvailableException e) {
            return null;
        }
    }

    /**
     * Server defaults narrowed to int from the runtime service's values.
     */
    static int getDefaultApplicationTimeout() {
        return (int)runtime.getApplicationTimeout();
    }

    static int getDefaultSessionTimeout() {
        return (int)runtime.getSessionTimeout();
    }

    /**
     * Handles only String values: all expands to FORM, URL, COOKIE and CGI, none gives an empty
     * list, and any other text is split on commas, trimmed and filtered to those four names in any
     * case. Example: form, url, query keeps form and url as written, while query,foo keeps nothing
     * and yields the empty list. A non-String value leaves m_ScriptProtect as it was. Either way
     * the result is pushed to the context.
     */
    private void setupScriptProtect(Object obj) {
        if (obj instanceof String) {
            String s = (String) obj;
            if (s.equalsIgnoreCase("all")) {
                m_ScriptProtect = new ArrayList(4);
                m_ScriptProtect.add("FORM");
                m_ScriptProtect.add("URL");
                m_ScriptProtect.add("COOKIE");
                m_ScriptProtect.add("CGI");
            } else if (s.equalsIgnoreCase("none")) {
                m_ScriptProtect = Collections.EMPTY_LIST;
            } else {

                // Keep only the recognised scope names from the comma separated list.
                StringTokenizer st = new StringTokenizer(s, ",");
                Array newScriptProtect = new Array();
                while (st.hasMoreTokens()) {
                    String item = st.nextToken().trim();
                    if ( item.equalsIgnoreCase("FORM") ||
                            item.equalsIgnoreCase("URL") ||
                            item.equalsIgnoreCase("COOKIE") ||
                            item.equalsIgnoreCase("CGI")) {
                                newScriptProtect.add(item);
                    }
                }
                if (newScriptProtect.size() == 0) {
                    m_ScriptProtect = Collections.EMPTY_LIST;
                } else {
                    m_ScriptProtect = newScriptProtect;
                }
            }
        }
        fContext.setScriptProtect(m_ScriptProtect);
    }

    /**
     * Server-wide scriptprotect string taken straight from the runtime service.
     */
    static String getScriptProtectList() {
        return ServiceFactory.getRuntimeService().getScriptProtect();
    }

    /**
     * Thrown by protectScopes when a listed scope refuses updates; scope holds the scope name as
     * it appears in the list.
     */
    public static final class ScriptProtectReplaceException extends ExpressionException {
        public String scope;
        public ScriptProtectReplaceException(String scope) {
            this.scope = scope;
        }
    }
    /**
     * Builds or fetches the client scope. For event gateway requests the key comes from the event:
     * originatorID as CFID and gateway type plus id as CFTOKEN, e.g. type SMS and id gw1 give
     * SMS_gw1. With client management off, the shared no-op client scope is installed and
     * returned. For other requests m_cfid/m_cftoken must already be resolved by
     * ValidateClientAndSession.
     */
    public Scope setupClientScope() {
        Object o = NoOperClientScope;

        EventContext ectxt= fContext.getEventContext();
        if(ectxt != null) {
            // originator ID plus gateway type and ID form a unique client key
            m_cfid = ectxt.originatorID;
            m_cftoken = ectxt.gwType + "_" + ectxt.gwID;
        }
            
        if (m_ClientManagement) {
            // A named storage must be a DSN the service accepts, or InvalidClientStorageException
            // is thrown.
            if (m_ClientStorage != null) {
                if(!service.IsValidDSN(m_ClientStorage))
                    throw (new InvalidClientStorageException(m_ClientStorage));
            }

            Properties persistSettings = new Properties();
            if (m_ClientStorage != null) {
                persistSettings.setProperty(CLIENT_STORAGE_NAME, m_ClientStorage);
            }

            // A scope keyed by the current pair is fetched unless old IDs are waiting to be
            // migrated on a non-event request; in that case updateClientStore moves the stored
            // data to the new pair.
            if (ectxt != null || old_cfid == null || old_cftoken == null) {
                m_ClientScope = service.GetClientScope ((NeoPageContext) m_PageContext,
                        new ClientScopeKey(m_cfid, m_ApplicationName, m_cftoken), persistSettings, null, null);
            } else {
                updateClientStore(persistSettings);
            }
                        
            m_ClientScope.setIsClientIdFromUrl(m_IsClientIdFromUrl );
            // With domain cookies on, the scope is given the domain from getDomain, which is null
            // for IP hosts.
            if(m_SetDomainCookies){
                m_ClientScope.setUseDomainCookies(getDomain());
            }
            FusionContext.SymTab_setClientScope(m_ClientScope);
            o = m_ClientScope;
        } else {
            FusionContext.SymTab_setClientScope(NoOperClientScope);
        }

        return (Scope)o;
    }

    /*
     * Moves the client scope from the old CFID/CFTOKEN key to the new one
     * and queues the old key for removal.
     */
    private void updateClientStore(Properties persistSettings) {
        // The old key locates the stored data, and the new IDs are passed alongside it.
        m_ClientScope = service.GetClientScope ((NeoPageContext) m_PageContext,
                new ClientScopeKey(old_cfid, m_ApplicationName, old_cftoken), persistSettings, m_cfid, m_cftoken);

        m_ClientScope.getKey();
        // Rebinding cfid and cftoken and recomputing urltoken bring the scope's own copies in line
        // with the new pair before markDirty flags it.
        m_ClientScope.bind("cfid", m_cfid);
        m_ClientScope.bind("cftoken", m_cftoken);

        computeURLToken();
        m_ClientScope.markDirty();

        queueCSKeyForRemoval();
        
        // Cleared only after queueCSKeyForRemoval, which reads them; a later setupClientScope in
        // the same request, such as the one finishSessionRotate makes, then fetches by the new
        // pair instead of migrating again.
        old_cfid = null;
        old_cftoken = null;
    }
    
    /*
     * Queues the old client scope key for removal. If the key is already
     * queued, its time to live is refreshed instead.
     */
    private void queueCSKeyForRemoval() {
        // The list is shared through ClientScopeService and scanned under its own lock. A match
        // needs the same CFID, CFTOKEN, application name and storage, all compared
        // case-insensitively; a match has its time to live refreshed and ends the scan. Without a
        // match, a new wrapper is appended after the lock is released. If anything throws during
        // the scan, the key is appended anyway so it stays queued.
        try{
            boolean oldMatchFound = false;
            synchronized(ClientScopeService.removableClientScopeKeys){
                ListIterator<ClientScopeKeyWrapper> listIterator = ClientScopeService.removableClientScopeKeys.listIterator();
                while(listIterator.hasNext()){
                    ClientScopeKeyWrapper removableCSKey = listIterator.next();
                    ClientScopeKey csk = removableCSKey.getClientScopeKey ();
                    if(csk.mCFID.equalsIgnoreCase(old_cfid) && csk.mCFToken.equalsIgnoreCase(old_cftoken) 
                            && csk.mApplicationName.equalsIgnoreCase(m_ApplicationName) 
                            && removableCSKey.getClientStorage().equalsIgnoreCase(m_ClientStorage)){
                        
                        oldMatchFound = true;                        
                        removableCSKey.updateTimeToLive();                        
                        break;
                    }
                }
            }

            if(!oldMatchFound){
                ClientScopeService.removableClientScopeKeys.add(new ClientScopeKeyWrapper(new ClientScopeKey(old_cfid, m_ApplicationName, 
                                                                old_cftoken),m_ClientStorage));
            }
            
        }catch(Exception e){
            ClientScopeService.removableClientScopeKeys.add(new ClientScopeKeyWrapper(new ClientScopeKey(old_cfid, m_ApplicationName, 
                                                                old_cftoken),m_ClientStorage));
        }
    }

    /**
     * Classic session setup, keyed by the application name and the CFID/CFTOKEN pair. An explicit
     * timeout of zero removes that session and returns without assigning m_SessionScope. During
     * command-line compilation no session is touched.
     */
    private void setupClassicSessionScope() {
        if (m_SessionTimeoutSet && m_SessionTimeout == 0) {
            SessionTracker.cleanUp(m_ApplicationName, m_cfid, m_cftoken);
            return;
        }

        if (!ServiceFactory.getRuntimeService().isCommandLineCompile())
        {
            m_SessionScope = SessionTracker.getSession(m_ApplicationName,  m_cfid, m_cftoken);
            // A new session records the client IP, gets the server's default timeout unless one
            // was declared, binds cfid, cftoken and sessionid, and is registered with the tracker
            // under the key built from the pair.
            if (m_SessionScope == null) {
                m_SessionScope = SessionTracker.createSession(m_ApplicationName, m_cfid, m_cftoken);
                
                //set the client ip while creating the session now 
                m_SessionScope.setClientIp(m_PageContext.getRequest().getRemoteAddr());
                
                if (!m_SessionTimeoutSet)
                {
                    long sessionTimeout = runtime.getSessionTimeout();
                    m_SessionScope.SetMaxInactiveInterval(sessionTimeout);
                }
                //this binding will help retrieval in case of No Client id
                m_SessionScope.put("cfid", m_cfid);
                m_SessionScope.put("cftoken", m_cftoken);
                // Example: application shop, CFID 1234 and CFTOKEN ab12cd34 give sessionid
                // SHOP_1234_ab12cd34; only the application name is upper-cased.
                m_SessionScope.put("sessionid", m_ApplicationName.toUpperCase() + "_" + m_cfid + "_" +m_cftoken);
                SessionTracker.setSessionScope (m_ApplicationName, SessionTracker.getSessionKey(m_cfid, m_cftoken), m_SessionScope);
            }

            // An explicit timeout is applied on every request, not only at creation, clamped to
            // the server maximum; e.g. 120 against a maximum of 60 gives 60.
            if (m_SessionTimeoutSet) {
                if (m_SessionTimeout > runtime.getSessionMaxTimeout()) {
                    m_SessionScope.SetMaxInactiveInterval(runtime.getSessionMaxTimeout());
                }
                else {
                    m_SessionScope.SetMaxInactiveInterval(m_SessionTimeout);
                }
            }

            // IdFromURL mirrors the flag worked out in getClientIDs.
            m_SessionScope.setLastAccess();
            m_SessionScope.setIsIdFromURL(m_IsClientIdFromUrl );
            FusionContext.getCurrent().setCurrentSession(m_SessionScope);
        }
    }

    /**
     * J2EE mode keys the scope by the servlet session and application name instead of the
     * CFID/CFTOKEN pair; getSession(true) creates the servlet session when the request has none.
     */
    private void setupJ2eeSessionScope(){

        HttpServletRequest req = (HttpServletRequest)m_PageContext.getRequest();
        HttpSession session = req.getSession(true);

        if (session == null)
        {
            //This should never happen, but we're checking just to be safe
            setupClassicSessionScope();
            return;
        }

        // An explicit zero timeout removes this application's scope from the servlet session and
        // installs nothing.
        if (m_SessionTimeoutSet && m_SessionTimeout == 0)
        {
            SessionTracker.cleanUp(session, m_ApplicationName);
            return;
        }

        m_SessionScope = SessionTracker.getSession(session, m_ApplicationName);
        if (m_SessionScope == null) {
        	//create J2EESession scope when required. 
            m_SessionScope = SessionTracker.createSession(session, m_ApplicationName);
                m_SessionScope.setClientIp(req.getRemoteAddr());
        } else {
            // An existing scope is pointed at the current HttpSession object, for both the named
            // and the unnamed-application scope types.
            if (m_SessionScope instanceof J2eeSessionScope) {
                ((J2eeSessionScope)m_SessionScope).setHttpServletSession(session);
            } else if (m_SessionScope instanceof NoNameJ2eeSessionScope) {
                ((NoNameJ2eeSessionScope)m_SessionScope).setHttpServletSession(session);
            }
        }

        // Unlike the classic path, the server default timeout is reapplied on every request when
        // none was declared.
        if (m_SessionTimeoutSet) {
            if (m_SessionTimeout > runtime.getSessionMaxTimeout()) {
                m_SessionScope.SetMaxInactiveInterval(runtime.getSessionMaxTimeout());
            }
            else {
                m_SessionScope.SetMaxInactiveInterval(m_SessionTimeout);
            }
        }
        else 
        {
            long sessionTimeout = runtime.getSessionTimeout();
            m_SessionScope.SetMaxInactiveInterval(sessionTimeout);
        }

        //bind the servlet session id
        m_SessionScope.put("sessionid", session.getId() );
        // Kept for computeURLToken, which adds it to urltoken as jsessionid.
        m_Jsessionid = session.getId();

        m_SessionScope.setLastAccess();
        // IdFromURL here comes from the container's own check on the requested session id, not
        // from getClientIDs.
        m_SessionScope.setIsIdFromURL(req.isRequestedSessionIdFromURL());
        FusionContext.getCurrent().setCurrentSession(m_SessionScope);
    }
    
    /**
     * Event gateway sessions are keyed by the event's sessionId instead of the CFID/CFTOKEN pair.
     * With session management off or no sessionId, nothing is installed and the current
     * m_SessionScope field is returned as is. A new scope gets a sessionid of the upper-cased
     * application name, an underscore and the event session id, e.g. SHOP_abc.
     */
    private Scope setupEventSessionScope(EventContext ectxt){
            
        String eventSessionid = ectxt.sessionId;
            
        if (m_SessionManagement && eventSessionid != null) {
            // A declared zero timeout ends the event session and returns the shared no-op scope.
            if (m_SessionTimeoutSet && m_SessionTimeout == 0) {
                SessionTracker.cleanUp(m_ApplicationName, eventSessionid);
                return NoOperSessionScope;
            }
                
            m_SessionScope = SessionTracker.getSession(m_ApplicationName, eventSessionid);
            if (m_SessionScope == null) {
                m_SessionScope = SessionTracker.createSession(m_ApplicationName, eventSessionid);
                if (m_SessionTimeoutSet) {
                    if (m_SessionTimeout > runtime.getSessionMaxTimeout()) {
                        m_SessionScope.SetMaxInactiveInterval(runtime.getSessionMaxTimeout());
                    }
                    else {
                        m_SessionScope.SetMaxInactiveInterval(m_SessionTimeout);
                    }
                }
                else 
                {
                    long sessionTimeout = runtime.getSessionTimeout();
                    m_SessionScope.SetMaxInactiveInterval(sessionTimeout);
                }
                  
                m_SessionScope.put("sessionid", m_ApplicationName.toUpperCase() + "_" + eventSessionid);
            }
            m_SessionScope.setLastAccess();
            m_SessionScope.setIsIdFromURL(m_IsClientIdFromUrl );
            FusionContext.SymTab_setSessionScope(m_SessionScope);
        }
        return m_SessionScope;
    }
    

    /**
     * Chooses the session source in priority order: scheduler events get the no-op scope, event
     * gateway requests use the event session, other requests with sessionmanagement on use J2EE or
     * classic sessions as the server is set, and the rest get the no-op scope. The classic path
     * needs the ID pair already resolved by ValidateClientAndSession.
     */
    public Scope setupSessionScope() {
        Scope scope = NoOperSessionScope;
        EventContext ectxt= fContext.getEventContext();
        if (fContext.isSchedulerEvent()) {
            FusionContext.SymTab_setSessionScope(NoOperSessionScope);
        }
        else if (ectxt != null) {
            scope = setupEventSessionScope(ectxt);
                
        } else if (m_SessionManagement) {
            if (runtime.useJ2eeSession()) {
                setupJ2eeSessionScope();
            } else {
                setupClassicSessionScope();
            }

            FusionContext.SymTab_setSessionScope(m_SessionScope);
            scope = m_SessionScope;

        } else {
            FusionContext.SymTab_setSessionScope(NoOperSessionScope); // Not enabled
        }

        return scope;
    }


    /**
     * Builds urltoken from the current pair and servlet session id and stores it in whichever of
     * the session and client scopes exist. Example: CFID 1234, CFTOKEN ab12cd34 and jsessionid s1
     * give CFID=1234&CFTOKEN=ab12cd34&jsessionid=s1; without a jsessionid the last part is left
     * off, and without a pair the token is jsessionid=s1 alone. Nothing happens when neither
     * session nor client management is on.
     */
    public final void computeURLToken() {

        if (m_ClientManagement || m_SessionManagement) {
            StringBuilder urltokenbuf = new StringBuilder();
            boolean cfid_cftoken_present = false;

            if ((m_cfid != null) && (m_cftoken != null)) {
                cfid_cftoken_present = true;
                urltokenbuf.append("CFID=");
                urltokenbuf.append(m_cfid);
                urltokenbuf.append('&');
                urltokenbuf.append("CFTOKEN=");
                urltokenbuf.append(m_cftoken);
            }
            if (m_Jsessionid != null) {
                if (cfid_cftoken_present)
                    urltokenbuf.append('&');
                urltokenbuf.append("jsessionid=");
                urltokenbuf.append(m_Jsessionid);
            }
            String m_URLToken = urltokenbuf.toString();

            if (m_SessionScope != null) {
                m_SessionScope.put("urltoken", m_URLToken);
            }
            if (m_ClientScope != null) {
                m_ClientScope.put("urltoken", m_URLToken);
            }
        }
    }

    /**
     * Runs the client and session configuration checks, which may throw, and then resolves the ID
     * pair for ordinary requests that use sessions or client variables. Event gateway requests
     * skip ID handling, because setupClientScope takes their IDs from the event.
     */
    public void ValidateClientAndSession() {
        // An application timeout of zero ends the application
        if (m_ApplicationScope != null &&
                m_ApplicationScope.getMaxInactiveInterval() == 0)
        {
            ApplicationScopeTracker.cleanUp(m_ApplicationScope);
        }

        applyClientSettings();
        applySessionSettings();
        if ((m_SessionManagement || m_ClientManagement) && (fContext.getEventContext() == null)){
            handleClientIDs();
        }
    }

    /**
     * Thrown when client management has no usable storage, or uses cookie storage while
     * setclientcookies is off.
     */
    public static final class InvalidClientSettings
            extends ExpressionException {
    }
    
    /**
     * Carries the raw securejson value whose cast to boolean threw.
     */
    public static final class InvalidSecureJSONSetting extends ExpressionException {
        public Object secureJSONSetting;

        public InvalidSecureJSONSetting(Object secureJSONSetting) {
            this.secureJSONSetting = secureJSONSetting;
        }
    }

    /**
     * Carries the raw serverSideFormValidation value whose cast to boolean threw.
     */
    public static final class InvalidServerSideFormValidationSetting extends ExpressionException {
        public Object serverSideFormValidation;
        
        public InvalidServerSideFormValidationSetting(Object serverSideFormValidation) {
            this.serverSideFormValidation = serverSideFormValidation;
        }
    }    
    /**
     * Returns null when there is no current context, application name or application scope, or
     * when the key is absent.
     */
    public static Object getApplicationSetting (String propertyName){
        Map appSettings = (Map) getApplicationSetting();
        if (appSettings != null)
        {
            return appSettings.get(propertyName);
        }
        return null;
    }

    /**
     * Finds the current request's application by the name connectApplication stored in the context
     * and returns that scope's settings map.
     */
    public static Object getApplicationSetting()
    {
        FusionContext context = FusionContext.getCurrent();
        if(context == null){
            return null;
        } else {
            String appName = context.getApplicationName();
            if( appName != null ){
                ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
                if( appScope != null ){
                    Map appSettings = appScope.getApplicationSettingsMap();
                    return appSettings;
                }
            }
        }
        return null;
    }

    /**
     * An application scope supplies its own query cache. Without one, the server-wide QUERY cache
     * is created on first use under the cache manager's lock and its size limit is set.
     * defaultQueryCache is assigned before setMaxQueryCount runs, so when that method calls back
     * here with no application scope it gets the cache instead of creating another.
     */
    public static Object getDefaultCache(ApplicationScope appScope) {
        if (appScope != null) {
            return appScope.getDefaultQueryCache();
        }

        if (defaultQueryCache == null) {
            GenericCache cacheMgr = GenericCacheFactory.getCache();
            // Synchronized on the cache manager so that concurrent first
            // requests do not race while creating the 'QUERY' cache.
            synchronized (cacheMgr) {
                defaultQueryCache = cacheMgr.createCache("QUERY", "QUERY", null, null);
            }
            setMaxQueryCount(-1, true);
        }
        return defaultQueryCache;
    }

    /**
     * An application scope decides for itself; otherwise the server-wide runtime setting is used,
     * and false when the runtime service is unavailable.
     */
    public static boolean useInternalQueryCache(ApplicationScope appScope) {
        if (appScope != null) {
            return appScope.useInternalQueryCache();
        }
        return isServerWideInternalQueryCacheEnabled();
    }
    
    public static boolean isServerWideInternalQueryCacheEnabled(){
    	RuntimeService runtimeService = ServiceFactory.getRuntimeService();
    	if(runtimeService != null){
    		return runtimeService.isInternalCacheForQueryEnabled(); 
    	}
    	return false;
    }

    /**
     * Sets the in-memory element limit of the QUERY cache for the current application, or of the
     * server-wide one. A count of -1 means default: 100 for application-specific caches and the
     * datasource service's maximum for the global cache. Without forceSet the work is done only
     * when getDefaultCache returns null, and the limit is applied only when the count is zero or
     * more and a cache exists.
     */
    public static void setMaxQueryCount(int count, boolean forceSet) {
        String appName = null;

        if (FusionContext.getCurrent() != null) {
            appName = FusionContext.getCurrent().getApplicationName();
        }

        ApplicationScope appScope = null;
        if (appName != null) {
            appScope = ApplicationScopeTracker.getApplicationScope(appName);
        }

        if (getDefaultCache(appScope) == null || forceSet) {
            GenericCache cacheMgr = GenericCacheFactory.getCache();
            if (cacheMgr.isApplicationSpecificCache()) {
                if (count == -1) {
                    count = DEFAULT_MAX_CACHED_QUERY_COUNT;
                }

                if ((appName != null) && (appName.equals("") == false) && (appScope != null)) {
                    Map settingsMap = appScope.getApplicationSettingsMap();
                    Map cacheSettings = (Map)settingsMap.get("cache");
                    if (cacheSettings != null) {
                        String querySize = null;
                        if (cacheSettings.get("querysize") != null)
                            querySize = cacheSettings.get("querysize").toString();

                        if (querySize != null) {
                            try {
                                // For a named application, a parseable querysize overrides even an
                                // explicit count: count 50 with querysize 200 sets 200, while
                                // querysize abc keeps 50.
                                count = Integer.parseInt(querySize);
                            } catch (NumberFormatException nfe) {}
                        }
                    }
                }
            } else {
                // Global Cache.
                if (count == -1) {
                    ServiceFactory.getRuntimeService();
                    DataSourceService dsSvc = ServiceFactory.getDataSourceService();
                    if (dsSvc != null) {
                        count = dsSvc.getMaxQueryCount().intValue();
                    }
                }

            }

            if (count >= 0 && getDefaultCache(appScope) != null) {
                GenericCacheFactory.getCache().setMaxElementsInMemory(CacheTagHelper.getCacheKey("QUERY", appName, "QUERY", null), count);
            }
        }
    }

    /**
     * Returns a copy of the given map with all keys converted to upper case,
     * recursing into nested maps.
     * @param map
     * @return a Struct with upper-cased keys, or null if map is null
     */
    private Map normalizeMapKeysToUpperCase(Map map) {
        if (map == null) {
            return null;
        }
        Map normalized = new Struct();
        for (Object key : map.keySet()) {
            Object value = map.get(key);
            String upperKey = key.toString().toUpperCase();
            // Nested maps are rebuilt recursively; other values are carried over unchanged.
            // Example: {querySize=50, opts={ttl=5}} becomes {QUERYSIZE=50, OPTS={TTL=5}}. Keys
            // that differ only in case land on one entry, and the last one iterated wins.
            if (value instanceof Map) {
                normalized.put(upperKey, normalizeMapKeysToUpperCase((Map)value));
            } else {
                normalized.put(upperKey, value);
            }
        }
        return normalized;
    }

    /**
     * Helper method to add metadata from the application settings, or the default,
     * unless the metadata already holds a value for the key.
     */
    private void addMetadataWithDefault(Map appMetaData, Map appSettings, String key, Object defaultValue) {
        String upperKey = key.toUpperCase();
        // The setting is looked up under the key as given, while the metadata uses its upper-cased
        // form.
        if (appMetaData.get(upperKey) == null) {
            Object value = appSettings.get(key);
            appMetaData.put(upperKey, value != null ? value : defaultValue);
        }
    }

    /**
     * Helper method to normalize and add Struct-based settings.
     * @param preNormalizedDefault An already normalized map to be used as the default.
     */
    private void addStructMetadataWithDefault(Map appMetaData, Map appSettings, String key, Map preNormalizedDefault) {
        String upperKey = key.toUpperCase();
        // A declared struct is normalized to upper-case keys; the shared default map is stored as
        // is.
        if (appMetaData.get(upperKey) == null) {
            Map settings = (Map)appSettings.get(key);
            if (settings != null) {
                appMetaData.put(upperKey, normalizeMapKeysToUpperCase(settings));
            } else {
                appMetaData.put(upperKey, preNormalizedDefault);
            }
        }
    }
    
    /**
     * Helper method to add metadata ONLY from the live ApplicationSettings object.
     */
    private void addMetadataFromApplicationSettings(Map appMetaData, String key, Object value, Object defaultValue) {
        // Keeps an existing metadata value; a null value from the caller takes defaultValue.
        String upperKey = key.toUpperCase();
        if (appMetaData.get(upperKey) == null) {
            appMetaData.put(upperKey, value != null ? value : defaultValue);
        }
    }
    
    /**
     * Builds the metadata for the current application, or returns null when the application has no
     * settings map; a current FusionContext is required. The loop copies each declared setting
     * except those already resolved at construction, replacing some with views of the live
     * ApplicationSettings. The block after the loop fills each remaining key with a default, and
     * because the helpers skip keys already present, repeated calls on the same instance keep
     * earlier values.
     */
    public Struct getApplicationMetaData() {
        Map appSettings = (Map)getApplicationSetting();
        String appName = FusionContext.getCurrent().getApplicationName();
        ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
        ApplicationSettings applicationSettings = null;
        if (appScope != null) {
            applicationSettings = appScope.getApplicationSettings();
        }

        if (appSettings != null) {
            Object obj = null;
            Iterator itr = appSettings.keySet().iterator();
            while (itr.hasNext()) {
                String key = (String)itr.next();
                // These keys were resolved at construction with their defaults, so skipping them
                // keeps the raw settings from overwriting those values. The match is
                // case-sensitive, so a differently cased key falls through to the generic copy.
                if( key.equals(APP_TIMEOUT_NAME)      ||
                    key.equals(SESSION_MGMT_NAME)     ||
                    key.equals(SESSION_TIMEOUT_NAME)  ||
                    key.equals(DOMAIN_COOKIES_NAME)   ||
                    key.equals(CLIENT_MGMT_NAME)      ||
                    key.equals(CLIENT_STORAGE_NAME)   ||
                    key.equals(CLIENT_COOKIES_NAME)   ||
                    key.equals(LOGIN_STORAGE_NAME)    ||
                    key.equals(APP_NAME_NAME)         ||
                    key.equals(SECURE_JSON_NAME)          ||
                    key.equals(SECURE_JSON_PREFIX_NAME)   ||
                    key.equals("serverSideFormValidation")
                   )
                {
                    // Do not add in App MetaData
                }
                else if (key.equalsIgnoreCase("inmemoryfilesystem" ) ){
                    // The declared inmemoryfilesystem map is updated in place with the live
                    // enabled and size values and then stored, so the settings map and the
                    // metadata share one object.
                    Map inmemoryfilesystem = (Map) appSettings.get(key);
                    if (applicationSettings != null){
                        inmemoryfilesystem.put("enabled" , applicationSettings.isInMemoryEnabled());
                        inmemoryfilesystem.put("size", applicationSettings.getInMemorySize());
                    }
                    appMetaData.put(key, inmemoryfilesystem);
                }
                else if (key.equalsIgnoreCase("SESSIONCOOKIE") )
                {
                    // SESSIONCOOKIE is rebuilt from the live ApplicationSettings rather than
                    // copied and is left out when there is no application scope; DOMAIN is
                    // reported as an empty string when unset, and SAMESITE appears only when set.
                    if (applicationSettings != null){
                        Map sessioncookie = new Struct();
                        sessioncookie.put("HTTPONLY", applicationSettings.isHttpOnlySessionCookie());
                        sessioncookie.put("SECURE", applicationSettings.isSecureSessionCookie());
                        sessioncookie.put("TIMEOUT", applicationSettings.getSessionCookieTimeout());
                        String domain = applicationSettings.getSessionCookieDomain();
                        if (domain != null && !"".equalsIgnoreCase(domain))
                        	sessioncookie.put("DOMAIN", domain);
                        else
                        	sessioncookie.put("DOMAIN", ""); 
                        sessioncookie.put("DISABLEUPDATE" , applicationSettings.isSessionCookieUpdateDisabled());
                        String samesite = applicationSettings.getSessionCookieSamesite();
                        if (samesite != null && ! "".equals(samesite))
                            sessioncookie.put("SAMESITE" , samesite);
                        appMetaData.put(key, sessioncookie);
                    }
                }
                else if (key.equalsIgnoreCase("AUTHCOOKIE") )
                {
                    // Same pattern for the auth cookie: timeout and update flag, plus SAMESITE
                    // only when set.
                    if (applicationSettings != null){
                        Map authcookie = new Struct();
                        authcookie.put("TIMEOUT", applicationSettings.getAuthCookieTimeout());
                        authcookie.put("DISABLEUPDATE" , applicationSettings.isAuthCookieUpdateDisabled());
                        String samesite = applicationSettings.getAuthCookieSamesite();
                        if (samesite != null && ! "".equals(samesite))
                            authcookie.put("SAMESITE" , samesite);
                        appMetaData.put(key, authcookie);
                    }
                }
                else if( key.equalsIgnoreCase(AppHelper.SCRIPT_PROTECT_NAME) ){
                    // The value reported is what appMetaData already holds for the key, not the
                    // raw setting; null or an empty list is shown as none.
                    obj = appMetaData.get(key);
                    if( obj == null || obj.equals( Collections.EMPTY_LIST )){
                        obj = "none";
                    }
                    appMetaData.put(key,obj);
                }
                else{
                    obj = appSettings.get(key);
                    boolean appMetadataMappingsPresent = false;
                    if ( MAPPINGS.equalsIgnoreCase(key) ) {
                        //need to check in case applicationmetadata contians mappings of a child.
                        //if it does then set that and do not clone from appsettings.
                        obj = appMetaData.get(MAPPINGS);
                        if ( obj != null ){
                            if (obj instanceof Struct){
                                Struct mappings = (Struct) obj;
                                if ( !mappings.isEmpty() ){
                                    appMetadataMappingsPresent = true;
                                    // Kept mappings are also written back into the settings map,
                                    // and appMetadataMappingsPresent stops the raw value from
                                    // replacing them below.
                                    appSettings.put(key, obj);
                                }
                            }
                        }
                        //clone the mappings from appsettings only if metadata has none
                        obj = appSettings.get(key);
                        if ((obj instanceof Struct) && (MAPPINGS.equalsIgnoreCase(key)) && !appMetadataMappingsPresent) {                            
                            // The metadata gets a clone rather than the settings' own mappings
                            // Struct.
                            obj = ((Struct) obj).clone();
                        }
                    }
                    // Function values are not copied into the metadata.
                    if( (obj instanceof UDFMethod == false) && !appMetadataMappingsPresent )
                        appMetaData.put(key, obj);
                }
            }

            if( appMetaData  != null ){

                // A missing ENABLENULLSUPPORT becomes false; a present one is replaced by the live
                // ApplicationSettings value, with null read as false. SAMEFORMFIELDSASARRAY
                // follows the same rule, and SEARCHIMPLICITSCOPES takes the class default when
                // missing.
                if (appMetaData.get("ENABLENULLSUPPORT") == null) {
                    appMetaData.put("ENABLENULLSUPPORT", Boolean.valueOf(false));
                }
                else {
                    Boolean value = applicationSettings.getEnableNullSupport();
                    if (value == null) {
                        value = false;
                    }
                    appMetaData.put("ENABLENULLSUPPORT", value);
                }
                if (appMetaData.get("SEARCHIMPLICITSCOPES") == null) {
                    appMetaData.put("SEARCHIMPLICITSCOPES", ApplicationSettings.DEFAULT_SEARCH_IMPLICIT_SCOPES );
                }
                else {
                    appMetaData.put("SEARCHIMPLICITSCOPES", applicationSettings.isSearchImplicitScope());
                }
            
                if (appMetaData.get("SAMEFORMFIELDSASARRAY") == null) {
                    appMetaData.put("SAMEFORMFIELDSASARRAY", false);
                }
                else {
                    Boolean value = applicationSettings.getSameFormFieldsArray();
                    if (value == null) {
                        value = false;
                    }
                    appMetaData.put("SAMEFORMFIELDSASARRAY", value);
                }
                
                // Added only when missing: the live setting when an application scope exists,
                // otherwise false.
                if (appMetaData.get("USEJAVAASREGEXENGINE") == null) {
                    Boolean value = applicationSettings != null ? applicationSettings.isJavaRegexEngine() : null;
                    if (value == null)
                        value = false;
                    appMetaData.put("USEJAVAASREGEXENGINE",value);
                }
                
                // if user has defined the cache settings
                // then just copy what user has defined.
                String cacheSettingsKey = "cache".toUpperCase();
                // A declared cache struct is normalized to upper-case keys; otherwise the default
                // reports whether this scope uses the internal query cache and a querysize of 100,
                // the same default setMaxQueryCount uses for application-specific caches.
                if (appMetaData.get(cacheSettingsKey) == null) {
                    Map cacheSettings = (Map)appSettings.get("cache"); 
                    if (cacheSettings != null) {
                        appMetaData.put(cacheSettingsKey, normalizeMapKeysToUpperCase(cacheSettings));
                    } 
                    else {
                        Map defaultCacheSettings = new Struct();
                        defaultCacheSettings.put("useinternalquerycache".toUpperCase(), Boolean.valueOf(useInternalQueryCache(appScope)));
                        defaultCacheSettings.put("querysize".toUpperCase(), DEFAULT_MAX_CACHED_QUERY_COUNT);
                        appMetaData.put(cacheSettingsKey, defaultCacheSettings);
                    }
                }

                // SECURITY and SERIALIZATION are built from the live settings only when an
                // application scope exists; a null policy file is shown as an empty string and
                // null struct metadata as an empty struct.
                if (appMetaData.get("SECURITY") == null && applicationSettings != null) {
                    Map security = new Struct();
                    String policyFile = applicationSettings.getAntiSamyPolicyFile();
                    security.put("ANTISAMYPOLICY", policyFile != null ? policyFile : "");
                    appMetaData.put("SECURITY", security);
                }
                
                if (appMetaData.get("SERIALIZATION") == null && applicationSettings != null) {
                    Map serialization = new Struct();
                    serialization.put("PRESERVECASEFORSTRUCTKEY", applicationSettings.getPreserveCaseForSerialize());
                    serialization.put("PRESERVECASEFORQUERYCOLUMN", applicationSettings.getPreserveCaseForQueryColumn());
                    serialization.put("SERIALIZEQUERYAS", applicationSettings.getSerializeQueryFormat());
                    Map structMetadata = applicationSettings.getStructMetadata();
                    serialization.put("STRUCTMETADATA", structMetadata != null ? structMetadata : new Struct());
                    appMetaData.put("SERIALIZATION", serialization);
                }

                // --- Simple Attribute Handling ---
                // For simple types, use a generic helper that keeps existing metadata values.
                addMetadataWithDefault(appMetaData, appSettings, "timeout", Long.valueOf(60));
                // Each default here is used only when both the metadata and the declared settings
                // lack the key; a declared value is copied unchanged.
                addMetadataWithDefault(appMetaData, appSettings, "datasource", "");
                addMetadataWithDefault(appMetaData, appSettings, "datasources", new Struct());
                addMetadataWithDefault(appMetaData, appSettings, "chartStyleDirectory", "");
                addMetadataWithDefault(appMetaData, appSettings, "customtagpaths", ""); 
                addMetadataWithDefault(appMetaData, appSettings, "googleMapKey", "");
                addMetadataWithDefault(appMetaData, appSettings, "debuggingIPAddresses", "");
                addMetadataWithDefault(appMetaData, appSettings, "enableRobustException", false);
                addMetadataWithDefault(appMetaData, appSettings, "welcomeFileList", "index.cfm,index.htm,index.html");
                addMetadataWithDefault(appMetaData, appSettings, "wsversion", "2");
                addMetadataWithDefault(appMetaData, appSettings, "reuseInstance", true);
                addMetadataWithDefault(appMetaData, appSettings, "exchangeserverversion", "2007");
                addMetadataWithDefault(appMetaData, appSettings, "TIMEZONE", "UTC");
                // MAPPINGS falls back to an empty struct, so getApplicationMappings returns a
                // struct once this method has run with settings present.
                addMetadataWithDefault(appMetaData, appSettings, MAPPINGS, new Struct());

                // --- Struct Attribute Handling ---
                // For Struct types, use a helper that also handles normalization.
                addStructMetadataWithDefault(appMetaData, appSettings, "javasettings", DEFAULT_JAVA_SETTINGS);
                addStructMetadataWithDefault(appMetaData, appSettings, "restSettings", DEFAULT_REST_SETTINGS);
                addStructMetadataWithDefault(appMetaData, appSettings, "smtpServerSettings", DEFAULT_SMTP_SETTINGS);

                // --- Values from ApplicationSettings Object ---
                // For these, we must pull from the live 'applicationSettings' object.
                addMetadataFromApplicationSettings(appMetaData, "invokeimplicitaccessor", 
                    applicationSettings != null ? Boolean.valueOf(applicationSettings.isInvokeAccessorEnabled()) : null, Boolean.FALSE);

                // An empty string is used when there is no application scope or the live setting
                // is null.
                String blockedExt = applicationSettings != null ? applicationSettings.getBlockedExtForFileUpload() : "";
                addMetadataFromApplicationSettings(appMetaData, "blockedExtForFileUpload", blockedExt, "");
                
                addMetadataFromApplicationSettings(appMetaData, "MAXUNZIPRATIO",
                    applicationSettings != null ? Integer.valueOf(applicationSettings.getMaxUnzipRatio()) : null, 100);

                addMetadataFromApplicationSettings(appMetaData, "ENABLECSPNONCEFORSCRIPT",
                    applicationSettings != null ? Boolean.valueOf(applicationSettings.generateCspNonce()) : null, Boolean.FALSE);
                
                // --- ORM Settings ---
                addMetadataWithDefault(appMetaData, appSettings, "ormEnabled", false);
                addMetadataWithDefault(appMetaData, appSettings, "ormSettings", new Struct());
                
                // --- Special Cases ---
                addStructMetadataWithDefault(appMetaData, appSettings, "s3", DEFAULT_S3_SETTINGS);

                // When nothing is stored yet under INMEMORYFILESYSTEM, a declared map is
                // normalized; otherwise the live enabled and size values are used, or false and 20
                // when there is no application scope.
                String inMemoryKey = "inmemoryfilesystem".toUpperCase();
                if (appMetaData.get(inMemoryKey) == null) {
                    Object inMemorySettings = appSettings.get("inmemoryfilesystem");
                    if (inMemorySettings != null) {
                        appMetaData.put(inMemoryKey, normalizeMapKeysToUpperCase((Map)inMemorySettings));
                    } else {
                        Map defaultInMemorySettings = new Struct();
                        Boolean enabled = applicationSettings != null ? applicationSettings.isInMemoryEnabled() : false;
                        defaultInMemorySettings.put("enabled".toUpperCase(), enabled);
                        Integer size = applicationSettings != null ? applicationSettings.getInMemorySize() : 20;
                        defaultInMemorySettings.put("size".toUpperCase(), size);
                        appMetaData.put(inMemoryKey, defaultInMemorySettings);
                    }
                }
                
                // --- Other Defaults ---
                addMetadataWithDefault(appMetaData, appSettings, "SAMLSETTINGS", new Struct());
                addMetadataWithDefault(appMetaData, appSettings, "nosql-datasources", new Struct());
                addMetadataWithDefault(appMetaData, appSettings, "graphql-datasoures", new Struct());
            }
               
            
        }
        else
            return null;
        // The returned struct is the instance field itself, so callers get the same object that
        // later calls keep filling.
        return appMetaData;
    }
    
    /**
     * Returns null until getApplicationMetaData has stored MAPPINGS, since setApplicationDefaults
     * never sets that key.
     */
    public Struct getApplicationMappings() {
        return (Struct)appMetaData.get(MAPPINGS);
    }

    /**
     * For each scope named in the context's scriptprotect list, every String value that the
     * security service's crossSiteProtectString changes is written back; unchanged values and
     * non-strings stay as they are. The CGI scope is skipped even when listed. A scope that
     * refuses put raises ScriptProtectReplaceException naming it.
     */
    public static void protectScopes(FusionContext context) {
        List scriptProtectList = context.getScriptProtect();

        if (scriptProtectList != null) {
            for (int i = 0; i < scriptProtectList.size(); i++) {
                try {
                // Names are upper-cased before the built-in scope lookup, so form and FORM find
                // the same scope; a name with no built-in scope gives null and is skipped.
                Scope scope = (Scope) context.pageContext.SymTab_findBuiltinScope (((String) scriptProtectList.get(i)).toUpperCase());
                
                if (scope != null && !(scope instanceof CgiScope)) {
                    Set keySet = scope.keySet();
                    Iterator keys = keySet.iterator();                                        
                    while (keys.hasNext()) {
                        Object key = keys.next();
                        Object value = scope.get(key);
                        
                        if (value instanceof String) {
                            String origValue = (String) value;
                            value = ServiceFactory.getSecurityService().crossSiteProtectString(origValue);
                            // Only values that actually changed are written back, so a scope
                            // without such values gets no put calls.
                            if (!origValue.equals(value)) {
                                scope.put(key, value.toString());
                            }
                        }
                    }
                }
            } catch (UnsupportedOperationException ex) {
                throw (new ScriptProtectReplaceException(scriptProtectList.get(i).toString()));
                }
            }
        }
    }

    /**
     * Swaps a session's identifiers while keeping its data. Event gateway requests only log and
     * return; without session management the failure is logged and SessionManipulationException is
     * thrown. When a pair exists it is saved in old_cfid/old_cftoken and a new pair is minted,
     * with new cookies when setclientcookies is on.
     */
    public void sessionRotate (){
        EventContext ectxt= fContext.getEventContext();
        if (ectxt != null) {
            CFLogs.APPLICATION_LOG.info(RB.getString(this, "SessionRotateNoOp"));
            return;
        }
        
        if (m_SessionManagement) {
            HttpServletRequest request = (HttpServletRequest)m_PageContext.getRequest();
            SessionScope sessionScope = null;
            boolean isJ2ee = runtime.useJ2eeSession(); 
            String newTrackerKey = "";
            String oldTrackerKey = "";
            
            if (m_cfid != null && m_cftoken != null){
                // save the old CFID and CFTOKEN to find this session.
                old_cfid = m_cfid;
                old_cftoken = m_cftoken;
                m_cfid = null;
                m_cftoken = null;
                generateNewClientIDs(request);
            }
            
            // J2EE mode copies the scope's data out, cleans the scope up, obtains a servlet
            // session with getSession(true) and restores the data into it; the new tracker key
            // comes from that session's id.
            if(isJ2ee){
                HttpSession httpSession = request.getSession(false);
                sessionScope = SessionTracker.getSession(httpSession, m_ApplicationName);
                if( sessionScope != null ){
                    oldTrackerKey = sessionScope.getTrackerSessionId();
                    HashMap<String, Object> attributes = sessionScope.getSessionData();
                    sessionScope.CleanUp();
                    HttpSession sess = request.getSession(true);
                    sessionScope.setSessionData(sess, attributes);
                    newTrackerKey = SessionTracker.getSessionTrackerId(m_ApplicationName, sess.getId());
                }
            } else{
                // With external session storage, the scope already loaded for this request is
                // used; otherwise it is found in the tracker by the old pair.
                if(SessionTracker.isExternalSessionStorage){
                    sessionScope = FusionContext.getCurrent().getCurrentSession();
                }
                
                if(sessionScope == null){
                    sessionScope = SessionTracker.getSession(m_ApplicationName, old_cfid, old_cftoken);
                }
                
                if (sessionScope != null) {
                    oldTrackerKey = sessionScope.getTrackerSessionId();
                    
                    // The scope keeps its data but is rebound to the new pair, and its tracker key
                    // is recomputed from that pair.
                    if (!m_SessionTimeoutSet)
                    {
                        long sessionTimeout = runtime.getSessionTimeout();
                        sessionScope.SetMaxInactiveInterval(sessionTimeout);
                    }
                    //this binding will help retrieval in case of No Client ID
                    sessionScope.put("cfid", m_cfid);
                    sessionScope.put("cftoken", m_cftoken);
                    sessionScope.put("sessionid", m_ApplicationName.toUpperCase() + "_" + m_cfid + "_" +m_cftoken);
                    newTrackerKey = SessionTracker.getSessionTrackerId(m_ApplicationName, m_cfid, m_cftoken);
                }           
            }
            
            // When no scope was found, finishSessionRotate does nothing.
            finishSessionRotate(request, sessionScope, oldTrackerKey, newTrackerKey);
            CFLogs.APPLICATION_LOG.info(RB.getString(this, "SessionRotateSuccess"));
        }
        else {
            CFLogs.APPLICATION_LOG.info(RB.getString(this, "SessionRotateFailure"));
            throw new SecurityUtils.SessionManipulationException();
        }
    }

    /**
     * Points the scope at the new tracker key, marks it new, records the client IP and moves it in
     * the tracker from the old key to the new one. The follow-up calls rely on old_cfid still
     * being set: setupClientScope migrates client storage to the new pair through
     * updateClientStore, setupSessionScope reinstalls the session scope, and computeURLToken
     * writes urltoken with the new IDs.
     */
    private void finishSessionRotate(HttpServletRequest request, SessionScope sessionScope, String oldTrackerKey, String newTrackerKey) {
        if(sessionScope != null){
            // Redirect binder helper to the newly created/used session
            sessionScope.setTrackerSessionId(newTrackerKey);
            sessionScope.setIsNew(true);
            sessionScope.setClientIp(request.getRemoteAddr());
            
            SessionTracker.updateSessionScope(sessionScope.getAppName(), oldTrackerKey, newTrackerKey, m_cfid, m_cftoken, sessionScope);
            setupClientScope();
            setupSessionScope();
            computeURLToken();
        }
    }

    protected boolean isSetDomainCookies() {
        return m_SetDomainCookies;
    }
    
    /**
     * The resolved sessiontimeout: the declared value or the server default, before any clamping
     * to the server maximum.
     */
    public int getSessionTimeout() {
        return m_SessionTimeout;
    }
    /**
     * Resets the defaultQueryCache object so that it is rebuilt on next use.
     */
    public static void resetDefaultQueryCache()
    {
      // Only the server-wide cache is reset; caches held by application scopes are not touched.
      defaultQueryCache=null;
    }
    
    /**
     * This method returns if session management is enabled or not. Default value is false.
     * @return true if session management is enabled
     */
    public boolean isSessionManagmentEnabled()
    {
      return m_SessionManagement;
    }
    
}

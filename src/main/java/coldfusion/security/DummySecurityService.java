/*
 * Implements SecurityService with no behavior: every method either has an empty body or returns a
 * fixed value. Objects come back as null, booleans as false, getStatus as 0, and
 * crossSiteProtectString returns its argument unchanged. The class has no fields, so calls share
 * no state and need no order; start, stop and restart can run any number of times in any sequence.
 * Setters and loaders discard their input, so a getter never reflects an earlier set.
 */
package coldfusion.security;

import coldfusion.runtime.Array;
import coldfusion.runtime.SecurityTable;
import coldfusion.runtime.Struct;
import coldfusion.server.ConfigMap;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceListener;
import coldfusion.server.ServiceMetaData;
import coldfusion.util.FastHashtable;

import java.security.Permission;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * With no fields, one instance can be handed to any number of callers and threads without
 * coordination, and every call answers the same way.
 */
public class DummySecurityService implements SecurityService {
  public void start() throws ServiceException {
  }
  
  public void stop() throws ServiceException {
  }
  
  public void restart() throws ServiceException {
  }
  
  /**
   * Reports 0 whether or not start or stop was called, since neither records anything.
   */
  public int getStatus() {
    return 0;
  }
  
  /**
   * Gives null rather than an empty metadata object, so a caller that dereferences the result gets
   * a NullPointerException.
   */
  public ServiceMetaData getMetaData() {
    return null;
  }
  
  public Object getProperty(String name) {
    return null;
  }
  
  public void setProperty(String name, Object value) {
  }
  
  public Map getResourceBundle() {
    return null;
  }
  
  public void addServiceListener(ServiceListener myListener) {
  }
  
  public Map getContexts() {
    return null;
  }
  
  public BasicPolicy getBasicPolicy() {
    return null;
  }
  
  /**
   * Returns null rather than an empty map, and setCrossSiteScriptPatterns stores nothing, so this
   * result never changes.
   */
  public HashMap getCompiledCrossSiteScriptPatterns() {
    return null;
  }
  
  /**
   * Returns the input as is, including null, with no escaping or replacement; for example
   * "<script>" comes back as "<script>".
   */
  public String crossSiteProtectString(String str) {
    return str;
  }
  
  public boolean isJvmSecurityEnabled() {
    return false;
  }
  
  public boolean isSandboxSecurityEnabled() {
    return false;
  }
  
  public void setSandboxSecurityEnabled(boolean e) {
  }
  
  /**
   * Returns normally for every Permission, including null, because the body is empty; no
   * SecurityException is thrown.
   */
  public void checkPermission(Permission perm) {
  }
  
  public void authenticateAdmin() {
  }
  
  public void setAdminPassword(String p) {
  }
  
  public boolean isAdminSecurityEnabled() {
    return false;
  }
  
  public void setAdminSecurityEnabled(boolean b) {
  }
  
  public boolean isAdminUserIdRequired() {
    return false;
  }
  
  public void setAdminUserIdRequired(boolean b) {
  }
  
  public boolean isAdminUser() {
    return false;
  }
  
  public boolean isRootAdminUser() {
    return false;
  }
  
  public String getRootAdminUserId() {
    return null;
  }
  
  /**
   * This password check and its overloads, which take a user id or an isUserRequired flag, return
   * false for any input, so no credential ever matches.
   */
  public boolean checkAdminPassword(String p) {
    return false;
  }
  
  public boolean checkAdminUserIdPassword(String userId, String p) {
    return false;
  }
  
  public boolean checkAdminUserIdPassword(String userId, String p, boolean isUserRequired) {
    return false;
  }
  
  public boolean checkRDSUserIdPassword(String userId, String p) {
    return false;
  }
  
  public boolean checkRDSUserIdPassword(String userId, String p, boolean isUserRequired) {
    return false;
  }
  
  public String getAdminHash(String adminUserId, Object p) {
    return null;
  }
  
  public Vector getRoles(String adminUserId) {
    return null;
  }
  
  public boolean isSecureProfile() {
    return false;
  }
  
  /**
   * canAccessAdministrator, both canAccessRDS overloads and canAccessPage answer false whatever
   * module or page name is passed.
   */
  public boolean canAccessAdministrator() {
    return false;
  }
  
  public boolean canAccessRDS() {
    return false;
  }
  
  public boolean canAccessRDS(String Module) {
    return false;
  }
  
  public boolean canAccessPage(String pageName) {
    return false;
  }
  
  public List getAllAdminRoles() {
    return null;
  }
  
  public String getL10NRoleName(String role, String locale) {
    return null;
  }
  
  public void setRdsPassword(String p) {
  }
  
  public boolean checkRdsPassword(String p) {
    return false;
  }
  
  public boolean isRdsSecurityEnabled() {
    return false;
  }
  
  public boolean getUseSingleRdsPassword() {
    return false;
  }
  
  /**
   * Ignored, like setRdsSecurityEnabled below; isRdsSecurityEnabled and getUseSingleRdsPassword
   * keep returning false after any call.
   */
  public void setUseSingleRdsPassword(boolean b) {
  }
  
  public void setRdsSecurityEnabled(boolean b) {
  }
  
  public AuthorizedUser getAuthorizedUser(String u) {
    return null;
  }
  
  public AuthorizedUser getAuthorizedUser(String u, boolean withSandboxes) {
    return null;
  }
  
  public boolean checkAuthorizedUsers(String u, String p) {
    return false;
  }
  
  public Map getSettings() {
    return null;
  }
  
  /**
   * Declares ServiceException but never throws it; the map is neither read nor kept, so
   * getSettings still returns null.
   */
  public void setSettings(Map ht) throws ServiceException {
  }
  
  public void registerWithWatchService() {
  }
  
  public void setEnableWatch(boolean enableWatch) {
  }
  
  public void setAuthorizedUser(AuthorizedUser entry) {
  }
  
  public String getAllowedIPList() {
    return null;
  }
  
  public void setAllowedIPList(String allowedIP) {
  }
  
  /**
   * Declared to throw Exception, yet the seed is dropped and nothing is thrown.
   */
  public void setSeed(String seed) throws Exception {
  }
  
  public void loadSandboxes(ConfigMap sandboxesConfigMap) {
  }
  
  public void setAuthorizedUsers(FastHashtable users) {
  }
  
  public void setCrossSiteScriptPatterns(ConfigMap map) {
  }
  
  public String getRDSHash(String userId, Object obj) {
    return null;
  }
  
  /**
   * No token is created, so the result is null for any combination of arguments; verifyAuth
   * likewise returns null for any input.
   */
  public String createAuthToken(String pk, String authInfo, String ntloginUser, boolean isWebUser, boolean startSession) {
    return null;
  }
  
  public void processLogoutAuth(String sessionId, String pk) {
  }
  
  public String verifyAuth(String authInfo) {
    return null;
  }
  
  /**
   * Returns null, not the passed list or a new array, so a caller has nothing to index.
   */
  public String[] parseAuthInfo(String authInfo, String[] list) {
    return null;
  }
  
  public String getAllowedAdminIPList() {
    return null;
  }
  
  public void setAllowedAdminIPList(String allowedIP) {
  }
  
  public boolean isRdsEnabled() {
    return false;
  }
  
  public void setRdsEnabled(boolean e) {
  }
  
  public boolean isRdsPasswordSet() {
    return false;
  }
  
  public void setSecureProfile(boolean secureProfile) {
  }
  
  /**
   * enableSecureProfile and disableSecureProfile both leave isSecureProfile at false.
   */
  public void enableSecureProfile() throws ServiceException {
  }
  
  public void disableSecureProfile() throws ServiceException {
  }
  
  public Set<SecureProfileSetting> getAllSecureProfileSettings() {
    return null;
  }
  
  public Array getAllSecureProfileSettingsInArray() {
    return null;
  }
  
  public void loadSecureProfileHelper() throws ServiceException {
  }
  
  /**
   * The flag and table are discarded, so getSecurityState keeps returning null.
   */
  public void setAuthenticated(boolean auth, SecurityTable secTable) {
  }
  
  public void removeAuthenticated() {
  }
  
  public SecurityTable getSecurityState() {
    return null;
  }
  
  public boolean isAllowConcurrentAdminLogin() {
    return false;
  }
  
  public void setAllowConcurrentAdminLogin(boolean allowLogin) {
  }
  
  /**
   * All twelve arguments are ignored and no user is added, so isAuthorizedUser stays false and
   * getAuthorizedUser stays null.
   */
  public void setAuthorizedUser(String username, String password, String desc, boolean adminAccess, boolean rdsAccess, boolean administratorAPI, List enabledSandboxes, List filePermissions, List selectedRoles, boolean isLdap, boolean isSAML, boolean isGroup) {
  }
  
  public boolean checkAdminPassword(String p, boolean ldapUser) {
    return false;
  }
  
  public boolean isAdminClientCertAuthEnabled() {
    return false;
  }
  
  public String checkAdminUserClientCertificate() {
    return null;
  }
  
  /**
   * The LDAP settings, including the service account password, are not stored, so
   * getAdminLdapConfiguration still returns null afterwards.
   */
  public void setAdminLdapConfiguration(String ldapServer, String ldapPort, String userLoginScope, String groupLoginScope, String serviceAccountUserID, String serviceAccountPassword, boolean useSSL, boolean isActiveDirectory, String filter, String attribute, String groupfilter, String groupattribute, String connectionTimeout) {
  }
  
  public Map getAdminLdapConfiguration() {
    return null;
  }
  
  public void deleteAdminLdapConfig() {
  }
  
  public boolean isAuthorizedUser(String adminUserId) {
    return false;
  }
  
  public void authExternalConnect() {
  }
  
  public void authExternalDisconnect() {
  }
  
  public boolean authExternalLookupUser(boolean admin, String name) {
    return false;
  }
  
  public List authExternalAuthenticateUser(String admin, String name) {
    return null;
  }
  
  public boolean authExternalVerifyConnection(Map props) {
    return false;
  }
  
  public boolean authExternalVerifyLdapUser(boolean admin, String props) {
    return false;
  }
  
  public void setExternalAuth(String name, Struct data) {
  }
  
  public String getExternalAuth() {
    return null;
  }
  
  public HashMap getAdminSamlConfig() {
    return null;
  }
  
  public void deleteAdminSamlConfig() {
  }
  
  public String getUserType(String userId) {
    return null;
  }
  
  /**
   * Returns null instead of any decrypted text, whatever the input.
   */
  public String decryptLdapBindPassword(String encryptedPassword) {
    return null;
  }
  
  public Map getPasskeyConfig() {
    return null;
  }
  
  /**
   * This setter and setClientCertConfig keep nothing, so their getters return null.
   */
  public void setPasskeyConfig(Map config) {
  }
  
  public Map getClientCertConfig() {
    return null;
  }
  
  public void setClientCertConfig(Map config) {
  }
}

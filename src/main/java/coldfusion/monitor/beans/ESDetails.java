/*
 * Carries the connection details that validateUrl tries. A null or empty user name means no
 * credentials are sent, and the password is used only together with a user name.
 */
package coldfusion.monitor.beans;

/**
 * Where the monitoring datastore is: its base URL (for example http://localhost:9200) and,
 * when it asks for them, the user and password to send.
 */
public class ESDetails {

    private final String url;
    private final String username;
    private final String password;

    public ESDetails(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}

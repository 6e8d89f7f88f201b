/*
 * Every operation becomes an HTTP request built from the base URL, an encoded index and id, and a
 * JSON body. It is sent through send or call with fixed connect and read timeouts and an optional
 * Basic authorization header. The base URL and authorization are shared mutable state: validateUrl
 * replaces them and restores the old ones when the server doesn't answer as expected. Reads turn
 * unreachable servers or missing documents into null or false.
 */
package coldfusion.monitor.datastore;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.beans.Cluster;
import coldfusion.monitor.beans.ESDetails;
import coldfusion.monitor.beans.RequestData;
import coldfusion.monitor.util.MonitoringServiceUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;

/**
 * The monitoring datastore client for an Elasticsearch server, over its REST API: documents are
 * indexed with PUT/POST /index/_doc, changed with POST /index/_update/id (partial documents,
 * upserts and painless scripts with params), read with GET and searched with _search. A failed
 * write is logged, never thrown, so monitoring can't break a request.
 */
public class ElasticsearchDatastoreClient implements MonitoringDatastoreClient {

    private static final Logger logger = CFLogs.MONITOR_LOG;
    /**
     * Applied to both connecting and reading on every request, so a stalled datastore blocks a
     * caller for a bounded time rather than indefinitely.
     */
    private static final int TIMEOUT_MS = 5000;

    /**
     * Volatile because validateUrl can swap these values while other threads are sending; each
     * request reads them when it builds its connection.
     */
    private volatile String baseUrl;
    private volatile String authorization;
    /**
     * False until some request gets an HTTP response of any status, error statuses included; a
     * request that fails to connect leaves it unchanged.
     */
    private volatile boolean initialized;

    public ElasticsearchDatastoreClient(String baseUrl) {
        this.baseUrl = trimSlash(baseUrl);
    }

    private static String trimSlash(String url) {
        // Drops one trailing slash so that paths starting with / join without a double slash. For
        // example, a base ending in :9200/ joined with /idx gives :9200/idx.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String enc(String s) {
        // URLEncoder encodes form style and turns spaces into +, so + is replaced with %20 to give
        // a valid path segment. A name like my index becomes my%20index, while a literal + is
        // already encoded as %2B.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static final class Response {
        final int status;
        final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private Response send(String method, String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) URI.create(baseUrl + path).toURL().openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(TIMEOUT_MS);
        c.setReadTimeout(TIMEOUT_MS);
        if (authorization != null) {
            c.setRequestProperty("Authorization", authorization);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        // HttpURLConnection throws from getInputStream on an error status, so the error stream is
        // read for 400 and above. That stream can be null, which leaves the body empty rather than
        // null.
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        String text = "";
        if (in != null) {
            try (InputStream i = in) {
                text = new String(i.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        // Reached only after a response code came back; a refused connection or timeout throws
        // before this line.
        initialized = true;
        return new Response(status, text);
    }

    /** A write: failures are logged and give -1. */
    private int write(String method, String path, String body) {
        try {
            Response r = send(method, path, body);
            // Any status of 300 or more is logged with the response body but still returned, so
            // callers can check it. Only a thrown IOException gives -1.
            if (r.status >= 300) {
                logger.error("Monitoring datastore refused " + method + " " + path + ": " + r.status + " " + r.body);
            }
            return r.status;
        } catch (IOException e) {
            logger.error("Monitoring datastore at " + baseUrl + " is not reachable: " + e.getMessage());
            return -1;
        }
    }

    private static String json(Object o) {
        return JSONConverter.toJson(o);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean validateUrl(final ESDetails cd) {
        String previousUrl = baseUrl;
        String previousAuth = authorization;
        baseUrl = trimSlash(cd.getUrl());
        // Credentials are sent only when a user name is present. They are joined as user:password
        // in UTF-8 and Base64 encoded, as Basic authentication expects.
        authorization = cd.getUsername() != null && !cd.getUsername().isEmpty()
                ? "Basic " + Base64.getEncoder().encodeToString((cd.getUsername() + ":" + cd.getPassword()).getBytes(StandardCharsets.UTF_8))
                : null;
        try {
            Response r = send("GET", "/", null);
            // A 200 whose body mentions cluster_name counts as an Elasticsearch root response.
            // Anything else, a 401 included, falls through to restoring the previous settings.
            if (r.status == 200 && r.body.contains("cluster_name")) {
                return true;
            }
        } catch (IOException e) {
            logger.warn("Monitoring datastore at " + cd.getUrl() + " is not reachable: " + e.getMessage());
        }
        baseUrl = previousUrl;
        authorization = previousAuth;
        return false;
    }

    /** Clusters are kept in the cfcluster index under domain:server. */
    public Cluster findClusterId(String domain, String server) {
        // The id is the domain and server joined with a colon. For example, domain d1 and server
        // s1 read /cfcluster/_doc/d1%3As1, since the colon is encoded.
        String doc = getDocument("cfcluster", domain + ":" + server);
        if (doc == null) {
            return null;
        }
        Map source = source(doc);
        return source == null ? null : new Cluster((String) source.get("cluster_id"), (String) source.get("cluster_name"));
    }

    /** Groups are kept in the cfgroup index under the domain. */
    public String findGroupId(String domain) {
        String doc = getDocument("cfgroup", domain);
        Map source = doc != null ? source(doc) : null;
        return source != null ? (String) source.get("group_id") : null;
    }

    /**
     * Parses a GET response and returns its _source only when found is true; a parse failure also
     * gives null.
     */
    private static Map source(String getResponse) {
        try {
            Map m = JSONConverter.getMapper().readValue(getResponse, Map.class);
            return Boolean.TRUE.equals(m.get("found")) ? (Map) m.get("_source") : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The request record goes to the current request index under its request id. */
    public void submit(final RequestData r) {
        String index = MonitoringServiceUtils.getLatestRequestIndex();
        // With a request id, the record is PUT under that id, so submitting the same request again
        // replaces it. Without one, POST lets the server choose the id.
        if (r.getRequestId() != null) {
            indexDocument(json(r), index, r.getRequestId());
        } else {
            submit(json(r), index);
        }
    }

    public void submit(final String json, final String index) {
        write("POST", "/" + enc(index) + "/_doc", json);
    }

    public void submit(final String json, final String index, final String id) {
        indexDocument(json, index, id);
    }

    public void deleteDocument(final String index, final String id) {
        write("DELETE", "/" + enc(index) + "/_doc/" + enc(id), null);
    }

    /** path is /index/id; tries is how many times to try, at least once. */
    public int indexDocument(String json, String path, int tries) {
        // Splits on the first slash after an optional leading one, so /idx/a/b gives index idx and
        // id a/b, whose slash is then encoded.
        String p = path.startsWith("/") ? path.substring(1) : path;
        int slash = p.indexOf('/');
        if (slash == -1) {
            throw new IllegalArgumentException("Document path must be /index/id: " + path);
        }
        int status = -1;
        // Retries only while the last status is outside 200 to 299, including -1 for an
        // unreachable server. For example, tries 3 with responses 503 then 201 makes two attempts
        // and returns 201.
        for (int i = 0; i < Math.max(1, tries) && (status < 200 || status >= 300); i++) {
            status = write("PUT", "/" + enc(p.substring(0, slash)) + "/_doc/" + enc(p.substring(slash + 1)), json);
        }
        return status;
    }

    public int indexDocument(final String json, final String index, String id) {
        return write("PUT", "/" + enc(index) + "/_doc/" + enc(id), json);
    }

    /** url is a path on the server, such as /cfrequest-2024.01.01/_doc/1; null when not found. */
    public String getDocument(final String url) {
        try {
            // Only a 200 returns the body. A 404 for a missing document, or any other status,
            // gives null, just as an unreachable server does.
            Response r = send("GET", url.startsWith("/") ? url : "/" + url, null);
            return r.status == 200 ? r.body : null;
        } catch (IOException e) {
            logger.error("Monitoring datastore at " + baseUrl + " is not reachable: " + e.getMessage());
            return null;
        }
    }

    public String getDocument(final String index, final String id) {
        return getDocument("/" + enc(index) + "/_doc/" + enc(id));
    }

    /**
     * Unlike send, this applies the extra headers after authorization, so they can replace it, and
     * takes the content type from the entity. The response of any status is read fully into memory
     * and returned as a JSON entity; null means the server could not be reached.
     */
    public HttpEntity call(final String url, final String method, final Map<String, String> h, final HttpEntity e) {
        try {
            HttpURLConnection c = (HttpURLConnection) URI.create(baseUrl + (url.startsWith("/") ? url : "/" + url)).toURL().openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            if (authorization != null) {
                c.setRequestProperty("Authorization", authorization);
            }
            if (h != null) {
                for (Map.Entry<String, String> hd : h.entrySet()) {
                    c.setRequestProperty(hd.getKey(), hd.getValue());
                }
            }
            if (e != null) {
                c.setDoOutput(true);
                if (e.getContentType() != null) {
                    c.setRequestProperty("Content-Type", e.getContentType().getValue());
                }
                try (OutputStream out = c.getOutputStream()) {
                    e.writeTo(out);
                }
            }
            int status = c.getResponseCode();
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream i = in) {
                    i.transferTo(buf);
                }
            }
            initialized = true;
            return new ByteArrayEntity(buf.toByteArray(), ContentType.APPLICATION_JSON);
        } catch (IOException ex) {
            logger.error("Monitoring datastore at " + baseUrl + " is not reachable: " + ex.getMessage());
            return null;
        }
    }

    public void call(final String url, final String method, final String json) {
        // Sends a JSON body, or none when json is null, and consumes the response without reading
        // it, so only the effect on the server matters here.
        HttpEntity r = call(url, method, null, json != null ? new ByteArrayEntity(json.getBytes(StandardCharsets.UTF_8), ContentType.APPLICATION_JSON) : null);
        if (r != null) {
            try {
                EntityUtils.consume(r);
            } catch (IOException e) {
                logger.debug(e.getMessage());
            }
        }
    }

    public boolean documentExists(final String index) {
        return indexExists(index);
    }

    public boolean indexExists(final String index) {
        try {
            // HEAD returns no body, so only the status counts: 200 means it exists, and any other
            // status or a connection failure gives false.
            return send("HEAD", "/" + enc(index), null).status == 200;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean documentExists(final String index, final String id) {
        try {
            return send("HEAD", "/" + enc(index) + "/_doc/" + enc(id), null).status == 200;
        } catch (IOException e) {
            return false;
        }
    }

    /** kind is _search or _count; the query is the request body. */
    public String query(final String index, final String query, final String kind) {
        try {
            // kind gets a leading underscore when it lacks one, so search and _search name the
            // same endpoint. The body is returned whatever the status, so a caller may get an
            // error document instead of results; it is null only when the server can't be reached.
            Response r = send("POST", "/" + enc(index) + "/" + (kind.startsWith("_") ? kind : "_" + kind), query);
            return r.body;
        } catch (IOException e) {
            logger.error("Monitoring datastore at " + baseUrl + " is not reachable: " + e.getMessage());
            return null;
        }
    }

    private String updatePath(String index, String id) {
        return "/" + enc(index) + "/_update/" + enc(id);
    }

    /** json holds the fields to change. */
    public void update(final String index, final String id, final String json) {
        // Wraps the fields as {"doc": fields} so only those fields change; when the document does
        // not exist the server refuses, and write logs it.
        write("POST", updatePath(index, id), "{\"doc\":" + json + "}");
    }

    public void update(final Map<String, Object> o, final String index, final String id) {
        update(index, id, json(o));
    }

    public void updateDocument(final String index, final String id, final String json, final Map<String, Object> params) {
        // Without params, json is merged as a partial document; with params, json is taken as a
        // painless script source instead.
        if (params == null || params.isEmpty()) {
            update(index, id, json);
        } else {
            update(index, id, json, params);
        }
    }

    public void update(final String index, final String id, final String script, final Map<String, Object> params) {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("script", script(script, params));
        write("POST", updatePath(index, id), json(body));
    }

    public void upsert(final String index, final String id, String json) {
        // doc_as_upsert makes the server create the document from the same fields when it does not
        // exist yet.
        write("POST", updatePath(index, id), "{\"doc\":" + json + ",\"doc_as_upsert\":true}");
    }

    public void scriptedUpsert(final String index, final String id, final String script,
                               final Map<String, Object> params, final Map<String, Object> upsertDoc) {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("scripted_upsert", true);
        body.put("script", script(script, params));
        // With scripted_upsert, the script runs even for a new document, starting from this upsert
        // document, or from an empty one when none is given.
        body.put("upsert", upsertDoc != null ? upsertDoc : new HashMap<String, Object>());
        write("POST", updatePath(index, id), json(body));
    }

    private static Map<String, Object> script(String source, Map<String, Object> params) {
        Map<String, Object> s = new LinkedHashMap<String, Object>();
        s.put("source", source);
        s.put("lang", "painless");
        // Always sends a params object, empty when none is given, so a script that reads params
        // finds it present.
        s.put("params", params != null ? params : new HashMap<String, Object>());
        return s;
    }
}

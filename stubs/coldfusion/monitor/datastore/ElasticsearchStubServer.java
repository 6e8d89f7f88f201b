package coldfusion.monitor.datastore;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Elasticsearch server that holds the monitoring records (that server can't be
 * had here). A small HTTP server on localhost, on the JDK's com.sun.net.httpserver, that keeps the
 * documents in memory and answers the part of the REST API the monitoring client uses: index
 * (PUT/POST /index/_doc[/id]), get, head and delete of a document, _update with a partial doc,
 * doc_as_upsert, upsert and scripted updates (a painless script with params: the statements,
 * loops, conditions and list and map calls the monitor's update scripts use are interpreted), and
 * _search/_count with match_all, term, match and bool queries. Run it with
 * "java coldfusion.monitor.datastore.ElasticsearchStubServer [port]" (default 9200).
 */
public class ElasticsearchStubServer {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final Map<String, Map<String, Map<String, Object>>> indexes = new LinkedHashMap<>();
    private final HttpServer server;

    public ElasticsearchStubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        ElasticsearchStubServer s = new ElasticsearchStubServer(args.length > 0 ? Integer.parseInt(args[0]) : 9200);
        s.start();
        System.out.println("Monitoring datastore stand-in at " + s.getUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** The stored document, or null. */
    public synchronized Map<String, Object> getSource(String index, String id) {
        Map<String, Map<String, Object>> docs = indexes.get(index);
        return docs != null ? docs.get(id) : null;
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        int status;
        Object reply;
        try {
            String method = ex.getRequestMethod();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            List<String> parts = new ArrayList<>();
            for (String p : ex.getRequestURI().getRawPath().split("/")) {
                if (!p.isEmpty()) {
                    parts.add(URLDecoder.decode(p, StandardCharsets.UTF_8));
                }
            }
            Object[] r;
            synchronized (this) {
                r = route(method, parts, body.isEmpty() ? null : JSON.readValue(body, Map.class));
            }
            status = (Integer) r[0];
            reply = r[1];
        } catch (ScriptException e) {
            status = 400;
            reply = error("script_exception", e.getMessage());
        } catch (RuntimeException | IOException e) {
            status = 400;
            reply = error("parse_exception", String.valueOf(e.getMessage()));
        }
        byte[] out = JSON.writeValueAsBytes(reply);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(out);
            }
        }
        ex.close();
    }

    private static Map<String, Object> error(String type, String reason) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("type", type);
        e.put("reason", reason);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", e);
        return m;
    }

    private Object[] route(String method, List<String> p, Map body) {
        if (p.isEmpty()) {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("name", "monitoring-datastore-stub");
            info.put("cluster_name", "monitoring-stub");
            info.put("version", Map.of("number", "8.0.0"));
            return new Object[] {200, info};
        }
        String index = p.get(0);
        Map<String, Map<String, Object>> docs = indexes.get(index);
        if (p.size() == 1) {
            if ("PUT".equals(method)) {
                indexes.putIfAbsent(index, new LinkedHashMap<>());
                return new Object[] {200, Map.of("acknowledged", true, "index", index)};
            }
            if ("DELETE".equals(method)) {
                return indexes.remove(index) != null ? new Object[] {200, Map.of("acknowledged", true)}
                        : new Object[] {404, error("index_not_found_exception", "no such index [" + index + "]")};
            }
            return docs != null ? new Object[] {200, Map.of(index, Map.of())}
                    : new Object[] {404, error("index_not_found_exception", "no such index [" + index + "]")};
        }
        String op = p.get(1);
        String id = p.size() > 2 ? p.get(2) : null;
        switch (op) {
            case "_doc":
                if (("PUT".equals(method) || "POST".equals(method))) {
                    if (body == null) {
                        throw new IllegalArgumentException("request body is required");
                    }
                    return store(index, id != null ? id : UUID.randomUUID().toString(), body);
                }
                if (id == null) {
                    break;
                }
                Map<String, Object> src = docs != null ? docs.get(id) : null;
                if ("DELETE".equals(method)) {
                    if (src != null) {
                        docs.remove(id);
                    }
                    return new Object[] {src != null ? 200 : 404, result(index, id, src != null ? "deleted" : "not_found")};
                }
                Map<String, Object> got = new LinkedHashMap<>();
                got.put("_index", index);
                got.put("_id", id);
                got.put("found", src != null);
                if (src != null) {
                    got.put("_source", src);
                }
                return new Object[] {src != null ? 200 : 404, got};
            case "_update":
                if (id == null || body == null) {
                    break;
                }
                return update(index, id, body);
            case "_search":
            case "_count":
                return search(docs, index, body, "_count".equals(op));
            default:
        }
        return new Object[] {400, error("illegal_argument_exception", "unsupported: " + method + " /" + String.join("/", p))};
    }

    private static Map<String, Object> result(String index, String id, String result) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("_index", index);
        m.put("_id", id);
        m.put("result", result);
        return m;
    }

    private Object[] store(String index, String id, Map<String, Object> source) {
        Map<String, Map<String, Object>> docs = indexes.computeIfAbsent(index, k -> new LinkedHashMap<>());
        boolean existed = docs.put(id, source) != null;
        return new Object[] {existed ? 200 : 201, result(index, id, existed ? "updated" : "created")};
    }

    private Object[] update(String index, String id, Map body) {
        Map<String, Object> src = getSource(index, id);
        boolean created = false;
        if (src == null) {
            if (Boolean.TRUE.equals(body.get("doc_as_upsert")) && body.get("doc") != null) {
                return store(index, id, (Map) body.get("doc"));
            }
            if (body.get("upsert") == null) {
                return new Object[] {404, error("document_missing_exception", "[" + id + "]: document missing")};
            }
            src = (Map) body.get("upsert");
            created = true;
            if (!Boolean.TRUE.equals(body.get("scripted_upsert"))) {
                return store(index, id, src);
            }
        }
        if (body.get("doc") != null) {
            src.putAll((Map) body.get("doc"));
        } else if (body.get("script") != null) {
            Object s = body.get("script");
            String source = s instanceof String ? (String) s : (String) ((Map) s).get("source");
            Map params = s instanceof Map && ((Map) s).get("params") != null ? (Map) ((Map) s).get("params") : new HashMap<>();
            Map<String, Object> ctx = new HashMap<>();
            ctx.put("_source", src);
            ctx.put("op", created ? "create" : "index");
            Map<String, Object> vars = new HashMap<>();
            vars.put("ctx", ctx);
            vars.put("params", params);
            new Script(source).run(vars);
            if ("delete".equals(ctx.get("op"))) {
                indexes.get(index).remove(id);
                return new Object[] {200, result(index, id, "deleted")};
            }
            if ("noop".equals(ctx.get("op"))) {
                return new Object[] {200, result(index, id, "noop")};
            }
            src = (Map) ctx.get("_source");
        } else {
            throw new IllegalArgumentException("an update needs doc or script");
        }
        store(index, id, src);
        return new Object[] {created ? 201 : 200, result(index, id, created ? "created" : "updated")};
    }

    private Object[] search(Map<String, Map<String, Object>> docs, String index, Map body, boolean count) {
        Map query = body != null && body.get("query") != null ? (Map) body.get("query") : Map.of("match_all", Map.of());
        int size = body != null && body.get("size") instanceof Number ? ((Number) body.get("size")).intValue() : 10;
        List<Object> hits = new ArrayList<>();
        int total = 0;
        if (docs != null) {
            for (Map.Entry<String, Map<String, Object>> d : docs.entrySet()) {
                if (matches(query, d.getValue())) {
                    total++;
                    if (hits.size() < size) {
                        Map<String, Object> h = result(index, d.getKey(), null);
                        h.remove("result");
                        h.put("_source", d.getValue());
                        hits.add(h);
                    }
                }
            }
        }
        if (count) {
            return new Object[] {200, Map.of("count", total)};
        }
        Map<String, Object> h = new LinkedHashMap<>();
        h.put("total", Map.of("value", total, "relation", "eq"));
        h.put("hits", hits);
        return new Object[] {200, Map.of("took", 0, "timed_out", false, "hits", h)};
    }

    private static boolean matches(Map query, Map<String, Object> doc) {
        if (query.containsKey("match_all")) {
            return true;
        }
        if (query.containsKey("term") || query.containsKey("match")) {
            Map<String, Object> t = (Map) (query.containsKey("term") ? query.get("term") : query.get("match"));
            for (Map.Entry<String, Object> e : t.entrySet()) {
                Object want = e.getValue() instanceof Map && ((Map) e.getValue()).containsKey("value") ? ((Map) e.getValue()).get("value")
                        : e.getValue() instanceof Map ? ((Map) e.getValue()).get("query") : e.getValue();
                Object have = field(doc, e.getKey().endsWith(".keyword") ? e.getKey().substring(0, e.getKey().length() - 8) : e.getKey());
                if (!Script.same(have, want)) {
                    return false;
                }
            }
            return true;
        }
        if (query.containsKey("bool")) {
            Map b = (Map) query.get("bool");
            for (String k : new String[] {"must", "filter"}) {
                for (Object q : asList(b.get(k))) {
                    if (!matches((Map) q, doc)) {
                        return false;
                    }
                }
            }
            for (Object q : asList(b.get("must_not"))) {
                if (matches((Map) q, doc)) {
                    return false;
                }
            }
            return true;
        }
        throw new IllegalArgumentException("unsupported query " + query.keySet());
    }

    private static List<Object> asList(Object o) {
        return o == null ? List.of() : o instanceof List ? (List) o : List.of(o);
    }

    private static Object field(Map<String, Object> doc, String path) {
        Object v = doc;
        for (String f : path.split("\\.")) {
            v = v instanceof Map ? ((Map) v).get(f) : null;
        }
        return v;
    }

    // ------------------------------------------------------------------ painless subset

    /** A fault in an update script. */
    static class ScriptException extends RuntimeException {
        ScriptException(String message) {
            super(message);
        }
    }

    private static final class Break extends RuntimeException {
        Break() {
            super(null, null, false, false);
        }
    }

    /** One script: parsed into nested lists on construction, then run over ctx and params. */
    static final class Script {
        private final List<String> tok = new ArrayList<>();
        private int pos;
        private final List<Object> program = new ArrayList<>();

        Script(String source) {
            tokenize(source);
            while (pos < tok.size()) {
                program.add(statement());
            }
        }

        void run(Map<String, Object> vars) {
            try {
                for (Object s : program) {
                    exec(s, vars);
                }
            } catch (Break b) {
                throw new ScriptException("break outside a loop");
            }
        }

        private void tokenize(String s) {
            int i = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (Character.isLetter(c) || c == '_') {
                    int j = i;
                    while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_')) {
                        j++;
                    }
                    tok.add(s.substring(i, j));
                    i = j;
                } else if (Character.isDigit(c)) {
                    int j = i;
                    while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                        j++;
                    }
                    tok.add("#" + s.substring(i, j));
                    i = j;
                } else if (c == '\'' || c == '"') {
                    int j = s.indexOf(c, i + 1);
                    if (j == -1) {
                        throw new ScriptException("unclosed string");
                    }
                    tok.add("$" + s.substring(i + 1, j));
                    i = j + 1;
                } else {
                    String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                    if (List.of("==", "!=", "<=", ">=", "&&", "||", "+=", "-=", "++", "--").contains(two)) {
                        tok.add(two);
                        i += 2;
                    } else {
                        tok.add(String.valueOf(c));
                        i++;
                    }
                }
            }
        }

        private String peek() {
            return pos < tok.size() ? tok.get(pos) : "";
        }

        private boolean accept(String t) {
            if (peek().equals(t)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String t) {
            if (!accept(t)) {
                throw new ScriptException("expected " + t + " at token " + pos + " (" + peek() + ")");
            }
        }

        // statements: {"block", list} {"if", c, a, b} {"each", var, expr, body}
        // {"for", init, cond, update, body} {"def", name, expr} {"break"} {"expr", e}
        private Object statement() {
            Object s;
            if (accept(";")) {
                return List.of("block", List.of());
            }
            if (accept("{")) {
                List<Object> body = new ArrayList<>();
                while (!accept("}")) {
                    if (pos >= tok.size()) {
                        throw new ScriptException("missing }");
                    }
                    body.add(statement());
                }
                return List.of("block", body);
            }
            if (accept("if")) {
                expect("(");
                Object c = expr();
                expect(")");
                Object a = statement();
                Object b = accept("else") ? statement() : List.of("block", List.of());
                return List.of("if", c, a, b);
            }
            if (accept("for")) {
                expect("(");
                if ((peek().equals("def") || isType(peek())) && pos + 2 < tok.size() && tok.get(pos + 2).equals(":")) {
                    pos++;
                    String var = tok.get(pos++);
                    expect(":");
                    Object e = expr();
                    expect(")");
                    return List.of("each", var, e, statement());
                }
                Object init = simple();
                expect(";");
                Object cond = expr();
                expect(";");
                Object upd = simple();
                expect(")");
                return List.of("for", init, cond, upd, statement());
            }
            if (accept("break")) {
                s = List.of("break");
            } else {
                s = simple();
            }
            accept(";");
            return s;
        }

        private static boolean isType(String t) {
            return List.of("int", "long", "double", "String", "boolean", "Map", "List", "var").contains(t);
        }

        private Object simple() {
            if (peek().equals("def") || isType(peek()) && pos + 1 < tok.size() && Character.isLetter(tok.get(pos + 1).charAt(0))) {
                pos++;
                String name = tok.get(pos++);
                expect("=");
                return List.of("def", name, expr());
            }
            return List.of("expr", expr());
        }

        // expressions: {"lit", v} {"var", n} {"get", obj, name} {"idx", obj, i} {"call", obj, name, args}
        // {"new", type} {"bin", op, a, b} {"not", a} {"neg", a} {"set", op, target, value} {"inc", op, target}
        private Object expr() {
            Object left = or();
            String t = peek();
            if (t.equals("=") || t.equals("+=") || t.equals("-=")) {
                pos++;
                return List.of("set", t, left, expr());
            }
            return left;
        }

        private Object or() {
            Object a = and();
            while (accept("||")) {
                a = List.of("bin", "||", a, and());
            }
            return a;
        }

        private Object and() {
            Object a = eq();
            while (accept("&&")) {
                a = List.of("bin", "&&", a, eq());
            }
            return a;
        }

        private Object eq() {
            Object a = rel();
            while (peek().equals("==") || peek().equals("!=")) {
                a = List.of("bin", tok.get(pos++), a, rel());
            }
            return a;
        }

        private Object rel() {
            Object a = add();
            while (List.of("<", ">", "<=", ">=").contains(peek())) {
                a = List.of("bin", tok.get(pos++), a, add());
            }
            return a;
        }

        private Object add() {
            Object a = mul();
            while (peek().equals("+") || peek().equals("-")) {
                a = List.of("bin", tok.get(pos++), a, mul());
            }
            return a;
        }

        private Object mul() {
            Object a = unary();
            while (List.of("*", "/", "%").contains(peek())) {
                a = List.of("bin", tok.get(pos++), a, unary());
            }
            return a;
        }

        private Object unary() {
            if (accept("!")) {
                return List.of("not", unary());
            }
            if (accept("-")) {
                return List.of("neg", unary());
            }
            return postfix();
        }

        private Object postfix() {
            Object a = primary();
            while (true) {
                if (accept(".")) {
                    String name = tok.get(pos++);
                    if (accept("(")) {
                        List<Object> args = new ArrayList<>();
                        if (!accept(")")) {
                            do {
                                args.add(expr());
                            } while (accept(","));
                            expect(")");
                        }
                        a = List.of("call", a, name, args);
                    } else {
                        a = List.of("get", a, name);
                    }
                } else if (accept("[")) {
                    Object i = expr();
                    expect("]");
                    a = List.of("idx", a, i);
                } else if (peek().equals("++") || peek().equals("--")) {
                    a = List.of("inc", tok.get(pos++), a);
                } else {
                    return a;
                }
            }
        }

        private Object primary() {
            String t = peek();
            pos++;
            if (t.equals("(")) {
                Object e = expr();
                expect(")");
                return e;
            }
            if (t.equals("new")) {
                String type = tok.get(pos++);
                expect("(");
                expect(")");
                return List.of("new", type);
            }
            if (t.startsWith("#")) {
                String n = t.substring(1);
                return List.of("lit", n.contains(".") ? (Object) Double.valueOf(n) : (Object) Long.valueOf(n));
            }
            if (t.startsWith("$")) {
                return List.of("lit", t.substring(1));
            }
            if (t.equals("true") || t.equals("false")) {
                return List.of("lit", Boolean.valueOf(t));
            }
            if (t.equals("null")) {
                return List.of("lit", "\u0000null");
            }
            if (!t.isEmpty() && (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_')) {
                return List.of("var", t);
            }
            throw new ScriptException("unexpected token " + t);
        }

        private void exec(Object node, Map<String, Object> vars) {
            List n = (List) node;
            switch ((String) n.get(0)) {
                case "block":
                    for (Object s : (List) n.get(1)) {
                        exec(s, vars);
                    }
                    break;
                case "if":
                    exec(truth(eval(n.get(1), vars)) ? n.get(2) : n.get(3), vars);
                    break;
                case "each": {
                    Object coll = eval(n.get(2), vars);
                    Iterable<?> items = coll instanceof Map ? ((Map) coll).entrySet() : (Iterable<?>) coll;
                    try {
                        for (Object item : new ArrayList<Object>((java.util.Collection) toCollection(items))) {
                            vars.put((String) n.get(1), item);
                            exec(n.get(3), vars);
                        }
                    } catch (Break b) {
                        // leaves the loop
                    }
                    break;
                }
                case "for":
                    try {
                        for (exec(n.get(1), vars); truth(eval(n.get(2), vars)); exec(n.get(3), vars)) {
                            exec(n.get(4), vars);
                        }
                    } catch (Break b) {
                        // leaves the loop
                    }
                    break;
                case "def":
                    vars.put((String) n.get(1), eval(n.get(2), vars));
                    break;
                case "break":
                    throw new Break();
                default:
                    eval(n.get(1), vars);
            }
        }

        private static java.util.Collection<?> toCollection(Iterable<?> it) {
            List<Object> l = new ArrayList<>();
            it.forEach(l::add);
            return l;
        }

        private Object eval(Object node, Map<String, Object> vars) {
            List n = (List) node;
            switch ((String) n.get(0)) {
                case "lit":
                    return "\u0000null".equals(n.get(1)) ? null : n.get(1);
                case "var":
                    if (!vars.containsKey(n.get(1))) {
                        throw new ScriptException("unknown variable " + n.get(1));
                    }
                    return vars.get(n.get(1));
                case "get": {
                    Object o = eval(n.get(1), vars);
                    if (o instanceof Map) {
                        return ((Map) o).get(n.get(2));
                    }
                    if (o instanceof List && "length".equals(n.get(2))) {
                        return (long) ((List) o).size();
                    }
                    throw new ScriptException("cannot read ." + n.get(2) + " of " + (o == null ? "null" : o.getClass().getSimpleName()));
                }
                case "idx": {
                    Object o = eval(n.get(1), vars);
                    Object i = eval(n.get(2), vars);
                    return o instanceof List ? ((List) o).get(((Number) i).intValue()) : ((Map) o).get(i);
                }
                case "call":
                    return call(eval(n.get(1), vars), (String) n.get(2), (List) n.get(3), vars);
                case "new":
                    return ((String) n.get(1)).endsWith("Map") ? new LinkedHashMap<>() : new ArrayList<>();
                case "not":
                    return !truth(eval(n.get(1), vars));
                case "neg":
                    return arith("-", 0L, eval(n.get(1), vars));
                case "set": {
                    Object v = eval(n.get(3), vars);
                    if (!"=".equals(n.get(1))) {
                        v = arith(((String) n.get(1)).substring(0, 1), eval(n.get(2), vars), v);
                    }
                    assign(n.get(2), v, vars);
                    return v;
                }
                case "inc": {
                    Object old = eval(n.get(2), vars);
                    assign(n.get(2), arith("++".equals(n.get(1)) ? "+" : "-", old, 1L), vars);
                    return old;
                }
                default: {
                    String op = (String) n.get(1);
                    if (op.equals("&&")) {
                        return truth(eval(n.get(2), vars)) && truth(eval(n.get(3), vars));
                    }
                    if (op.equals("||")) {
                        return truth(eval(n.get(2), vars)) || truth(eval(n.get(3), vars));
                    }
                    Object a = eval(n.get(2), vars);
                    Object b = eval(n.get(3), vars);
                    switch (op) {
                        case "==":
                            return same(a, b);
                        case "!=":
                            return !same(a, b);
                        case "<":
                            return num(a).doubleValue() < num(b).doubleValue();
                        case ">":
                            return num(a).doubleValue() > num(b).doubleValue();
                        case "<=":
                            return num(a).doubleValue() <= num(b).doubleValue();
                        case ">=":
                            return num(a).doubleValue() >= num(b).doubleValue();
                        default:
                            return arith(op, a, b);
                    }
                }
            }
        }

        private void assign(Object target, Object v, Map<String, Object> vars) {
            List t = (List) target;
            switch ((String) t.get(0)) {
                case "var":
                    vars.put((String) t.get(1), v);
                    return;
                case "get": {
                    Object o = eval(t.get(1), vars);
                    if (!(o instanceof Map)) {
                        throw new ScriptException("cannot set ." + t.get(2) + " of a non-map");
                    }
                    ((Map) o).put(t.get(2), v);
                    return;
                }
                case "idx": {
                    Object o = eval(t.get(1), vars);
                    Object i = eval(t.get(2), vars);
                    if (o instanceof List) {
                        ((List) o).set(((Number) i).intValue(), v);
                    } else {
                        ((Map) o).put(i, v);
                    }
                    return;
                }
                default:
                    throw new ScriptException("cannot assign to " + t.get(0));
            }
        }

        private Object call(Object o, String m, List argNodes, Map<String, Object> vars) {
            List<Object> a = new ArrayList<>();
            for (Object x : argNodes) {
                a.add(eval(x, vars));
            }
            if (o instanceof List) {
                List l = (List) o;
                switch (m) {
                    case "add":
                        if (a.size() == 2) {
                            l.add(num(a.get(0)).intValue(), a.get(1));
                            return null;
                        }
                        return l.add(a.get(0));
                    case "addAll":
                        return l.addAll((java.util.Collection) a.get(0));
                    case "get":
                        return l.get(num(a.get(0)).intValue());
                    case "set":
                        return l.set(num(a.get(0)).intValue(), a.get(1));
                    case "remove":
                        return a.get(0) instanceof Number ? l.remove(((Number) a.get(0)).intValue()) : l.remove(a.get(0));
                    case "size":
                        return (long) l.size();
                    case "isEmpty":
                        return l.isEmpty();
                    case "contains":
                        return l.contains(a.get(0));
                    case "clear":
                        l.clear();
                        return null;
                    default:
                }
            } else if (o instanceof Map) {
                Map mp = (Map) o;
                switch (m) {
                    case "containsKey":
                        return mp.containsKey(a.get(0));
                    case "get":
                        return mp.get(a.get(0));
                    case "put":
                        return mp.put(a.get(0), a.get(1));
                    case "remove":
                        return mp.remove(a.get(0));
                    case "size":
                        return (long) mp.size();
                    case "isEmpty":
                        return mp.isEmpty();
                    case "getOrDefault":
                        return mp.getOrDefault(a.get(0), a.get(1));
                    default:
                }
            } else if (o instanceof String) {
                switch (m) {
                    case "equals":
                        return o.equals(a.get(0));
                    case "length":
                        return (long) ((String) o).length();
                    case "isEmpty":
                        return ((String) o).isEmpty();
                    default:
                }
            }
            throw new ScriptException("unsupported method " + m + " on " + (o == null ? "null" : o.getClass().getSimpleName()));
        }

        private static boolean truth(Object o) {
            if (o instanceof Boolean) {
                return (Boolean) o;
            }
            throw new ScriptException("not a boolean: " + o);
        }

        private static Number num(Object o) {
            if (o instanceof Number) {
                return (Number) o;
            }
            throw new ScriptException("not a number: " + o);
        }

        static boolean same(Object a, Object b) {
            if (a instanceof Number && b instanceof Number) {
                return ((Number) a).doubleValue() == ((Number) b).doubleValue();
            }
            return a == null ? b == null : a.equals(b);
        }

        private static Object arith(String op, Object a, Object b) {
            if ("+".equals(op) && (a instanceof String || b instanceof String)) {
                return String.valueOf(a) + b;
            }
            Number x = num(a);
            Number y = num(b);
            boolean integral = !(x instanceof Double || x instanceof Float || y instanceof Double || y instanceof Float);
            switch (op) {
                case "+":
                    return integral ? (Object) (x.longValue() + y.longValue()) : (Object) (x.doubleValue() + y.doubleValue());
                case "-":
                    return integral ? (Object) (x.longValue() - y.longValue()) : (Object) (x.doubleValue() - y.doubleValue());
                case "*":
                    return integral ? (Object) (x.longValue() * y.longValue()) : (Object) (x.doubleValue() * y.doubleValue());
                case "/":
                    return integral ? (Object) (x.longValue() / y.longValue()) : (Object) (x.doubleValue() / y.doubleValue());
                case "%":
                    return integral ? (Object) (x.longValue() % y.longValue()) : (Object) (x.doubleValue() % y.doubleValue());
                default:
                    throw new ScriptException("unknown operator " + op);
            }
        }
    }
}

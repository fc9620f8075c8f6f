package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend web services (stubs/, not part of the app). It listens on
 * 127.0.0.1 at the port given by the setting backend.port (0 picks a free one), reads its users
 * and geozones from the JSON data file given by backend.data (default stubs/backend/data.json),
 * keeps every request it receives (readable through received() and GET /_received) and answers
 * from what it holds. The endpoints live in SessionEndpoints, MailEndpoints and GeoZoneEndpoints.
 */
public class BackendServer {

    /** One request as received: its endpoint name, path, and query and form fields. */
    public static class Request {
        public final String endpoint;
        public final String path;
        public final Map<String, String> params;
        public final Matcher match;
        /** The raw query string ("" when none). */
        public String query = "";

        Request(String endpoint, String path, Map<String, String> params, Matcher match) {
            this.endpoint = endpoint;
            this.path = path;
            this.params = params;
            this.match = match;
        }

        public String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        public JSONObject toJson() {
            return new JSONObject(params);
        }
    }

    /** An answer: status, content type and body. */
    public static class Response {
        final int status;
        final String contentType;
        final String body;

        public Response(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(Object body) {
            return new Response(200, "application/json; charset=utf-8", body.toString());
        }

        /** The XML envelope of an ASMX method: {@code <tag xmlns="http://tempuri.org/">text</tag>}. */
        public static Response asmx(String tag, String text) {
            String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            return new Response(200, "text/xml; charset=utf-8",
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<" + tag + " xmlns=\"http://tempuri.org/\">"
                            + escaped + "</" + tag + ">");
        }
    }

    public interface Endpoint {
        Response handle(Request request) throws Exception;
    }

    private static class Route {
        final String name;
        final Pattern pattern;
        final Endpoint endpoint;

        Route(String name, Pattern pattern, Endpoint endpoint) {
            this.name = name;
            this.pattern = pattern;
            this.endpoint = endpoint;
        }
    }

    private final HttpServer server;
    private final List<Route> routes = new ArrayList<>();
    private final List<Request> received = new CopyOnWriteArrayList<>();
    public final JSONObject data;

    public BackendServer(int port, String dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        route("probe", "/", request -> new Response(200, "text/plain", "OK"));
        route("received", "/_received", request -> {
            List<Object> all = new ArrayList<>();
            for (Request r : received) {
                all.add(new JSONObject().put("endpoint", r.endpoint).put("path", r.path).put("params", r.toJson()));
            }
            return Response.json(new org.json.JSONArray(all));
        });
        SessionEndpoints.register(this);
        MailEndpoints.register(this);
        GeoZoneEndpoints.register(this);
    }

    /** The server from the settings backend.port and backend.data, started. */
    public static BackendServer start() throws IOException, JSONException {
        BackendServer backend = new BackendServer(Integer.getInteger("backend.port", 8089),
                System.getProperty("backend.data", "stubs/backend/data.json"));
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    /** http://127.0.0.1:port, the host the app's session points at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds an endpoint for the paths that match pathRegex whole. */
    public void route(String name, String pathRegex, Endpoint endpoint) {
        routes.add(new Route(name, Pattern.compile(pathRegex), endpoint));
    }

    /** Appends item to the list of that name in data, where a run can read it back. */
    public void keep(String list, Object item) throws JSONException {
        synchronized (data) {
            if (!data.has(list)) data.put(list, new org.json.JSONArray());
            data.getJSONArray(list).put(item);
        }
    }

    /** The requests received so far by the endpoint of that name, oldest first. */
    public List<Request> received(String endpoint) {
        List<Request> list = new ArrayList<>();
        for (Request r : received) {
            if (r.endpoint.equals(endpoint)) list.add(r);
        }
        return Collections.unmodifiableList(list);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
            response = new Response(404, "text/plain", "Not found");
            for (Route route : routes) {
                Matcher matcher = route.pattern.matcher(path);
                if (matcher.matches()) {
                    Request request = new Request(route.name, path, params, matcher);
                    if (exchange.getRequestURI().getRawQuery() != null) request.query = exchange.getRequestURI().getRawQuery();
                    if (!route.name.equals("received")) received.add(request);
                    response = route.endpoint.handle(request);
                    break;
                }
            }
        } catch (Exception e) {
            response = new Response(500, "text/plain", String.valueOf(e));
        }
        byte[] body = response.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** Runs the server until the process ends: java backend.BackendServer */
    public static void main(String[] args) throws Exception {
        BackendServer backend = start();
        System.out.println("Backend stand-in on " + backend.url());
    }
}

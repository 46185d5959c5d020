// Stand-in for the Google Drive v3 REST service, for runs on this machine: an HTTP server on 127.0.0.1
// holding files in memory and answering the part of Drive v3 that DriveSync uses through the Drive client
// (list with q/fields/pageSize/pageToken, create with metadata or with the client's resumable upload,
// delete, emptyTrash, get and alt=media download). Point the client's root URL at getUrl().
package app.drive.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

public class DriveStubServer {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final String FILES = "/drive/v3/files";
    private static final String UPLOAD = "/upload/drive/v3/files";

    /** Files in creation order, by id; the contents of those that have any. */
    private final Map<String, JsonObject> files = new LinkedHashMap<>();
    private final Map<String, byte[]> contents = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private HttpServer server;

    /** A resumable upload under way: its metadata, media type, requested fields and the bytes so far. */
    private static class Upload {
        JsonObject meta;
        String type;
        String fields;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    /** Starts listening on 127.0.0.1; port 0 picks a free port. */
    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The root URL to give the Drive client. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath().replaceFirst("^/download/", "/");
            Map<String, String> params = new HashMap<>();
            String rawQuery = ex.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            InputStream in = ex.getRequestBody();
            if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            byte[] body = in.readAllBytes();
            // Any Authorization header is accepted here, whereas Drive checks the token and
            // answers 401 when it is invalid or expired.
            if (ex.getRequestHeaders().getFirst("Authorization") == null) {
                error(ex, 401, "Login Required");
                return;
            }
            synchronized (this) {
                route(ex, method, path, params, body);
            }
        } catch (RuntimeException e) {
            error(ex, 400, "Invalid Value: " + e.getMessage());
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path, Map<String, String> params, byte[] body)
            throws IOException {
        String fields = params.get("fields");
        if (path.equals(FILES) && method.equals("GET")) {
            list(ex, params);
        } else if (path.equals(FILES) && method.equals("POST")) {
            send(ex, 200, select(create(json(body), null, null), fields, "kind,id,name,mimeType"));
        } else if (path.equals(FILES + "/trash") && method.equals("DELETE")) {
            for (String id : new ArrayList<>(files.keySet())) {
                if (files.containsKey(id) && files.get(id).get("trashed").getAsBoolean()) {
                    delete(id);
                }
            }
            send(ex, 204, null);
        } else if (path.startsWith(FILES + "/")) {
            String id = URLDecoder.decode(path.substring(FILES.length() + 1), "UTF-8");
            if (!files.containsKey(id)) {
                error(ex, 404, "File not found: " + id + ".");
            } else if (method.equals("DELETE")) {
                delete(id);
                send(ex, 204, null);
            } else if ("media".equals(params.get("alt"))) {
                download(ex, id);
            } else {
                // Any other method on an existing id, PATCH included, comes back as that file's
                // metadata with nothing changed, whereas Drive's files.update applies the change.
                // So here a file's trashed flag can only be set in its metadata at creation.
                send(ex, 200, select(files.get(id), fields, "kind,id,name,mimeType"));
            }
        } else if (path.equals(UPLOAD) && method.equals("POST") && "resumable".equals(params.get("uploadType"))) {
            Upload upload = new Upload();
            upload.meta = json(body);
            upload.type = ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
            upload.fields = fields;
            String uploadId = UUID.randomUUID().toString();
            uploads.put(uploadId, upload);
            ex.getResponseHeaders().set("Location", getUrl() + UPLOAD.substring(1) + "?uploadType=resumable&upload_id=" + uploadId);
            send(ex, 200, null);
        } else if (path.equals(UPLOAD) && method.equals("PUT") && uploads.containsKey(params.get("upload_id"))) {
            putChunk(ex, params.get("upload_id"), body);
        } else {
            error(ex, 404, "Not Found");
        }
    }

    /** Answers one page of the files that match q, in creation order. */
    private void list(HttpExchange ex, Map<String, String> params) throws IOException {
        Predicate<JsonObject> filter = params.containsKey("q") ? new Query(params.get("q")).parse() : f -> true;
        List<JsonObject> matches = new ArrayList<>();
        for (JsonObject file : files.values()) {
            if (filter.test(file)) {
                matches.add(file);
            }
        }
        String token = params.get("pageToken");
        // Page tokens here are plain offsets into the matching list, where Drive's are opaque. A
        // token kept while files are added or removed may skip or repeat entries.
        int from = token == null || token.isEmpty() ? 0 : Integer.parseInt(token);
        int size = params.containsKey("pageSize") ? Math.min(Integer.parseInt(params.get("pageSize")), 1000) : 100;
        int to = Math.min(from + size, matches.size());
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        if (to < matches.size()) {
            result.addProperty("nextPageToken", String.valueOf(to));
        }
        result.addProperty("incompleteSearch", false);
        JsonArray page = new JsonArray();
        for (JsonObject file : matches.subList(Math.min(from, to), to)) {
            page.add(file);
        }
        result.add("files", page);
        send(ex, 200, select(result, params.get("fields"),
                "kind,nextPageToken,incompleteSearch,files(kind,id,name,mimeType)"));
    }

    /** Stores a new file from its metadata (and content, if any); a parent that is no folder is refused. */
    private JsonObject create(JsonObject meta, String type, byte[] content) {
        JsonObject file = meta.deepCopy();
        String id = UUID.randomUUID().toString().replace("-", "");
        String now = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
        if (!file.has("parents")) {
            file.add("parents", new JsonArray());
            file.getAsJsonArray("parents").add("root");
        }
        for (JsonElement parent : file.getAsJsonArray("parents")) {
            JsonObject folder = files.get(parent.getAsString());
            if (!parent.getAsString().equals("root") && (folder == null || !FOLDER.equals(folder.get("mimeType").getAsString()))) {
                throw new IllegalArgumentException("parent " + parent.getAsString());
            }
        }
        file.addProperty("kind", "drive#file");
        // The id is always generated here, so an id given in the metadata is overwritten, whereas
        // Drive keeps one taken from generateIds.
        file.addProperty("id", id);
        if (!file.has("name")) {
            file.addProperty("name", "Untitled");
        }
        if (!file.has("mimeType")) {
            file.addProperty("mimeType", type != null ? type : "application/octet-stream");
        }
        if (!file.has("createdTime")) {
            file.addProperty("createdTime", now);
        }
        // modifiedTime is always set to now here, while Drive keeps a modifiedTime given on
        // create.
        file.addProperty("modifiedTime", now);
        if (!file.has("trashed")) {
            file.addProperty("trashed", false);
        }
        if (!FOLDER.equals(file.get("mimeType").getAsString())) {
            file.addProperty("size", String.valueOf(content == null ? 0 : content.length));
        }
        files.put(id, file);
        if (content != null) {
            contents.put(id, content);
        }
        return file;
    }

    /** Removes a file and, for a folder, everything below it. */
    private void delete(String id) {
        files.remove(id);
        contents.remove(id);
        for (String child : new ArrayList<>(files.keySet())) {
            JsonObject file = files.get(child);
            if (file != null && file.getAsJsonArray("parents").contains(new JsonPrimitive(id))) {
                delete(child);
            }
        }
    }

    /** Takes one chunk ("Content-Range: bytes a-b/total" or "bytes *\/total"); the last one creates the file. */
    private void putChunk(HttpExchange ex, String uploadId, byte[] body) throws IOException {
        Upload upload = uploads.get(uploadId);
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        String spec = range == null ? "*/*" : range.replaceFirst("^bytes ", "");
        String[] parts = spec.split("/");
        if (!parts[0].equals("*") && Long.parseLong(parts[0].split("-")[0]) == upload.data.size()) {
            upload.data.write(body);
        }
        if (!parts[1].equals("*") && upload.data.size() >= Long.parseLong(parts[1])) {
            uploads.remove(uploadId);
            send(ex, 200, select(create(upload.meta, upload.type, upload.data.toByteArray()), upload.fields,
                    "kind,id,name,mimeType"));
        } else {
            if (upload.data.size() > 0) {
                ex.getResponseHeaders().set("Range", "bytes=0-" + (upload.data.size() - 1));
            }
            send(ex, 308, null);
        }
    }

    /** Sends a file's content, or the part a "Range: bytes=a-b" header asks for. */
    private void download(HttpExchange ex, String id) throws IOException {
        if (FOLDER.equals(files.get(id).get("mimeType").getAsString())) {
            error(ex, 403, "Only files with binary content can be downloaded.");
            return;
        }
        byte[] data = contents.getOrDefault(id, new byte[0]);
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0;
        int to = data.length - 1;
        boolean partial = range != null && range.startsWith("bytes=") && data.length > 0;
        if (partial) {
            String[] bounds = range.substring(6).split("-", -1);
            from = Integer.parseInt(bounds[0]);
            to = bounds[1].isEmpty() ? to : (int) Math.min(Long.parseLong(bounds[1]), to);
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                error(ex, 416, "Requested range not satisfiable");
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        byte[] part = Arrays.copyOfRange(data, from, to + 1);
        ex.getResponseHeaders().set("Content-Type", files.get(id).get("mimeType").getAsString());
        ex.sendResponseHeaders(partial ? 206 : 200, part.length == 0 ? -1 : part.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(part);
        }
    }

    private static JsonObject json(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static void send(HttpExchange ex, int code, JsonElement json) throws IOException {
        if (json == null) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject wrapper = new JsonObject();
        wrapper.add("error", error);
        send(ex, code, wrapper);
    }

    /** Keeps only the members named by a fields mask such as "nextPageToken, files(id, parents)"; "*" keeps all. */
    private static JsonElement select(JsonElement value, String fields, String defaults) {
        return select(value, parseFields(fields == null || fields.isEmpty() ? defaults : fields, new int[]{0}));
    }

    @SuppressWarnings("unchecked")
    private static JsonElement select(JsonElement value, Map<String, Object> mask) {
        if (mask == null || mask.containsKey("*")) {
            return value;
        }
        if (value.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement item : value.getAsJsonArray()) {
                out.add(select(item, mask));
            }
            return out;
        }
        JsonObject out = new JsonObject();
        for (Map.Entry<String, Object> field : mask.entrySet()) {
            if (value.getAsJsonObject().has(field.getKey())) {
                out.add(field.getKey(), select(value.getAsJsonObject().get(field.getKey()),
                        (Map<String, Object>) field.getValue()));
            }
        }
        return out;
    }

    private static Map<String, Object> parseFields(String text, int[] pos) {
        Map<String, Object> mask = new LinkedHashMap<>();
        while (pos[0] < text.length() && text.charAt(pos[0]) != ')') {
            int start = pos[0];
            // Only commas and parentheses are understood here. The a/b nesting that Drive's fields
            // syntax also allows becomes one name such as "files/id", which matches no member and
            // selects nothing.
            while (pos[0] < text.length() && ",()".indexOf(text.charAt(pos[0])) < 0) {
                pos[0]++;
            }
            String name = text.substring(start, pos[0]).trim();
            Map<String, Object> sub = null;
            if (pos[0] < text.length() && text.charAt(pos[0]) == '(') {
                pos[0]++;
                sub = parseFields(text, pos);
                pos[0]++;
            }
            if (!name.isEmpty()) {
                mask.put(name, sub);
            }
            if (pos[0] < text.length() && text.charAt(pos[0]) == ',') {
                pos[0]++;
            }
        }
        return mask;
    }

    /**
     * A files.list query: comparisons "field = 'value'" (or != , or true/false), "'value' in parents",
     * joined by "and", "or", "not" and parentheses; "and" binds tighter than "or".
     */
    private static class Query {
        private final List<String> tokens = new ArrayList<>();
        private int pos;

        Query(String text) {
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder literal = new StringBuilder("'");
                    for (i++; text.charAt(i) != '\''; i++) {
                        literal.append(text.charAt(i) == '\\' ? text.charAt(++i) : text.charAt(i));
                    }
                    tokens.add(literal.toString());
                    i++;
                } else if (c == '(' || c == ')' || c == '=') {
                    tokens.add(String.valueOf(c));
                    i++;
                } else if (c == '!' && text.startsWith("!=", i)) {
                    tokens.add("!=");
                    i += 2;
                } else {
                    int start = i;
                    while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_')) {
                        i++;
                    }
                    if (start == i) {
                        throw new IllegalArgumentException("q at " + i);
                    }
                    tokens.add(text.substring(start, i));
                }
            }
        }

        Predicate<JsonObject> parse() {
            Predicate<JsonObject> result = or();
            if (pos != tokens.size()) {
                throw new IllegalArgumentException("q near " + tokens.get(pos));
            }
            return result;
        }

        private Predicate<JsonObject> or() {
            Predicate<JsonObject> left = and();
            while (accept("or")) {
                left = left.or(and());
            }
            return left;
        }

        private Predicate<JsonObject> and() {
            Predicate<JsonObject> left = term();
            while (accept("and")) {
                left = left.and(term());
            }
            return left;
        }

        private Predicate<JsonObject> term() {
            if (accept("not")) {
                return term().negate();
            }
            if (accept("(")) {
                Predicate<JsonObject> inner = or();
                expect(")");
                return inner;
            }
            String first = next();
            if (first.startsWith("'")) {
                expect("in");
                String field = next();
                JsonPrimitive value = new JsonPrimitive(first.substring(1));
                return f -> f.has(field) && f.get(field).isJsonArray() && f.getAsJsonArray(field).contains(value);
            }
            String op = next();
            String token = next();
            // Only = and != are taken here. Other operators Drive accepts, such as "name contains
            // 'x'", fail with 400 Invalid Value, and so does < or >, which the tokenizer already
            // refuses.
            if (!op.equals("=") && !op.equals("!=") || !token.startsWith("'") && !token.equals("true") && !token.equals("false")) {
                throw new IllegalArgumentException("q near " + first);
            }
            String value = token.startsWith("'") ? token.substring(1) : token;
            Predicate<JsonObject> equal = f -> f.has(first) && f.get(first).isJsonPrimitive()
                    && f.get(first).getAsString().equals(value);
            return op.equals("=") ? equal : equal.negate();
        }

        private boolean accept(String token) {
            if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(token)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String token) {
            if (!accept(token)) {
                throw new IllegalArgumentException("q: " + token + " expected");
            }
        }

        private String next() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("q ends early");
            }
            return tokens.get(pos++);
        }
    }
}

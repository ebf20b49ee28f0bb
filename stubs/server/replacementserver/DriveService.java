// Part of the replacement server (see ReplacementServer). Stands in for the Google Drive v3 REST API
// at www.googleapis.com, for the calls the app's Drive client (google-api-services-drive) makes:
// files.list (q with name terms, orderBy, fields, spaces), files.create (metadata, or a resumable
// upload), files.update as a resumable upload (the client sends PATCH as POST with
// X-HTTP-Method-Override), files.get for metadata and files.get with alt=media for the content.
// Files are kept for real in a folder: <id> holds the content, <id>.json the metadata. The folder is
// a temporary one made when the server starts, unless a test gives its own (useFolder).
package replacementserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class DriveService {
    private static final String FOLDER_PROPERTY = "replacementserver.drive.folder";
    private static final String FILES_PATH = "/drive/v3/files";
    private static final String UPLOAD_PATH = "/upload/drive/v3/files";
    private static final String DOWNLOAD_PATH = "/download/drive/v3/files";
    /** The fields Drive answers for a file when the request names none. */
    private static final List<String> DEFAULT_FILE_FIELDS = List.of("kind", "id", "name", "mimeType");
    private static final DateTimeFormatter RFC_3339 =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    /** One q term: a field, an operator and a quoted value, as in name contains 'QuickMemo+_'. */
    private static final Pattern QUERY_TERM =
            Pattern.compile("\\s*(name)\\s+(contains|=|!=)\\s+'((?:[^'\\\\]|\\\\.)*)'\\s*");
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)");

    private final Path defaultFolder;
    private final SecureRandom random = new SecureRandom();
    /** Resumable upload sessions by upload_id. */
    private final Map<String, Upload> uploads = new HashMap<>();

    private static final class Upload {
        final String fileId;
        final Map<String, Object> metadata;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();

        Upload(String fileId, Map<String, Object> metadata) {
            this.fileId = fileId;
            this.metadata = metadata;
        }
    }

    private static final class DriveError extends Exception {
        final int code;
        final String reason;
        final String location;

        DriveError(int code, String reason, String message, String location) {
            super(message);
            this.code = code;
            this.reason = reason;
            this.location = location;
        }
    }

    DriveService() throws IOException {
        defaultFolder = Files.createTempDirectory("replacement-drive");
    }

    /**
     * Keeps the Drive's files in this folder from now on (a test's own, empty one for a Drive with
     * no files). A system property, so the copy of this class that serves requests sees it too.
     */
    public static void useFolder(Path folder) {
        System.setProperty(FOLDER_PROPERTY, folder.toAbsolutePath().toString());
    }

    /**
     * Goes back to the folder made when the server started.
     */
    public static void clearFolder() {
        System.clearProperty(FOLDER_PROPERTY);
    }

    private Path folder() {
        String folder = System.getProperty(FOLDER_PROPERTY);
        return folder == null ? defaultFolder : Paths.get(folder);
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // Any token after "Bearer " is let through as it stands; Drive answers 401 to a token
            // it cannot verify.
            if (authorization == null || !authorization.startsWith("Bearer ")) {
                throw new DriveError(401, "required", "Login Required.", "Authorization");
            }
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (method.equals("POST") && override != null) {
                method = override.toUpperCase(Locale.ROOT);
            }
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange);
            if (path.equals(FILES_PATH) && method.equals("GET")) {
                list(exchange, query);
            } else if (path.equals(FILES_PATH) && method.equals("POST")) {
                Map<String, Object> metadata = readMetadata(exchange);
                sendFile(exchange, query, store(null, metadata, new byte[0]));
            } else if (path.startsWith(FILES_PATH + "/") && method.equals("GET")) {
                String fileId = path.substring(FILES_PATH.length() + 1);
                if ("media".equals(query.get("alt"))) {
                    sendContent(exchange, fileId);
                } else {
                    sendFile(exchange, query, readFileMetadata(fileId));
                }
            } else if (path.startsWith(DOWNLOAD_PATH + "/") && method.equals("GET") && "media".equals(query.get("alt"))) {
                sendContent(exchange, path.substring(DOWNLOAD_PATH.length() + 1));
            } else if ((path.equals(UPLOAD_PATH) && method.equals("POST")
                    || path.startsWith(UPLOAD_PATH + "/") && method.equals("PATCH"))
                    && "resumable".equals(query.get("uploadType"))) {
                startUpload(exchange, path.equals(UPLOAD_PATH) ? null : path.substring(UPLOAD_PATH.length() + 1));
            } else if ((path.equals(UPLOAD_PATH) || path.startsWith(UPLOAD_PATH + "/")) && method.equals("PUT")
                    && query.containsKey("upload_id")) {
                continueUpload(exchange, query);
            } else {
                throw new DriveError(404, "notFound", "Not Found", null);
            }
        } catch (DriveError e) {
            sendError(exchange, e);
        }
    }

    /**
     * files.list: the files matching q, in the space asked for, sorted by orderBy.
     */
    private void list(HttpExchange exchange, Map<String, String> query) throws IOException, DriveError {
        List<Map<String, Object>> found = new ArrayList<>();
        // Only the drive space has files here: asked for appDataFolder alone, the list is empty,
        // where Drive keeps an app's hidden files in that space.
        List<String> spaces = Arrays.asList(query.getOrDefault("spaces", "drive").split("\\s*,\\s*"));
        if (spaces.contains("drive")) {
            List<String[]> terms = parseQuery(query.get("q"));
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(folder(), "*.json")) {
                for (Path entry : entries) {
                    Map<String, Object> file = readJson(entry);
                    if (matches(file, terms)) {
                        found.add(file);
                    }
                }
            }
        }
        found.sort(order(query.get("orderBy")));

        List<String> fileFields = new ArrayList<>(DEFAULT_FILE_FIELDS);
        List<String> listFields = new ArrayList<>(List.of("kind", "incompleteSearch", "files"));
        String fields = query.get("fields");
        if (fields != null) {
            Matcher files = Pattern.compile("files\\(([^)]*)\\)").matcher(fields);
            fileFields = files.find() ? Arrays.asList(files.group(1).trim().split("\\s*,\\s*")) : List.of();
            listFields = Arrays.asList(fields.replaceAll("\\([^)]*\\)", "").trim().split("\\s*,\\s*"));
        }
        List<Object> files = new ArrayList<>();
        for (Map<String, Object> file : found) {
            files.add(select(file, fileFields));
        }
        // Every match comes in one answer: pageSize and pageToken are ignored and no nextPageToken
        // is given, where Drive pages the list, 100 files at a time unless pageSize says
        // otherwise.
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("kind", "drive#fileList");
        answer.put("incompleteSearch", false);
        answer.put("files", files);
        ReplacementServer.sendJson(exchange, select(answer, listFields));
    }

    /**
     * The terms of q joined by "and", each as {field, operator, value}.
     */
    private static List<String[]> parseQuery(String q) throws DriveError {
        List<String[]> terms = new ArrayList<>();
        if (q == null || q.isBlank()) {
            return terms;
        }
        // Only name terms joined by and are understood; other fields such as mimeType or trashed,
        // or, not and parentheses, all of which Drive accepts, give 400 here.
        for (String part : q.split("(?i)\\s+and\\s+")) {
            Matcher term = QUERY_TERM.matcher(part);
            if (!term.matches()) {
                throw new DriveError(400, "invalid", "Invalid Value", "q");
            }
            terms.add(new String[] {term.group(1), term.group(2), term.group(3).replaceAll("\\\\(.)", "$1")});
        }
        return terms;
    }

    private static boolean matches(Map<String, Object> file, List<String[]> terms) {
        for (String[] term : terms) {
            String value = String.valueOf(file.get(term[0]));
            boolean match;
            switch (term[1]) {
                case "contains":
                    // Matches anywhere in the name here; for a name term Drive's contains does
                    // only prefix matching.
                    match = value.contains(term[2]);
                    break;
                case "=":
                    match = value.equals(term[2]);
                    break;
                default:
                    match = !value.equals(term[2]);
                    break;
            }
            if (!match) {
                return false;
            }
        }
        return true;
    }

    /**
     * orderBy: comma-separated keys (modifiedTime, createdTime, name), each optionally "desc".
     */
    private static Comparator<Map<String, Object>> order(String orderBy) throws DriveError {
        Comparator<Map<String, Object>> comparator = (a, b) -> 0;
        if (orderBy == null || orderBy.isBlank()) {
            return comparator;
        }
        for (String key : orderBy.trim().split("\\s*,\\s*")) {
            String[] words = key.split("\\s+");
            // Only these three keys are taken; Drive also sorts by others, such as folder or
            // viewedByMeTime, which give 400 here.
            if (!List.of("modifiedTime", "createdTime", "name").contains(words[0])
                    || words.length > 2 || words.length == 2 && !words[1].equalsIgnoreCase("desc")) {
                throw new DriveError(400, "invalid", "Invalid Value", "orderBy");
            }
            Comparator<Map<String, Object>> byKey = Comparator.comparing(file -> String.valueOf(file.get(words[0])));
            comparator = comparator.thenComparing(words.length == 2 ? byKey.reversed() : byKey);
        }
        return comparator;
    }

    /**
     * Writes a file: a new one when fileId is null, else the metadata given merged over the
     * stored one and the content replaced. Answers the stored metadata.
     */
    private synchronized Map<String, Object> store(String fileId, Map<String, Object> metadata, byte[] content)
            throws IOException, DriveError {
        String now = RFC_3339.format(Instant.now());
        Map<String, Object> file;
        if (fileId == null) {
            file = new LinkedHashMap<>();
            file.put("kind", "drive#file");
            file.put("id", newId());
            file.put("name", "Untitled");
            file.put("mimeType", "application/octet-stream");
            // The parent is stored as the alias root, where Drive answers the root folder's real
            // id.
            file.put("parents", List.of("root"));
            file.put("createdTime", now);
        } else {
            file = readFileMetadata(fileId);
        }
        // Parents given with an update are written as they stand; Drive does not let files.update
        // write parents and moves a file with addParents and removeParents instead.
        for (String key : List.of("name", "mimeType", "parents")) {
            if (metadata.containsKey(key)) {
                file.put(key, metadata.get(key));
            }
        }
        file.put("modifiedTime", now);
        file.put("size", Long.toString(content.length));
        Files.write(folder().resolve((String) file.get("id")), content);
        Files.write(folder().resolve(file.get("id") + ".json"), Json.write(file).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private Map<String, Object> readFileMetadata(String fileId) throws IOException, DriveError {
        Path metadata = folder().resolve(fileId + ".json");
        // The alias root finds no file here, where Drive's files.get answers the My Drive folder
        // for it.
        if (!fileId.matches("[A-Za-z0-9_-]+") || !Files.isRegularFile(metadata)) {
            throw new DriveError(404, "notFound", "File not found: " + fileId + ".", "fileId");
        }
        return readJson(metadata);
    }

    private void sendContent(HttpExchange exchange, String fileId) throws IOException, DriveError {
        Map<String, Object> file = readFileMetadata(fileId);
        byte[] content = Files.readAllBytes(folder().resolve(fileId));
        ReplacementServer.send(exchange, 200, (String) file.get("mimeType"), content);
    }

    /**
     * Starts a resumable upload (create when fileId is null, else update): the metadata comes now,
     * the content in PUTs to the session URL answered in Location.
     */
    private void startUpload(HttpExchange exchange, String fileId) throws IOException, DriveError {
        if (fileId != null) {
            readFileMetadata(fileId);
        }
        Map<String, Object> metadata = readMetadata(exchange);
        String uploadId = newId();
        synchronized (uploads) {
            uploads.put(uploadId, new Upload(fileId, metadata));
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        exchange.getResponseHeaders().set("Location", "https://" + host + exchange.getRequestURI().getPath()
                + "?uploadType=resumable&upload_id=" + uploadId);
        ReplacementServer.send(exchange, 200, "text/plain; charset=utf-8", new byte[0]);
    }

    /**
     * One PUT of a resumable upload, with Content-Range bytes first-last/total (or * /total to ask
     * how far it got). Answers 308 with the Range received until the last byte has come, then
     * stores the file and answers its metadata.
     */
    private void continueUpload(HttpExchange exchange, Map<String, String> query) throws IOException, DriveError {
        Upload upload;
        synchronized (uploads) {
            upload = uploads.get(query.get("upload_id"));
        }
        if (upload == null) {
            throw new DriveError(404, "notFound", "No upload session " + query.get("upload_id") + ".", "upload_id");
        }
        byte[] chunk = readBody(exchange);
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        if (range == null) {
            range = chunk.length == 0 ? "bytes */0" : "bytes 0-" + (chunk.length - 1) + "/" + chunk.length;
        }
        Matcher matcher = CONTENT_RANGE.matcher(range);
        if (!matcher.matches()) {
            throw new DriveError(400, "invalid", "Invalid Content-Range.", "Content-Range");
        }
        int total = matcher.group(3).equals("*") ? -1 : Integer.parseInt(matcher.group(3));
        byte[] content;
        synchronized (upload) {
            if (matcher.group(1) != null) {
                int first = Integer.parseInt(matcher.group(1));
                if (first != upload.received.size() || Integer.parseInt(matcher.group(2)) - first + 1 != chunk.length) {
                    throw new DriveError(400, "invalid", "The chunk does not continue the upload.", "Content-Range");
                }
                upload.received.write(chunk);
            }
            if (total != upload.received.size()) {
                if (upload.received.size() > 0) {
                    exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.received.size() - 1));
                }
                ReplacementServer.send(exchange, 308, "text/plain; charset=utf-8", new byte[0]);
                return;
            }
            content = upload.received.toByteArray();
        }
        synchronized (uploads) {
            uploads.remove(query.get("upload_id"));
        }
        sendFile(exchange, query, store(upload.fileId, upload.metadata, content));
    }

    private void sendFile(HttpExchange exchange, Map<String, String> query, Map<String, Object> file)
            throws IOException {
        String fields = query.get("fields");
        List<String> names = fields == null ? DEFAULT_FILE_FIELDS : Arrays.asList(fields.trim().split("\\s*,\\s*"));
        ReplacementServer.sendJson(exchange, select(file, names));
    }

    /**
     * Field names are matched literally, so * or a nested path such as owners(displayName) selects
     * nothing, where Drive answers every field for * and the named subfields for a path.
     */
    private static Map<String, Object> select(Map<String, Object> resource, List<String> fields) {
        Map<String, Object> selected = new LinkedHashMap<>();
        for (String field : fields) {
            if (resource.containsKey(field)) {
                selected.put(field, resource.get(field));
            }
        }
        return selected;
    }

    private static void sendError(HttpExchange exchange, DriveError error) throws IOException {
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("domain", "global");
        detail.put("reason", error.reason);
        detail.put("message", error.getMessage());
        if (error.location != null) {
            detail.put("locationType", "parameter");
            detail.put("location", error.location);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("errors", List.of(detail));
        body.put("code", error.code);
        body.put("message", error.getMessage());
        ReplacementServer.send(exchange, error.code, "application/json; charset=UTF-8",
                Json.write(Map.of("error", body)).getBytes(StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readMetadata(HttpExchange exchange) throws IOException, DriveError {
        String text = new String(readBody(exchange), StandardCharsets.UTF_8);
        if (text.isBlank()) {
            return new LinkedHashMap<>();
        }
        try {
            return (Map<String, Object>) Json.parse(text);
        } catch (IllegalArgumentException | ClassCastException e) {
            throw new DriveError(400, "parseError", "Parse Error", null);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readJson(Path file) throws IOException {
        return (Map<String, Object>) Json.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    /**
     * The request body, unzipped when the client sent it with Content-Encoding gzip.
     */
    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream body = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(body);
        }
        return body.readAllBytes();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) {
            return query;
        }
        for (String part : raw.split("&")) {
            int equals = part.indexOf('=');
            String name = equals < 0 ? part : part.substring(0, equals);
            String value = equals < 0 ? "" : part.substring(equals + 1);
            query.put(java.net.URLDecoder.decode(name, StandardCharsets.UTF_8),
                    java.net.URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private String newId() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}

// Part of the replacement server (see ReplacementServer). Stands in for the image-share service:
// the JSON-RPC endpoint (.../ws/index.php, /api/endpoint.php) with its users, shared images,
// votes and follows, the user-image download (.../img/user/<stem>@2x.jpg) and reportimage.php.
// State is kept in memory. RPC errors come back as HTTP 200 with an "error" member; "result" and
// "error" are JSON texts held in strings, as the app's comments say the original server sent them.
package replacementserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

final class ImageShareService {
    /**
     * The Authorization value the app sends: "Basic " + Base64("BASIC_AUTH_USER:BASIC_AUTH_PASSWORD")
     * (Config.BASIC_IDPASS).
     */
    private static final String AUTHORIZATION = "Basic " + Base64.getEncoder().encodeToString(
            "BASIC_AUTH_USER:BASIC_AUTH_PASSWORD".getBytes(StandardCharsets.UTF_8));

    /**
     * Category ids (Config.HUSEN_IMAGE_CATEGORY rawValues, All excepted).
     */
    private static final List<Integer> CATEGORIES = List.of(0, 1, 3, 4, 5, 6, 7, 8, 9, 10, 99999);

    private static final String IMAGE_PATH = "/quickmemo/ws/image/canvas/husen/img/user/";

    private final Map<Long, User> usersById = new HashMap<>();
    private final Map<String, User> usersByUuid = new HashMap<>();
    private final Map<Long, Image> imagesById = new LinkedHashMap<>();
    private final Map<String, Image> imagesByStem = new HashMap<>();
    private long lastUserId;
    private long lastImageId;

    private static final class User {
        final long id;
        final String uuid;
        final String nickname;
        final Set<Long> followedUserIds = new HashSet<>();

        User(long id, String uuid, String nickname) {
            this.id = id;
            this.uuid = uuid;
            this.nickname = nickname;
        }
    }

    private static final class Image {
        final long id;
        final User owner;
        final int category;
        final String stem;
        final byte[] bytes;
        final long createTime;
        final Set<String> voterUuids = new HashSet<>();
        final Set<String> reporterUuids = new HashSet<>();

        Image(long id, User owner, int category, String stem, byte[] bytes, long createTime) {
            this.id = id;
            this.owner = owner;
            this.category = category;
            this.stem = stem;
            this.bytes = bytes;
            this.createTime = createTime;
        }
    }

    private static final class RpcError extends Exception {
        final int code;

        RpcError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static boolean authorized(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.trim().equals(AUTHORIZATION);
    }

    void rpc(HttpExchange exchange) throws IOException {
        Object id = null;
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("jsonrpc", "2.0");
        try {
            if (!authorized(exchange)) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"quickmemo\"");
                ReplacementServer.send(exchange, 401, "text/plain; charset=utf-8",
                        "unauthorized".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object request;
            try {
                request = Json.parse(ReplacementServer.readBody(exchange));
            } catch (IllegalArgumentException e) {
                throw new RpcError(-32700, "Parse error");
            }
            if (!(request instanceof Map) || !(((Map<?, ?>) request).get("method") instanceof String)) {
                throw new RpcError(-32600, "Invalid Request");
            }
            Map<?, ?> call = (Map<?, ?>) request;
            id = call.get("id");
            Object params = call.get("params");
            Map<?, ?> paramMap = params instanceof Map ? (Map<?, ?>) params : Map.of();
            response.put("result", Json.write(call((String) call.get("method"), paramMap)));
        } catch (RpcError e) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("code", e.code);
            error.put("message", e.getMessage());
            response.put("error", Json.write(error));
        }
        response.put("id", id);
        ReplacementServer.sendJson(exchange, response);
    }

    private synchronized Object call(String method, Map<?, ?> params) throws RpcError {
        switch (method) {
            case "getLastImages":
                return page(params, image -> true, NEWEST_FIRST);
            case "getCategoryImage": {
                long category = number(params, "categoryId");
                return page(params, image -> image.category == category, NEWEST_FIRST);
            }
            case "getRankedImages":
                return page(params, image -> true, MOST_VOTED_FIRST);
            case "getRankedCategoryImage": {
                long category = number(params, "categoryId");
                return page(params, image -> image.category == category, MOST_VOTED_FIRST);
            }
            case "getFollowsImages": {
                User user = usersByUuid.get(string(params, "uuid"));
                Set<Long> followed = user == null ? Set.of() : user.followedUserIds;
                return page(params, image -> followed.contains(image.owner.id), NEWEST_FIRST);
            }
            case "getUserImages":
                return userImages(params);
            case "getCategoriesCount":
                return categoriesCount();
            case "uploadImage":
                return uploadImage(params);
            case "deleteImage":
                return deleteImage(params);
            case "registerUser":
                return registerUser(params);
            case "follow":
                return follow(params, true);
            case "unfollow":
                return follow(params, false);
            case "voteForImage":
                return voteForImage(params);
            default:
                throw new RpcError(-32601, "Method not found");
        }
    }

    private static final Comparator<Image> NEWEST_FIRST =
            Comparator.comparingLong((Image image) -> image.createTime).thenComparingLong(image -> image.id).reversed();
    private static final Comparator<Image> MOST_VOTED_FIRST =
            Comparator.comparingInt((Image image) -> image.voterUuids.size()).reversed().thenComparing(NEWEST_FIRST);

    /**
     * One page of the matching images: "page" is the number of pages (nbImages a page), "items"
     * the images of the requested 1-based page.
     */
    private Map<String, Object> page(Map<?, ?> params, Predicate<Image> filter, Comparator<Image> order)
            throws RpcError {
        long pageSize = number(params, "nbImages");
        long page = number(params, "page");
        if (pageSize < 1 || page < 1) {
            throw new RpcError(-32602, "Invalid params");
        }
        List<Image> matching = new ArrayList<>();
        for (Image image : imagesById.values()) {
            if (filter.test(image)) {
                matching.add(image);
            }
        }
        matching.sort(order);
        List<Object> items = new ArrayList<>();
        for (long i = (page - 1) * pageSize; i < Math.min(page * pageSize, matching.size()); i++) {
            Image image = matching.get((int) i);
            Map<String, Object> item = new LinkedHashMap<>();
            // The image's own id: the app favourites (voteForImage) by it.
            item.put("id", image.id);
            item.put("vote", image.voterUuids.size());
            item.put("path", "user/" + image.stem + ".jpg");
            item.put("user_pseudo", image.owner.nickname);
            item.put("user_id", image.owner.id);
            item.put("category", image.category);
            items.add(item);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("page", (matching.size() + pageSize - 1) / pageSize);
        result.put("items", items);
        return result;
    }

    private Map<String, Object> userImages(Map<?, ?> params) throws RpcError {
        User user = usersById.get(number(params, "userId"));
        if (user == null) {
            throw new RpcError(-32000, "User not found");
        }
        Map<String, Object> result = page(params, image -> image.owner == user, NEWEST_FIRST);
        long followers = usersById.values().stream().filter(other -> other.followedUserIds.contains(user.id)).count();
        result.put("follow_count", Map.of("follower", followers));
        return result;
    }

    private Map<String, Object> categoriesCount() {
        Map<String, Object> counts = new LinkedHashMap<>();
        for (int category : CATEGORIES) {
            counts.put(Integer.toString(category),
                    imagesById.values().stream().filter(image -> image.category == category).count());
        }
        return counts;
    }

    private Map<String, Object> uploadImage(Map<?, ?> params) throws RpcError {
        User owner = registeredUser(params);
        long category = number(params, "cateogryId");
        if (category != (int) category || !CATEGORIES.contains((int) category)) {
            throw new RpcError(-32000, "Unknown category");
        }
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(string(params, "base64Image"));
        } catch (IllegalArgumentException e) {
            throw new RpcError(-32000, "Invalid image");
        }
        if (bytes.length < 3 || (bytes[0] & 0xff) != 0xff || (bytes[1] & 0xff) != 0xd8) {
            throw new RpcError(-32000, "Invalid image");
        }
        long createTime = System.currentTimeMillis();
        long id = ++lastImageId;
        // The app names the file user/<stem>.jpg and fetches user/<stem>@2x.jpg, so the stem has
        // no "." or "/", and its letters keep it apart from the app's own numeric file names.
        String stem = "s" + id + "x" + Long.toString(createTime, 36);
        Image image = new Image(id, owner, (int) category, stem, bytes, createTime);
        imagesById.put(id, image);
        imagesByStem.put(stem, image);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", id);
        result.put("path", "user/" + stem + ".jpg");
        return result;
    }

    private Map<String, Object> deleteImage(Map<?, ?> params) throws RpcError {
        User user = registeredUser(params);
        Image image = imagesById.get(number(params, "imageId"));
        if (image == null) {
            throw new RpcError(-32000, "Image not found");
        }
        if (image.owner != user) {
            throw new RpcError(-32000, "Not the owner of the image");
        }
        imagesById.remove(image.id);
        imagesByStem.remove(image.stem);
        return Map.of("deleted", image.id);
    }

    private Map<String, Object> registerUser(Map<?, ?> params) throws RpcError {
        String nickname = string(params, "nickname");
        String uuid = string(params, "uuid");
        if (nickname.trim().isEmpty() || uuid.isEmpty()) {
            throw new RpcError(-32602, "Invalid params");
        }
        for (User user : usersById.values()) {
            if (user.nickname.equals(nickname)) {
                throw new RpcError(-32000, "User already exists");
            }
        }
        if (usersByUuid.containsKey(uuid)) {
            throw new RpcError(-32000, "uuid already exists");
        }
        User user = new User(++lastUserId, uuid, nickname);
        usersById.put(user.id, user);
        usersByUuid.put(uuid, user);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", user.id);
        result.put("nickname", nickname);
        return result;
    }

    private Map<String, Object> follow(Map<?, ?> params, boolean follow) throws RpcError {
        User user = registeredUser(params);
        User followed = usersById.get(number(params, "followedUserId"));
        if (followed == null) {
            throw new RpcError(-32000, "User not found");
        }
        if (follow && !user.followedUserIds.add(followed.id)) {
            throw new RpcError(-32000, "already follow");
        }
        if (!follow && !user.followedUserIds.remove(followed.id)) {
            throw new RpcError(-32000, "already unfollow");
        }
        return Map.of("followedUserId", followed.id, "follow", follow);
    }

    private Map<String, Object> voteForImage(Map<?, ?> params) throws RpcError {
        String uuid = string(params, "uuid");
        Image image = imagesById.get(number(params, "imageId"));
        if (image == null) {
            throw new RpcError(-32000, "Image not found");
        }
        // One vote per device: a second vote from the same uuid leaves the count as it is.
        image.voterUuids.add(uuid);
        return Map.of("vote", image.voterUuids.size());
    }

    private User registeredUser(Map<?, ?> params) throws RpcError {
        User user = usersByUuid.get(string(params, "uuid"));
        if (user == null) {
            throw new RpcError(-32000, "User not found");
        }
        return user;
    }

    private static long number(Map<?, ?> params, String name) throws RpcError {
        Object value = params.get(name);
        if (!(value instanceof Long)) {
            throw new RpcError(-32602, "Invalid params: " + name);
        }
        return (Long) value;
    }

    private static String string(Map<?, ?> params, String name) throws RpcError {
        Object value = params.get(name);
        if (!(value instanceof String)) {
            throw new RpcError(-32602, "Invalid params: " + name);
        }
        return (String) value;
    }

    /**
     * GET .../img/user/<stem>@2x.jpg: the uploaded JPEG bytes.
     */
    void userImage(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"quickmemo\"");
            ReplacementServer.send(exchange, 401, "text/plain; charset=utf-8", "unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = exchange.getRequestURI().getPath().substring(IMAGE_PATH.length());
        Image image = null;
        if (name.endsWith("@2x.jpg")) {
            synchronized (this) {
                image = imagesByStem.get(name.substring(0, name.length() - "@2x.jpg".length()));
            }
        }
        if (image == null) {
            ReplacementServer.send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            ReplacementServer.send(exchange, 200, "image/jpeg", image.bytes);
        }
    }

    /**
     * POST reportimage.php (uuid, filename = <stem>.jpg): counts one report per device.
     */
    void reportImage(HttpExchange exchange) throws IOException {
        Map<String, String> form = ReplacementServer.readForm(exchange);
        String uuid = form.getOrDefault("uuid", "");
        String filename = form.getOrDefault("filename", "");
        boolean success = false;
        synchronized (this) {
            Image image = filename.endsWith(".jpg")
                    ? imagesByStem.get(filename.substring(0, filename.length() - ".jpg".length())) : null;
            if (image != null && !uuid.isEmpty()) {
                image.reporterUuids.add(uuid);
                success = true;
            }
        }
        ReplacementServer.sendJson(exchange, Map.of("result", Map.of("success", success)));
    }
}

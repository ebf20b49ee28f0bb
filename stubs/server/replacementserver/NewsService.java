// Part of the replacement server (see ReplacementServer). Stands in for the news feed
// (twitter/tweetinfoget.php: news items by type and lang, and the release note of a version) and
// the help index files (quickmemohelp_android.txt, quickmemohelp_android_en.txt) with their
// articles and the privacy policy (help/<id>.html), all served from the server's own files in
// stubs/server/data/.
package replacementserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class NewsService {
    private final Path dataDirectory;
    private final List<Map<?, ?>> tweets = new ArrayList<>();

    NewsService(Path dataDirectory) throws IOException {
        this.dataDirectory = dataDirectory;
        String text = ReplacementServer.readDataFile(dataDirectory.resolve("tweets.txt"));
        for (Object tweet : (List<?>) Json.parse(text)) {
            tweets.add((Map<?, ?>) tweet);
        }
        tweets.sort(Comparator.comparingLong((Map<?, ?> tweet) -> (Long) tweet.get("tweettime")).reversed());
    }

    /**
     * POST type (version | info | etc), lang and, for version, the app version: the matching items,
     * newest first, as {"result":{"tweets":[{title, text, version, tweettime, url}]}}.
     */
    void tweetInfo(HttpExchange exchange) throws IOException {
        Map<String, String> form = ReplacementServer.readForm(exchange);
        String type = form.getOrDefault("type", "");
        String lang = form.getOrDefault("lang", "");
        List<Object> found = new ArrayList<>();
        for (Map<?, ?> tweet : tweets) {
            if (!type.equals(tweet.get("type")) || !lang.equals(tweet.get("lang"))) {
                continue;
            }
            if (type.equals("version") && !tweet.get("version").equals(form.get("version"))) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            for (String key : List.of("title", "text", "version", "tweettime", "url")) {
                item.put(key, tweet.get(key));
            }
            found.add(item);
        }
        ReplacementServer.sendJson(exchange, Map.of("result", Map.of("tweets", found)));
    }

    /**
     * The help index file named by the path.
     */
    void helpIndex(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        String body = ReplacementServer.readDataFile(dataDirectory.resolve(name));
        ReplacementServer.send(exchange, 200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The help article or privacy-policy page named by ?p= or ?page_id=: help/<id>.html, or 404.
     */
    void helpPage(HttpExchange exchange) throws IOException {
        Map<String, String> form = ReplacementServer.readForm(exchange);
        String id = form.getOrDefault("p", form.getOrDefault("page_id", ""));
        Path page = dataDirectory.resolve("help").resolve(id + ".html");
        if (!id.matches("\\d+") || !Files.isRegularFile(page)) {
            ReplacementServer.send(exchange, 404, "text/plain; charset=utf-8", "no such page".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ReplacementServer.send(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(page));
    }
}

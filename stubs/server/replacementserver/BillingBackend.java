// Part of the replacement server (see ReplacementServer). Stands in for the app's billing back end:
// enablepurchase-android.txt (the maintenance switch, from stubs/server/data/ unless a test sets
// it), index-android.php (checks the posted Play purchase and answers its expiry), and the
// caller-address lookup of api.ipify.org. It keeps no state: each answer comes from what was
// posted.
package replacementserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.time.Instant;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BillingBackend {
    static final String ENABLE_PROPERTY = "replacementserver.enablepurchase.enable";
    static final String IP_PROPERTY = "replacementserver.enablepurchase.ip";

    /**
     * The subscriptions on sale and how long one purchase lasts (the plan screen says "/ month").
     */
    private static final Map<String, Period> PRODUCTS = Map.of("jp.velrilio.quickmemo.subscribe", Period.ofMonths(1));

    private final Path enablePurchaseFile;
    private final PublicKey playPublicKey;

    BillingBackend(Path dataDirectory, PublicKey playPublicKey) {
        this.enablePurchaseFile = dataDirectory.resolve("enablepurchase-android.txt");
        this.playPublicKey = playPublicKey;
    }

    /**
     * {"result":{"enable":bool,"ip":str}}: purchases are open, or open only from that address.
     */
    void enablePurchase(HttpExchange exchange) throws IOException {
        String enable = System.getProperty(ENABLE_PROPERTY);
        if (enable == null) {
            String body = ReplacementServer.readDataFile(enablePurchaseFile);
            ReplacementServer.send(exchange, 200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("enable", Boolean.parseBoolean(enable));
        result.put("ip", System.getProperty(IP_PROPERTY, ""));
        ReplacementServer.sendJson(exchange, Map.of("result", result));
    }

    /**
     * The caller's address as plain text, as api.ipify.org answers.
     */
    void callerAddress(HttpExchange exchange) throws IOException {
        // The address is the one the connection comes from, which is a private one when the app
        // reaches this server on a local network, where api.ipify.org answers the public address
        // it sees; its format=json query is ignored here.
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        ReplacementServer.send(exchange, 200, "text/plain; charset=utf-8", address.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * POST receipt (Base64 of the purchase's originalJson), signature, token, product_id, uuid,
     * type (purchase | restore | updateRecipt), platform, env. Answers
     * {"result":{"success","expires" (epoch ms),"receipt","error_en"}}: a purchase signed with the
     * Play key, for a product on sale, with the posted token, lasts from its purchaseTime for the
     * product's period.
     */
    void validateReceipt(HttpExchange exchange) throws IOException {
        Map<String, String> form = ReplacementServer.readForm(exchange);
        String receipt = form.getOrDefault("receipt", "").replaceAll("\\s", "");
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("receipt", receipt);
        try {
            result.put("expires", expires(receipt, form));
            result.put("success", true);
        } catch (IllegalArgumentException e) {
            result.put("success", false);
            result.put("expires", -1L);
            result.put("error_en", e.getMessage());
        }
        ReplacementServer.sendJson(exchange, Map.of("result", result));
    }

    private long expires(String receipt, Map<String, String> form) {
        if (receipt.isEmpty()) {
            throw new IllegalArgumentException("No purchase was sent.");
        }
        if (!List.of("purchase", "restore", "updateRecipt").contains(form.get("type"))) {
            throw new IllegalArgumentException("Unknown request type.");
        }
        byte[] originalJson;
        boolean verified;
        try {
            originalJson = Base64.getDecoder().decode(receipt);
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(playPublicKey);
            verifier.update(originalJson);
            verified = verifier.verify(Base64.getDecoder().decode(form.getOrDefault("signature", "")));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            verified = false;
            originalJson = null;
        }
        if (!verified) {
            throw new IllegalArgumentException("The purchase could not be verified.");
        }
        Map<?, ?> purchase = (Map<?, ?>) Json.parse(new String(originalJson, StandardCharsets.UTF_8));
        Period period = PRODUCTS.get(purchase.get("productId"));
        if (period == null || !purchase.get("productId").equals(form.get("product_id"))) {
            throw new IllegalArgumentException("The purchase is not for this subscription.");
        }
        if (!purchase.get("purchaseToken").equals(form.get("token"))) {
            throw new IllegalArgumentException("The purchase token does not match.");
        }
        if (!Long.valueOf(0).equals(purchase.get("purchaseState"))) {
            throw new IllegalArgumentException("The purchase is not completed.");
        }
        long purchaseTime = (Long) purchase.get("purchaseTime");
        return Instant.ofEpochMilli(purchaseTime).atOffset(ZoneOffset.UTC).plus(period).toInstant().toEpochMilli();
    }
}

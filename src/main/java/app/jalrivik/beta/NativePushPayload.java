/*
 * Validates a string map into an immutable notice, so fresh pushes and records reloaded from
 * storage pass the same rules. Text must be non-blank, bounded and free of control characters. The
 * type must come from a fixed set, and every URL must be a relative /user path with only listed
 * query keys and fragments. An invalid item is dropped, but an invalid core field rejects the
 * whole notice.
 */
package app.jalrivik.beta;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class NativePushPayload {
    static final int MAX_ITEMS = 8;

    private static final Set<String> TYPES = new HashSet<>(Arrays.asList(
            "pickupStart", "storyStart", "ending", "maintenance", "changes",
            "broadcast", "codes", "resets", "news", "general"));
    private static final Set<String> PAGES = new HashSet<>(Arrays.asList(
            "calendar", "news", "codes", "updates", "archive"));
    private static final Set<String> QUERY_KEYS = new HashSet<>(Arrays.asList(
            "event", "news", "code", "notice", "game", "date"));

    static final class Item {
        final String title;
        final String url;

        Item(String title, String url) {
            this.title = title;
            this.url = url;
        }
    }

    final String id;
    final String title;
    final String body;
    final String type;
    final String url;
    final List<Item> items;
    final int itemCount;
    final long sentAt;

    private NativePushPayload(
            String id, String title, String body, String type, String url,
            long sentAt, int itemCount, List<Item> items
    ) {
        this.id = id;
        this.title = title;
        this.body = body;
        this.type = type;
        this.url = url;
        this.sentAt = sentAt;
        this.itemCount = itemCount;
        this.items = Collections.unmodifiableList(items);
    }

    static NativePushPayload parse(Map<String, String> data, long now) {
        // now must be positive. NativePushInbox passes a stored sentAt as now when reloading
        // records.
        if (data == null || now <= 0) return null;
        String id = data.get("id");
        String title = data.get("title");
        String body = data.get("body");
        String type = data.get("type");
        String url = data.get("url");
        if (id == null || !id.matches("[A-Za-z0-9:_-]{1,128}")
                || !safeText(title, 160, false) || !safeText(body, 500, true)
                || !TYPES.contains(type) || !safeDestination(url)) return null;

        // sentAt falls back to now unless the supplied value is positive and at most five minutes
        // ahead. With now = 1,000,000, a supplied 1,300,000 is kept and 1,300,001 is replaced.
        long sentAt = now;
        try {
            if (data.containsKey("sentAt")) {
                long supplied = Long.parseLong(data.get("sentAt"));
                if (supplied > 0 && supplied <= now + 5 * 60 * 1000L) sentAt = supplied;
            }
        } catch (RuntimeException ignored) {
            // A malformed timestamp must not reject an otherwise safe notice.
        }

        List<Item> items = new ArrayList<>();
        // Each of the 8 slots is checked on its own and invalid ones are skipped, so gaps close.
        // For example, a valid item2 after invalid item0 and item1 becomes the first list entry.
        for (int i = 0; i < MAX_ITEMS; i++) {
            String itemTitle = data.get("item" + i + "Title");
            String itemUrl = data.get("item" + i + "Url");
            if (safeText(itemTitle, 120, false) && safeDestination(itemUrl)) {
                items.add(new Item(itemTitle, itemUrl));
            }
        }
        int count = items.size();
        try {
            if (data.containsKey("itemCount")) {
                int supplied = Integer.parseInt(data.get("itemCount"));
                // itemCount may exceed the kept items, up to 10,000, but never falls below them.
                // With 3 valid items, "12" stays 12, while "2" or a non-number becomes 3.
                if (supplied >= items.size() && supplied <= 10_000) count = supplied;
            }
        } catch (RuntimeException ignored) {}
        return new NativePushPayload(id, title, body, type, url, sentAt, count, items);
    }

    private static boolean safeText(String value, int maximum, boolean multiline) {
        if (value == null || value.trim().isEmpty() || value.length() > maximum) return false;
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            // Only newline and tab are allowed, and only in multiline text. DEL is rejected in
            // every case.
            if ((character < 0x20 && !(multiline && (character == '\n' || character == '\t'))) || character == 0x7f) {
                return false;
            }
        }
        return true;
    }

    static boolean safeDestination(String raw) {
        if (raw == null || raw.length() > 2048 || raw.indexOf('\\') >= 0) return false;
        try {
            URI uri = new URI(raw);
            // Only a relative reference with no authority and a raw path of exactly /user passes,
            // so a form like //host/user fails.
            if (uri.isAbsolute() || uri.getRawAuthority() != null
                    || !"/user".equals(uri.getRawPath())) return false;
            String fragment = uri.getRawFragment();
            if (fragment != null && !PAGES.contains(fragment)) return false;
            String query = uri.getRawQuery();
            if (query == null) return true;
            // A bare trailing ? gives an empty query and is rejected, while a URL with no ? at all
            // is accepted.
            if (query.isEmpty()) return false;
            Set<String> seen = new HashSet<>();
            for (String pair : query.split("&", -1)) {
                int separator = pair.indexOf('=');
                // Every pair needs '=' after a non-empty key. Splitting with -1 keeps the empty
                // pair after a trailing '&', so that pair fails here.
                if (separator <= 0) return false;
                String key = URLDecoder.decode(pair.substring(0, separator), "UTF-8");
                String value = URLDecoder.decode(pair.substring(separator + 1), "UTF-8");
                // Keys are checked after decoding and may appear only once. Values must be
                // non-blank, single-line and at most 512 characters. A malformed percent escape
                // throws, and the catch below returns false.
                if (!QUERY_KEYS.contains(key) || !seen.add(key) || !safeText(value, 512, false)) return false;
            }
            return true;
        } catch (RuntimeException | URISyntaxException | UnsupportedEncodingException exception) {
            return false;
        }
    }
}

/*
 * Persists notices as a newest-first list of at most LIMIT records inside one string held by a
 * Store, and exports them as JSON for the web page. Every operation reads and decodes the whole
 * string, revalidating each record through NativePushPayload.parse. It then changes the list and
 * writes it all back. The public methods synchronize on the class so these read-modify-write
 * cycles do not interleave. Each record is one line of Base64 fields separated by '|'.
 */
package app.jalrivik.beta;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class NativePushInbox {
    static final int LIMIT = 150;

    /**
     * save passes on the success flag from write, while markRead ignores it.
     */
    interface Store {
        String read();
        boolean write(String value);
    }

    static final class Record {
        final NativePushPayload payload;
        final boolean read;

        Record(NativePushPayload payload, boolean read) {
            this.payload = payload;
            this.read = read;
        }
    }

    private NativePushInbox() {}

    /**
     * URL-safe Base64 without wrapping or padding never produces '|' or a newline, so encoded
     * fields cannot collide with the field and line delimiters.
     */
    private static String enc(String value) {
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static String dec(String value) {
        return new String(Base64.decode(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING),
                StandardCharsets.UTF_8);
    }

    private static String join(String delimiter, List<String> values) {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (String value : values) {
            if (!first) result.append(delimiter);
            result.append(value);
            first = false;
        }
        return result.toString();
    }

    /**
     * The field order is fixed and decode depends on it: id, title, body, type, url, sentAt,
     * itemCount, read flag, then one title/url pair per item.
     */
    private static String encode(Record record) {
        NativePushPayload payload = record.payload;
        List<String> fields = new ArrayList<>();
        for (String value : new String[] {payload.id, payload.title, payload.body, payload.type,
                payload.url, Long.toString(payload.sentAt), Integer.toString(payload.itemCount),
                record.read ? "1" : "0"}) {
            fields.add(enc(value));
        }
        for (NativePushPayload.Item item : payload.items) {
            fields.add(enc(item.title));
            fields.add(enc(item.url));
        }
        return join("|", fields);
    }

    private static Record decode(String line) {
        try {
            // Eight fixed fields plus up to MAX_ITEMS pairs allows 8 to 24 parts, always an even
            // number. For example, a record with 3 items has 14 parts.
            if (line.length() > 12000) return null;
            String[] parts = line.split("\\|", -1);
            if (parts.length < 8 || parts.length > 8 + NativePushPayload.MAX_ITEMS * 2
                    || parts.length % 2 != 0) return null;
            Map<String, String> data = new HashMap<>();
            String[] fixed = {"id", "title", "body", "type", "url", "sentAt", "itemCount"};
            for (int i = 0; i < fixed.length; i++) data.put(fixed[i], dec(parts[i]));
            String read = dec(parts[7]);
            if (!"0".equals(read) && !"1".equals(read)) return null;
            int itemIndex = 0;
            for (int i = 8; i < parts.length; i += 2, itemIndex++) {
                data.put("item" + itemIndex + "Title", dec(parts[i]));
                data.put("item" + itemIndex + "Url", dec(parts[i + 1]));
            }
            long sentAt = Long.parseLong(data.get("sentAt"));
            // Passing the stored sentAt as now keeps it unchanged, because parse accepts a
            // supplied value equal to now. A value of 0 or below makes parse return null, which
            // drops the record.
            NativePushPayload payload = NativePushPayload.parse(data, sentAt);
            return payload == null ? null : new Record(payload, "1".equals(read));
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static List<Record> read(Store store) {
        List<Record> records = new ArrayList<>();
        String value = store.read();
        // Missing, empty or oversized storage yields an empty list. Lines that fail to decode are
        // skipped, and reading stops after LIMIT good records.
        if (value == null || value.isEmpty() || value.length() > 2_000_000) return records;
        for (String line : value.split("\n")) {
            Record record = decode(line);
            if (record != null) records.add(record);
            if (records.size() == LIMIT) break;
        }
        return records;
    }

    private static boolean write(Store store, List<Record> records) {
        List<String> lines = new ArrayList<>();
        for (Record record : records) lines.add(encode(record));
        return store.write(join("\n", lines));
    }

    static synchronized boolean save(Store store, NativePushPayload payload) {
        if (store == null || payload == null) return false;
        List<Record> records = read(store);
        for (Record record : records) {
            // A duplicate id returns false without writing, and receive then shows nothing.
            if (record.payload.id.equals(payload.id)) return false;
        }
        // Inserting at the front keeps the list newest first, so trimming to LIMIT drops the
        // oldest notices.
        records.add(0, new Record(payload, false));
        if (records.size() > LIMIT) records = records.subList(0, LIMIT);
        return write(store, records);
    }

    static synchronized void markRead(Store store, String id) {
        if (store == null || id == null) return;
        List<Record> records = read(store);
        boolean changed = false;
        for (int i = 0; i < records.size(); i++) {
            Record record = records.get(i);
            // Records that are already read are left alone, so an unchanged list causes no write.
            if (record.payload.id.equals(id) && !record.read) {
                records.set(i, new Record(record.payload, true));
                changed = true;
            }
        }
        if (changed) write(store, records);
    }

    private static String quote(String value) {
        StringBuilder result = new StringBuilder("\"");
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '"' || ch == '\\') result.append('\\').append(ch);
            else if (ch < 0x20 || ch == 0x2028 || ch == 0x2029) {
                result.append(String.format("\\u%04x", (int) ch));
            } else result.append(ch);
        }
        return result.append('"').toString();
    }

    static synchronized String exportJson(Store store) {
        return store == null ? "[]" : encodeJson(read(store));
    }

    static synchronized List<String> exportJsonBatches(Store store) {
        List<String> batches = new ArrayList<>();
        if (store == null) return batches;
        List<Record> records = read(store);
        // Splits the records into batches of 8. 150 records give 18 full batches and one batch of
        // 6, while an empty inbox gives no batches at all.
        int batchLimit = 8;
        for (int start = 0; start < records.size(); start += batchLimit) {
            batches.add(encodeJson(records.subList(
                    start, Math.min(start + batchLimit, records.size()))));
        }
        return batches;
    }

    private static String encodeJson(List<Record> records) {
        List<String> entries = new ArrayList<>();
        for (Record record : records) {
            NativePushPayload payload = record.payload;
            List<String> items = new ArrayList<>();
            for (NativePushPayload.Item item : payload.items) {
                items.add("{\"title\":" + quote(item.title) + ",\"url\":" + quote(item.url) + "}");
            }
            // The audience is always "user", "at" carries sentAt, and type is not exported.
            entries.add("{\"id\":" + quote(payload.id)
                    + ",\"audience\":\"user\""
                    + ",\"title\":" + quote(payload.title)
                    + ",\"body\":" + quote(payload.body)
                    + ",\"url\":" + quote(payload.url)
                    + ",\"at\":" + payload.sentAt
                    + ",\"read\":" + (record.read ? "true" : "false")
                    + ",\"itemCount\":" + payload.itemCount
                    + ",\"items\":[" + join(",", items) + "]}");
        }
        return "[" + join(",", entries) + "]";
    }
}

package app.jalrivik.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PushRulesTest extends AppTest {
  static final long NOW = 1_000_000;

  static Map<String, String> data(String id, String url) {
    Map<String, String> data = new HashMap<>(PushTest.notice(id, url).getData());
    data.put("body", "첫 줄\n둘째 줄");
    return data;
  }

  static NativePushPayload parse(Map<String, String> data) {
    return NativePushPayload.parse(data, NOW);
  }

  static NativePushPayload with(String key, String value) {
    Map<String, String> data = data("n1", "/user");
    if (value == null) data.remove(key);
    else data.put(key, value);
    return parse(data);
  }

  @Test
  public void payloadAcceptsOnlySafeNotices() {
    assertNotNull(parse(data("event:1_a-b", "/user?event=e1&date=2026-01-01#news")));
    for (String[] bad : new String[][] {{"id", "bad id"}, {"id", "x".repeat(129)},
        {"title", "a\nb"}, {"title", " "}, {"title", "t".repeat(161)}, {"body", "a\u0007"},
        {"body", "b".repeat(501)}, {"type", "other"}, {"type", null}, {"title", null}}) {
      assertNull(bad[0] + "=" + bad[1], with(bad[0], bad[1]));
    }
    for (String url : new String[] {"/user/", "/%75ser", "https://planner.example/user",
        "//evil.example/user", "/user#other", "/user?", "/user?event", "/user?x=1",
        "/user?event=1&event=2", "/user?event=a%0Ab", "/user\\x", null}) {
      assertNull(url, with("url", url));
    }
    assertFalse(NativePushPayload.safeDestination("/user?=1"));
    assertNull(NativePushPayload.parse(data("n1", "/user"), 0));
  }

  @Test
  public void payloadKeepsPlausibleTimesAndCountsOnlySafeItems() {
    assertEquals(NOW + 300_000, with("sentAt", String.valueOf(NOW + 300_000)).sentAt);
    assertEquals(NOW, with("sentAt", String.valueOf(NOW + 300_001)).sentAt);
    assertEquals(NOW, with("sentAt", "-5").sentAt);
    assertEquals(NOW, with("sentAt", "soon").sentAt);
    Map<String, String> grouped = data("n1", "/user");
    grouped.put("item0Title", "첫째");
    grouped.put("item0Url", "/user?event=1");
    grouped.put("item1Title", "나쁨");
    grouped.put("item1Url", "https://evil.example/user");
    grouped.put("item7Title", "끝");
    grouped.put("item7Url", "/user#codes");
    grouped.put("item8Title", "넘침");
    grouped.put("item8Url", "/user");
    grouped.put("itemCount", "1");
    NativePushPayload payload = parse(grouped);
    assertEquals(2, payload.items.size());
    assertEquals("끝", payload.items.get(1).title);
    assertEquals(2, payload.itemCount);
    grouped.put("itemCount", "40");
    assertEquals(40, parse(grouped).itemCount);
    grouped.put("itemCount", "10001");
    assertEquals(2, parse(grouped).itemCount);
  }

  static final class Memory implements NativePushInbox.Store {
    String value = "";
    boolean writable = true;

    @Override public String read() { return value; }
    @Override public boolean write(String next) {
      if (writable) value = next;
      return writable;
    }
  }

  @Test
  public void inboxKeepsTheNewestUniqueNoticesUpToItsLimit() throws Exception {
    Memory store = new Memory();
    for (int i = 0; i < NativePushInbox.LIMIT + 2; i++) {
      assertTrue(NativePushInbox.save(store, parse(data("n" + i, "/user"))));
    }
    assertFalse(NativePushInbox.save(store, parse(data("n151", "/user"))));
    JSONArray all = new JSONArray(NativePushInbox.exportJson(store));
    assertEquals(NativePushInbox.LIMIT, all.length());
    assertEquals("n151", all.getJSONObject(0).getString("id"));
    assertEquals("n2", all.getJSONObject(NativePushInbox.LIMIT - 1).getString("id"));
    assertEquals("첫 줄\n둘째 줄", all.getJSONObject(0).getString("body"));
    assertEquals(19, NativePushInbox.exportJsonBatches(store).size());

    NativePushInbox.markRead(store, "n100");
    JSONObject read = new JSONArray(NativePushInbox.exportJson(store)).getJSONObject(51);
    assertEquals("n100", read.getString("id"));
    assertTrue(read.getBoolean("read"));
    store.value = "garbage\n" + store.value;
    assertEquals(NativePushInbox.LIMIT, new JSONArray(NativePushInbox.exportJson(store)).length());
    store.writable = false;
    assertFalse(NativePushInbox.save(store, parse(data("new", "/user"))));
  }

  @Test
  public void registrationRefusesSettingsOutsideTheRules() throws Exception {
    String token = "t".repeat(32);
    JSONObject good = new JSONObject(PushTest.SETTINGS);
    JSONArray games = good.getJSONArray("games");
    JSONObject preferences = good.getJSONObject("preferences");
    JSONArray tooMany = new JSONArray();
    for (int i = 0; i <= 30; i++) tooMany.put("g" + i);
    Object[][] refused = {
        {"t".repeat(31), games, preferences},
        {token + " ", games, preferences},
        {token, new JSONArray("[\"g1\",\"g1\"]"), preferences},
        {token, new JSONArray("[\"G1\"]"), preferences},
        {token, new JSONArray("[1]"), preferences},
        {token, tooMany, preferences},
        {token, games, new JSONObject(preferences.toString()).put("quiet", "no")},
        {token, games, new JSONObject(preferences.toString()).put("mode", "interest")},
        {token, games, new JSONObject(preferences.toString()).put("extra", true)},
        {token, games, new JSONObject(preferences.toString()).put("usedCodes",
            new JSONArray("[\"g1:CODE\",\"g1:CODE\"]"))},
        {token, games, new JSONObject(preferences.toString()).put("usedCodes",
            new JSONArray("[\"g1:code\"]"))},
        {token, games, new JSONObject(preferences.toString()).put("interestProfile",
            "a".repeat(64))},
    };
    JSONObject missing = new JSONObject(preferences.toString());
    missing.remove("news");
    for (Object[] settings : refused) {
      assertFalse(NativePushRegistration.enable(app(), (String) settings[0],
          (JSONArray) settings[1], (JSONObject) settings[2], ""));
    }
    assertFalse(NativePushRegistration.enable(app(), token, games, missing, ""));
    assertNull(PushTest.registration().getString("deviceId", null));
  }
}

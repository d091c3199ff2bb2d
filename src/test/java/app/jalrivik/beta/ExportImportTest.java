/*
 * Tests both directions of backup transfer. Export goes through AppTest's export helper into a
 * document the save picker names, and import goes from a chosen file into chunk scripts.
 * NativeExportChunks and NativeImportChunks are also tested on their own. The content resolver
 * shadow stands in for storage, with streams registered under the URIs the results carry.
 */
package app.jalrivik.beta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class ExportImportTest extends AppTest {
  static final String FAILED = "기록을 준비하지 못했어요. 다시 내보내 주세요.";
  static final String READ_FAILED = "파일을 읽지 못했어요. 2MB 이하의 JSON 파일을 선택해 주세요.";

  @Test
  public void exportSavesTheCheckedBackupWhereThePickerSays() throws Exception {
    openPage();
    exportBackup();
    // Nothing is written until the save picker returns, so this ACTION_CREATE_DOCUMENT request is
    // the first sign that the export checks passed.
    IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
    Uri destination = Uri.parse("content://documents/backup.json");
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    // The stream is registered before the result is delivered, so the app's write lands in saved.
    shadowOf(app().getContentResolver()).registerOutputStream(destination, saved);
    shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(destination));
    assertArrayEquals(BACKUP, saved.toByteArray());
    assertEquals("서브캘 기록을 저장했어요.", toast());
  }

  @Test
  public void exportWithAWrongHashOrAMissingChunkSavesNothing() throws Exception {
    openPage();
    // Sixty-four zeros never match BACKUP's hash, so finish fails after both chunks; in the next
    // export the second chunk is answered with null.
    export("0".repeat(64), base64(BACKUP, 0, 40), base64(BACKUP, 40, BACKUP.length));
    assertEquals(FAILED, toast());
    export(NativeExportChunks.sha256(BACKUP), base64(BACKUP, 0, 40), null);
    assertEquals(FAILED, toast());
    // Neither failed export opened the save picker.
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  private void pick(byte[] file) {
    navigate("subcal-internal://import", true, true);
    IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals("application/json", open.intent.getType());
    Uri chosen = Uri.parse("content://documents/" + file.length + ".json");
    shadowOf(app().getContentResolver()).registerInputStream(chosen, new ByteArrayInputStream(file));
    shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(chosen));
  }

  @Test
  public void importHandsTheFileToThePageInChunks() throws Exception {
    // '메모' is two syllables of three UTF-8 bytes each, so the file has 54,000 + 12 = 54,012 bytes.
    // Its Base64 form is 72,016 characters, which makes three chunks of at most 32,768.
    byte[] file = ("{\"notes\":\"" + "메모".repeat(9000) + "\"}").getBytes(StandardCharsets.UTF_8);
    openPage();
    pick(file);
    ByteArrayOutputStream delivered = new ByteArrayOutputStream();
    for (int index = 0; index < 3; index++) {
      // answer takes the newest waiting script, so the index checks pass in order only if each
      // chunk script is sent after the previous one was answered.
      String script = answer("'subcal-native-import'", "null");
      JSONObject detail = (JSONObject) new JSONTokener(
          script.substring(script.indexOf("detail:") + 7)).nextValue();
      assertEquals(index, detail.getInt("index"));
      assertEquals(3, detail.getInt("count"));
      assertEquals(NativeExportChunks.sha256(file), detail.getString("sha256"));
      delivered.write(Base64.decode(detail.getString("chunk"), Base64.NO_WRAP));
    }
    assertArrayEquals(file, delivered.toByteArray());
  }

  @Test
  public void importRefusesNonJsonAndLargeFiles() {
    openPage();
    pick("not json".getBytes(StandardCharsets.UTF_8));
    await(() -> READ_FAILED.equals(toast()));
    // Cleared, so the second await cannot be met by the first failure's toast.
    org.robolectric.shadows.ShadowToast.reset();
    // One byte over NativeExportChunks.MAX_SIZE, yet valid JSON (a brace, spaces, a brace), so
    // only its size can refuse it.
    byte[] large = new byte[2 * 1024 * 1024 + 1];
    Arrays.fill(large, (byte) ' ');
    large[0] = '{';
    large[large.length - 1] = '}';
    pick(large);
    await(() -> READ_FAILED.equals(toast()));
  }

  @Test
  public void exportChunksRefuseWhatDoesNotAddUp() throws Exception {
    String hash = NativeExportChunks.sha256("abc".getBytes(StandardCharsets.UTF_8));
    for (Object[] bad : new Object[][] {{"bad id", 3, 2, hash}, {"a".repeat(65), 3, 2, hash},
        {"a", -1, 2, hash}, {"a", NativeExportChunks.MAX_SIZE + 1, 2, hash}, {"a", 3, -1, hash},
        {"a", 3, 2, "abc"}, {"a", 3, 2, null}}) {
      assertThrows(IllegalArgumentException.class, () -> new NativeExportChunks(
          (String) bad[0], (int) bad[1], (int) bad[2], (String) bad[3]));
    }
    NativeExportChunks transfer = new NativeExportChunks("a", 3, 2, hash);
    // In order, these are refused: chunk 1 before chunk 0, text outside the alphabet, four decoded
    // bytes against a size of 3, and 32,772 characters over MAX_CHUNK. A refused append leaves the
    // expected index at 0.
    assertThrows(IllegalArgumentException.class, () -> transfer.append(1, "Yw=="));
    assertThrows(IllegalArgumentException.class, () -> transfer.append(0, "!!!!"));
    assertThrows(IllegalArgumentException.class, () -> transfer.append(0, "YWJjZA=="));
    assertThrows(IllegalArgumentException.class, () -> transfer.append(0, "A".repeat(32_772)));
    transfer.append(0, "YWI=");
    assertThrows(IllegalStateException.class, transfer::finish);
    transfer.append(1, "Yw==");
    assertThrows(IllegalArgumentException.class, () -> transfer.append(2, ""));
    assertEquals("abc", new String(transfer.finish(), StandardCharsets.UTF_8));
    NativeExportChunks wrong = new NativeExportChunks("a", 3, 1, "0".repeat(64));
    wrong.append(0, "YWJj");
    assertThrows(IllegalStateException.class, wrong::finish);
  }

  @Test
  public void importChunksTakeOnlyOneUtf8JsonObject() throws Exception {
    for (String bad : new String[] {"", "[]", "\"text\"", "{} {}", "{\"a\":", "not json"}) {
      assertThrows(bad, Exception.class,
          () -> NativeImportChunks.scripts(bad.getBytes(StandardCharsets.UTF_8), "id"));
    }
    // 0xff never occurs in UTF-8, so the REPORT decoder throws before any parsing.
    assertThrows(Exception.class, () -> NativeImportChunks.scripts(
        new byte[] {'{', '"', 'a', '"', ':', '"', (byte) 0xff, '"', '}'}, "id"));
    // Surrounding spaces are allowed, and size counts them: 9 bytes. The apostrophe in the id
    // survives JSONObject.quote unchanged.
    List<String> scripts = NativeImportChunks.scripts(" {\"a\":1} ".getBytes(StandardCharsets.UTF_8), "x'y");
    assertEquals(1, scripts.size());
    assertTrue(scripts.get(0).startsWith("(()=>{if(location.origin!=='https://planner.example'"
        + "||location.pathname!=='/user')return;"));
    assertTrue(scripts.get(0).contains("{id:\"x'y\",index:0,count:1,size:9,"));
  }
}

package app.jalrivik.beta;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

/** turns a chosen JSON file into the scripts that hand it to the page, chunk by chunk */
final class NativeImportChunks {
  private NativeImportChunks() {}

  /**
   * Throws unless the bytes are UTF-8 JSON holding one object. Each script carries one Base64 chunk
   * with the id, index, count, size and SHA-256, so the page can put the file together and check it
   * the way the export is checked.
   */
  static List<String> scripts(byte[] bytes, String id) throws Exception {
    String text = StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes)).toString();
    JSONTokener tokener = new JSONTokener(text);
    // Anything after the object, other than white space, is refused too.
    if (!(tokener.nextValue() instanceof JSONObject) || tokener.nextClean() != 0) {
      throw new IllegalArgumentException("not a JSON object");
    }
    String sha256 = NativeExportChunks.sha256(bytes);
    // 32,768 is a multiple of four, so every chunk is Base64 on its own.
    String encoded = Base64.getEncoder().encodeToString(bytes);
    int count = (encoded.length() + NativeExportChunks.MAX_CHUNK - 1) / NativeExportChunks.MAX_CHUNK;
    List<String> scripts = new ArrayList<>();
    for (int index = 0; index < count; index++) {
      String chunk = encoded.substring(index * NativeExportChunks.MAX_CHUNK,
          Math.min(encoded.length(), (index + 1) * NativeExportChunks.MAX_CHUNK));
      scripts.add("(()=>{if(location.origin!=='https://planner.example'"
          + "||location.pathname!=='/user')return;"
          + "window.dispatchEvent(new CustomEvent('subcal-native-import',{detail:{id:"
          + JSONObject.quote(id) + ",index:" + index + ",count:" + count
          + ",size:" + bytes.length + ",sha256:" + JSONObject.quote(sha256)
          + ",chunk:" + JSONObject.quote(chunk) + "}}))})()");
    }
    return scripts;
  }
}

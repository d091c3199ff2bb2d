package app.jalrivik.beta;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * One backup read from the page chunk by chunk. Every refusal is a throw, which MainActivity turns
 * into failExport.
 */
final class NativeExportChunks {
  /** The import's limit, so a backup that was saved can be read back. */
  static final int MAX_SIZE = 2 * 1024 * 1024;
  /** Base64 characters per chunk; quoted, this fits MainActivity's 32,772-character cap. */
  static final int MAX_CHUNK = 32_768;

  final String id;
  private final int size;
  private final int count;
  private final String sha256;
  private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  private int next;

  NativeExportChunks(String id, int size, int count, String sha256) {
    // The id is written into a script between quotes, so only plain characters pass.
    if (id == null || !id.matches("[A-Za-z0-9_-]{1,64}") || size < 0 || size > MAX_SIZE
        || count < 0 || sha256 == null || !sha256.matches("[0-9a-fA-F]{64}")) {
      throw new IllegalArgumentException("invalid export metadata");
    }
    this.id = id;
    this.size = size;
    this.count = count;
    this.sha256 = sha256;
  }

  int count() {
    return count;
  }

  /** Takes chunks strictly in order; bad Base64 or bytes beyond size throw. */
  void append(int index, String chunk) {
    if (index != next || index >= count || chunk == null || chunk.length() > MAX_CHUNK) {
      throw new IllegalArgumentException("unexpected chunk");
    }
    // The strict decoder throws on any character outside the Base64 alphabet.
    byte[] decoded = Base64.getDecoder().decode(chunk);
    if (bytes.size() + decoded.length > size) throw new IllegalArgumentException("too large");
    bytes.write(decoded, 0, decoded.length);
    next++;
  }

  /** Returns the bytes once all chunks came, their length is size and their SHA-256 matches. */
  byte[] finish() throws Exception {
    byte[] backup = bytes.toByteArray();
    if (next != count || backup.length != size) throw new IllegalStateException("incomplete");
    if (!sha256(backup).equalsIgnoreCase(sha256)) throw new IllegalStateException("hash mismatch");
    return backup;
  }

  /** Lowercase hex SHA-256, the form the page sends and receives. */
  static String sha256(byte[] bytes) throws Exception {
    StringBuilder hex = new StringBuilder(64);
    for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
      hex.append(String.format("%02x", value & 255));
    }
    return hex.toString();
  }
}

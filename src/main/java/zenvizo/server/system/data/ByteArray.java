package zenvizo.server.system.data;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

/**
 * Bytes of a serialized object, as returned by the *AsBytes methods. The bytes sent back to them
 * come in ten positional chunks (unused ones null), which agregate joins again.
 */
public class ByteArray implements Serializable {
  static final long serialVersionUID = 1L;

  byte[] bytes;

  public ByteArray(byte[] bytes) {
    this.bytes = bytes;
  }

  /**
   * The chunks joined in order, null ones skipped.
   */
  public static byte[] agregate(byte[] b1, byte[] b2, byte[] b3, byte[] b4, byte[] b5,
                                byte[] b6, byte[] b7, byte[] b8, byte[] b9, byte[] b10) {
    byte[][] all = {b1, b2, b3, b4, b5, b6, b7, b8, b9, b10};
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < all.length; i++) {
      if (all[i] != null) {
        out.write(all[i], 0, all[i].length);
      }
    }
    return out.toByteArray();
  }
}

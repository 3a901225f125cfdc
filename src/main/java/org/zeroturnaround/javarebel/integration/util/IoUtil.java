/*
 * Reads a stream to its end into a byte array in 8 KB chunks and closes it in every case, also
 * when reading fails.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IoUtil {

  public static byte[] getBytesAndClose(InputStream is) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int n;
      while ((n = is.read(buffer)) != -1) {
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    }
    finally {
      // Runs in finally, so the stream is closed even on a read error; an exception from close
      // replaces any exception from reading.
      is.close();
    }
  }
}

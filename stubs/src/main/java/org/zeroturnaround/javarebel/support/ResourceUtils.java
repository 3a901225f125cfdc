/* Stand-in for the JRebel SDK type of this name (the real one ships with the JRebel agent); see README.md. */
package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;

public class ResourceUtils {
  /** The file of a file: or vfs: URL, by its path. */
  public static File getFile(URL url) {
    try {
      return new File(URLDecoder.decode(url.getPath(), "UTF-8"));
    } catch (java.io.UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}

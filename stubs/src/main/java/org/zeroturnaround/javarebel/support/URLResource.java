/* Stand-in for the JRebel SDK type of this name (the real one ships with the JRebel agent); see README.md. */
package org.zeroturnaround.javarebel.support;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.zeroturnaround.javarebel.Resource;

public class URLResource implements Resource {
  private final URL url;

  public URLResource(URL url) {
    this.url = url;
  }

  public byte[] getBytes() {
    try {
      InputStream in = url.openStream();
      try {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1;)
          out.write(buf, 0, n);
        return out.toByteArray();
      } finally {
        in.close();
      }
    } catch (Exception e) {
      return null;
    }
  }

  public URL getURL() {
    return url;
  }
}

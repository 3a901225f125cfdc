/* Stand-in for the JRebel SDK type of this name (the real one ships with the JRebel agent); see README.md. */
package org.zeroturnaround.javarebel.support;

import java.net.URL;
import java.nio.file.Files;

public class FileResource extends URLResource {
  public FileResource(URL url) {
    super(url);
  }

  public byte[] getBytes() {
    try {
      return Files.readAllBytes(ResourceUtils.getFile(getURL()).toPath());
    } catch (Exception e) {
      return null;
    }
  }
}

/* Stand-in for the JRebel SDK type of this name (the real one ships with the JRebel agent); see README.md. */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.util.Set;

public interface RebelSource {
  File getDir();

  Set getAllPaths();
}

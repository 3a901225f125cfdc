/* Stand-in for the JRebel SDK type of this name (the real one ships with the JRebel agent); see README.md. */
package org.zeroturnaround.javarebel;

import java.net.URL;

public interface RebelXmlIntegration {
  RebelSource[] getRebelClassPathSources(URL url);
}

/* Stand-in for the JRebel SDK type of this name (the real one ships with the JRebel agent); see README.md. */
package org.zeroturnaround.javarebel;

public interface ClassResourceSource {
  Resource getClassResource(String className);

  Resource getLocalResource(String name);

  Resource[] getLocalResources(String name);
}

/* Stand-in for the JRebel SDK type of this name (the real one ships with the JRebel agent); see README.md. */
package org.zeroturnaround.javarebel;

import java.net.URL;
import java.util.Enumeration;

public interface Integration {
  void addIntegrationProcessor(String className, ClassBytecodeProcessor processor);

  void addIntegrationProcessor(ClassLoader loader, ClassBytecodeProcessor processor, boolean before);

  void addIntegrationProcessor(ClassBytecodeProcessor processor, boolean before);

  void registerClassLoader(ClassLoader loader, ClassResourceSource source);

  void registerModularClassLoader(ClassLoader loader);

  void unregisterClassLoader(ClassLoader loader);

  void disablePlugins(ClassLoader loader);

  void recordClassResource(ClassLoader loader, String className, URL url);

  Class findReloadableClass(ClassLoader loader, String className);

  boolean isResourceReplaced(ClassLoader loader, String name);

  URL findResource(ClassLoader loader, String name);

  URL findRebelResource(ClassLoader loader, String name);

  Enumeration findResources(ClassLoader loader, String name);
}

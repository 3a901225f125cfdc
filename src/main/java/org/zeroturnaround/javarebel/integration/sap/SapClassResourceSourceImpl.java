/*
 * Adapts a SapResourceSource to ClassResourceSource by passing each lookup straight through.
 */
package org.zeroturnaround.javarebel.integration.sap;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;

/**
 * Holds no state beyond the source, so every result, null included, is exactly what the source
 * returns.
 */
public class SapClassResourceSourceImpl implements ClassResourceSource {
  private final SapResourceSource source;

  public SapClassResourceSourceImpl(SapResourceSource source) {
    this.source = source;
  }

  /**
   * Turns a.b.C into the path a/b/C.class before asking the source.
   */
  public Resource getClassResource(String className) {
    return source.getRebelLocalResource(className.replace('.', '/') + ".class");
  }

  public Resource getLocalResource(String name) {
    return source.getRebelLocalResource(name);
  }

  public Resource[] getLocalResources(String name) {
    return source.getRebelLocalResources(name);
  }
}

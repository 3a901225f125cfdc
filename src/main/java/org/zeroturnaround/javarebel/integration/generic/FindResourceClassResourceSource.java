/*
 * Exposes a class loader's own resources, without parent delegation, by calling its protected
 * findResource and findResources through reflection and wrapping each URL as a Resource. Class
 * lookups first turn the name into a class file path. Each lookup reflects afresh, so the only
 * state kept is the loader.
 */
package org.zeroturnaround.javarebel.integration.generic;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/** Resources of a class loader, as its own findResource and findResources give them. */
public class FindResourceClassResourceSource implements ClassResourceSource {
  private final ClassLoader classLoader;

  public FindResourceClassResourceSource(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  /**
   * Maps a binary name to its class file path: a.b.C becomes a/b/C.class, and a nested a.b.C$D
   * keeps its dollar sign as a/b/C$D.class.
   */
  public Resource getClassResource(String className) {
    return getLocalResource(className.replace('.', '/') + ".class");
  }

  public Resource getLocalResource(String name) {
    return ResourceUtil.asResource((URL) invoke("findResource", name));
  }

  /**
   * A null enumeration becomes an empty array through toURLs, so the result is never null.
   */
  public Resource[] getLocalResources(String name) {
    URL[] urls = ResourceUtil.toURLs((Enumeration) invoke("findResources", name));
    Resource[] result = new Resource[urls.length];
    for (int i = 0; i < urls.length; i++) {
      result[i] = ResourceUtil.asResource(urls[i]);
    }
    return result;
  }

  private Object invoke(String methodName, String name) {
    try {
      // The method is looked up on ClassLoader itself, yet Method.invoke dispatches dynamically,
      // so an override in the loader's subclass is what runs; setAccessible is needed because both
      // methods are protected.
      Method method = ClassLoader.class.getDeclaredMethod(methodName, new Class[] { String.class });
      method.setAccessible(true);
      return method.invoke(classLoader, new Object[] { name });
    }
    catch (Exception e) {
      // Any reflective failure, including an exception thrown inside the loader's own method, is
      // rethrown unchecked.
      throw new RuntimeException(e);
    }
  }
}

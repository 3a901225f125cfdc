/*
 * Rewrites a SAP resource class loader so that classes and resources supplied by the integration
 * take precedence over the loader's own lookup. Each constructor registers the loader with the
 * integration factory, together with a resource source that wraps the loader; this is why the
 * class is made to implement SapResourceSource. loadLocalClass and up to three single-String
 * resource lookups get guard code that returns early when the integration has a replacement. Two
 * added methods expose the patched lookups as Resource objects.
 */
package org.zeroturnaround.javarebel.integration.sap;

import com.zeroturnaround.jrebelbase.Context;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class SapResourceLoaderCBP extends JavassistClassBytecodeProcessor {
  public SapResourceLoaderCBP() {}

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.sap");

    cc.addInterface(cp.get((class$0 == null ? (class$0 = classForName
            ("org.zeroturnaround.javarebel.integration.sap.SapResourceSource")) : class$0).getName()));

    // register the classloader with its resource source
    CtConstructor[] constructors = cc.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      constructors[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, new SapClassResourceSourceImpl((SapResourceSource) $0));");
    }

    // Runs before the loader's own search while holding the loader's monitor. An already-loaded
    // class is returned first, then a reloadable class from the integration, and the original body
    // runs only when both are null.
    cc.getDeclaredMethod("loadLocalClass").insertBefore(""
            + "{ synchronized ($0) {"
            + "    Class result ="
            + "      findLoadedClass($1);"
            + "    if (result != null)"
            + "      return result;"
            + "    result ="
            + "       org.zeroturnaround.javarebel.IntegrationFactory.getInstance()"
            + "        .findReloadableClass($0, $1);"
            + "    if (result != null)"
            + "      return result;"
            + "}}");

    try {
      // When the integration reports the path as replaced, the integration's URL is returned
      // instead of the loader's.
      cc.getDeclaredMethod("getLocalResource", cp.get(new String[] {
        (class$1 == null ? (class$1 = classForName("java.lang.String")) : class$1).getName()
      })).insertBefore(""
              + "{"
              + "  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();"
              + "  if (integration.isResourceReplaced($0, $1))"
              + "    return integration.findResource($0, $1);"
              + "}");
    }
    catch (NotFoundException e) {
      // the method may be missing; nothing to patch then
    }

    try {
      // The replaced resource's URL is turned into a stream with ResourceUtil.asInputStream before
      // it is returned.
      cc.getDeclaredMethod("getLocalResourceAsStream", cp.get(new
              String[] {(class$1 == null ? (class$1 = classForName
                      ("java.lang.String")) : class$1).getName()})).insertBefore(""
              + "{"
              + "  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();"
              + "  if (integration.isResourceReplaced($0, $1))"
              + "    return ResourceUtil.asInputStream(integration.findResource($0, $1));"
              + "}");
    }
    catch (NotFoundException e) {
    }

    try {
      // For a replaced path, only the integration's results are returned, and the loader's own
      // matches are not added.
      cc.getDeclaredMethod("findLocalResources", cp.get(new
              String[] {(class$1 == null ? (class$1 = classForName
                      ("java.lang.String")) : class$1).getName()})).insertBefore(""
              + "{"
              + "  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();"
              + "  if (integration.isResourceReplaced($0, $1))"
              + "    return integration.findResources($0, $1);"
              + "}");
    }
    catch (NotFoundException e) {
    }

    // Goes through the patched getLocalResource, so replaced resources come from the integration.
    // A null URL gives null rather than a Resource.
    cc.addMethod(CtNewMethod.make("public Resource getRebelLocalResource(String resourcePath) {"
                                  + "  URL url = getLocalResource(resourcePath);"
                                  + "  if (url == null) return null;"
                                  + "  return ResourceUtil.asResource(url);"
                                  + "}",
            cc
    ));

    // Converts whatever findLocalResources returns into a URL array and wraps each URL in place.
    // The result keeps the same length and order, so two URLs give a two-element Resource array.
    cc.addMethod(CtNewMethod.make("public Resource[] getRebelLocalResources(String resourcePath) {" +
                    " URL[] urls = ResourceUtil.toURLs(findLocalResources(resourcePath));\n" +
                    " Resource[] result = new Resource[urls.length];\n" +
                    "    for (int i = 0; i < urls.length; i++) {\n" +
                    "      result[i] = ResourceUtil.asResource(urls[i]);\n" +
                    "    }\n" +
                    "    return result;" +
                    "}",
            cc
    ));
  }

  static /* synthetic */ Class class$0;
  static /* synthetic */ Class class$1;

  /**
   * Loads a class by name and rethrows a missing class as NoClassDefFoundError, with the
   * ClassNotFoundException as its cause.
   */
  static /* synthetic */ Class classForName(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

  public SapResourceLoaderCBP(Context context) {
    super(context);
  }
}

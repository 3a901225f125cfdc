/*
 * Instruments an Eclipse OSGi bundle class loader so the reloading integration can see it and take
 * over its class and resource lookups. Every constructor registers the new loader, and close, if
 * declared, unregisters it first. Code is prefixed to findClassImpl, findResource and
 * findLocalResources so that a reloadable class or replaced resource from the integration is
 * returned before the bundle's own search. Three added methods implement ClassResourceSource. They
 * search the loader's classpathEntries, then each fragment's classpathEntries, and wrap the
 * entry's local URL as a FileResource or a URLResource. The generated code relies on the target's
 * fields classpathEntries and fragClasspaths and its nested FragmentClasspath class.
 */
package org.zeroturnaround.javarebel.integration.eclipse301;

import com.zeroturnaround.jrebelbase.Context;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class Eclipse301DefaultClassLoaderClassBytecodeProcessor extends JavassistClassBytecodeProcessor
{
  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass)
    throws Exception
  {
    // The methods this interface needs are supplied by the three addMethod calls at the end of
    // process.
    ctClass.addInterface(pool.get(((classResourceSourceClass == null) ? (classResourceSourceClass = classForName("org.zeroturnaround.javarebel.ClassResourceSource")) : classResourceSourceClass).getName()));

    // Lets the constructor and close snippets call IntegrationFactory by its simple name.
    pool.importPackage("org.zeroturnaround.javarebel");

    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      // Appended after each constructor body, so the loader is registered as both a class loader
      // and a resource source only once it has been built.
      constructor.insertAfter("{" + 
        "  IntegrationFactory.getInstance().registerClassLoader($0, (org.zeroturnaround.javarebel.ClassResourceSource)$0);" + 
        "  IntegrationFactory.getInstance().registerModularClassLoader($0);" + 
        "}");
    }

    try
    {
      // If no close() is declared, no unregistration hook is added.
      CtMethod method = ctClass.getDeclaredMethod("close");
      method.insertBefore("{" + 
        "  IntegrationFactory.getInstance().unregisterClassLoader($0);" + 
        "}");
    }
    catch (NotFoundException e) {
    }
    // Unlike close, findClassImpl, findResource and findLocalResources are not wrapped in a try,
    // so if one is missing the NotFoundException propagates out of process.
    CtMethod method = ctClass.getDeclaredMethod("findClassImpl");
    // The integration is queried while holding the loader's own lock; a non-null class is returned
    // before the original body runs, and null falls through to the normal bundle search.
    method.insertBefore("{ " + 
      "   synchronized ($0) {" + 
      "      Class result = " + 
      "         org.zeroturnaround.javarebel.IntegrationFactory.getInstance() " + 
      "         .findReloadableClass($0, $1);\n" + 
      "      if (result != null)" + 
      "        return result;\n" + 
      "    }" + 
      "}\n");

    // The overload taking a single String is selected, using the lazily cached String class for
    // its name.
    method = ctClass.getDeclaredMethod("findResource", pool.get(new String[] { (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).getName() }));
    // Only resources the integration reports as replaced are redirected; all others go through the
    // original findResource body.
    method.insertBefore("{" + 
      "  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" + 
      "  if (integration.isResourceReplaced($0, $1))" + 
      "    return integration.findResource($0, $1);" + 
      "}");

    // Same guard as findResource, but the plural lookup delegates to integration.findResources.
    method = ctClass.getDeclaredMethod("findLocalResources", pool.get(new String[] { (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).getName() }));
    method.insertBefore("{" + 
      "  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" + 
      "  if (integration.isResourceReplaced($0, $1))" + 
      "    return integration.findResources($0, $1);" + 
      "}");

    // Needed to name the nested class in generated source, e.g. a.b.Loader gives
    // a.b.Loader$FragmentClasspath.
    String className = ctClass.getName();
    // Returns the first match: main classpathEntries in order, skipping null slots, then fragments
    // until found (the inner break plus the outer entry == null test end the search). Returns null
    // when nothing matches or the entry has no local URL; a "file" URL becomes a FileResource,
    // anything else a URLResource.
    ctClass.addMethod(CtNewMethod.make(
      "public org.zeroturnaround.javarebel.Resource getLocalResource(String name) { " +
      "    "+
      "org.eclipse.osgi.framework.adaptor.core.BundleEntry entry = null; "+
      "    "+
      "for (int i = 0; i < classpathEntries.length; i++) {\r\n" + 
      "        if (classpathEntries[i] != null) {\r\n" + 
      "            entry = classpathEntries[i].getBundleFile().getEntry(name);\r\n" + 
      "            if (entry != null) {\r\n" + 
      "                break;\r\n" + 
      "            }\r\n" + 
      "        }\r\n" + 
      "    }" + 
      "    if (entry == null) {" +
      "    if (fragClasspaths != null) {" + 
      "        int size = fragClasspaths.size();" + 
      "        for (int i = 0; i < size && entry == null; i++) {" + 
      "            "+className+"$FragmentClasspath fragCP = ("+className+"$FragmentClasspath) fragClasspaths.elementAt(i);\r\n" + 
      "            for (int j = 0; j < fragCP.classpathEntries.length; j++) {" + 
      "                entry = fragCP.classpathEntries[j].getBundleFile().getEntry(name);" + 
      "                if (entry != null) {" + 
      "                    break;" + 
      "                }" + 
      "            }" + 
      "        }" + 
      "    }" +
      ""+
      "}" + 
      ""+
      "    if (entry == null) return null;\n" + 
      "" + 
      "    java.net.URL url = entry.getLocalURL();" + 
      "" + 
      "    if (url == null)" + 
      "      return null;" + 
      "" + 
      "    if (url.getProtocol().equals(\"file\")) {" + 
      "      return new org.zeroturnaround.javarebel.support.FileResource(url);" + 
      "    }" + 
      "    else {" + 
      "      return new org.zeroturnaround.javarebel.support.URLResource(url);" + 
      "    }" + 
      "  }"
      , ctClass));

    // Collects every match from main entries, then fragments, in that order. Returns null rather
    // than an empty array when nothing matches, but entries without a local URL are skipped, so an
    // empty array can still result.
    ctClass.addMethod(CtNewMethod.make(
      "public org.zeroturnaround.javarebel.Resource[] getLocalResources(String name) { " + 
      "    "+
      "java.util.List entries = new java.util.ArrayList(); "+
      "    "+
      "for (int i = 0; i < classpathEntries.length; i++) {\r\n" + 
      "        if (classpathEntries[i] != null) {\r\n" + 
      "            org.eclipse.osgi.framework.adaptor.core.BundleEntry entry = classpathEntries[i].getBundleFile().getEntry(name);" + 
      "            if (entry != null) {\r\n" + 
      "                entries.add(entry);\r\n" + 
      "            }\r\n" + 
      "        }\r\n" + 
      "    }" + 
      ""+
      "    if (fragClasspaths != null) {\r\n" + 
      "        int size = fragClasspaths.size();\r\n" + 
      "        for (int i = 0; i < size; i++) {\r\n" + 
      "            "+className+"$FragmentClasspath fragCP = ("+className+"$FragmentClasspath) fragClasspaths.elementAt(i);\r\n" + 
      "            for (int j = 0; j < fragCP.classpathEntries.length; j++) {\r\n" + 
      "                org.eclipse.osgi.framework.adaptor.core.BundleEntry entry = fragCP.classpathEntries[j].getBundleFile().getEntry(name);\r\n" + 
      "                if (entry != null) {\r\n" + 
      "                    entries.add(entry);\r\n" + 
      "                }\r\n" + 
      "            }\r\n" + 
      "        }\r\n" + 
      "    }" + 
      ""+
      ""+
      "     if (entries.isEmpty()) return null;\n" + 
      "    java.util.List resources = new java.util.ArrayList();"+
      "    java.util.Iterator it = entries.iterator();"+
      "    while (it.hasNext()) {"+
      "      java.net.URL url = ((org.eclipse.osgi.framework.adaptor.core.BundleEntry) it.next()).getLocalURL();"+
      "      if (url == null) continue;"+
      "      org.zeroturnaround.javarebel.Resource resource;"+
      "      if (url.getProtocol().equals(\"file\")) {"+
      "        resource = new org.zeroturnaround.javarebel.support.FileResource(url);"+
      "      }"+
      "      else {"+
      "        resource = new org.zeroturnaround.javarebel.support.URLResource(url);"+
      "      }"+
      "      resources.add(resource);"+
      "      "+
      "    }"+
      "    return (org.zeroturnaround.javarebel.Resource[]) resources.toArray(new org.zeroturnaround.javarebel.Resource[resources.size()]);"+
      "  }"
      , ctClass));

    // Maps the class name to a path, e.g. "a.b.Foo" becomes "a/b/Foo.class", then runs the same
    // first-match search and URL wrapping as getLocalResource.
    ctClass.addMethod(CtNewMethod.make(
      "public org.zeroturnaround.javarebel.Resource getClassResource(String className) {" + 
      "\t\tString filename = $1.replace('.', '/').concat(\".class\");\n"+
      "org.eclipse.osgi.framework.adaptor.core.BundleEntry entry = null;" +
      "\t\tfor (int i = 0; i < classpathEntries.length; i++) {\r\n" + 
      "\t\t\tif (classpathEntries[i] != null) {\r\n" + 
      "\t\t\t\tentry = classpathEntries[i].getBundleFile().getEntry(filename);" + 
      "\t\t\t\tif (entry != null) {\r\n" + 
      "\t\t\t\t\tbreak;\r\n" + 
      "\t\t\t\t}\r\n" + 
      "\t\t\t}\r\n" + 
      "\t\t}" + 
      "\t\tif (entry == null) {" +
      "\t\tif (fragClasspaths != null) {\r\n" + 
      "\t\t\tint size = fragClasspaths.size();\r\n" + 
      "\t\t\tfor (int i = 0; i < size && entry == null; i++) {\r\n" + 
      "\t\t\t\t"+className+"$FragmentClasspath fragCP = ("+className+"$FragmentClasspath) fragClasspaths.elementAt(i);\r\n" + 
      "\t\t\t\tfor (int j = 0; j < fragCP.classpathEntries.length; j++) {\r\n" + 
      "\t\t\t\t\tentry = fragCP.classpathEntries[j].getBundleFile().getEntry(filename);\r\n" + 
      "\t\t\t\t\tif (entry != null) {\r\n" + 
      "\t\t\t\t\t\tbreak;\r\n" + 
      "\t\t\t\t\t}\r\n" + 
      "\t\t\t\t}\r\n" + 
      "\t\t\t}\r\n" + 
      "\t\t}" +
      "}" + 
      "" +
      "\t\tif (entry == null) return null;\n" + 
      "" + 
      "    java.net.URL url = entry.getLocalURL();" + 
      "" + 
      "    if (url == null)" + 
      "      return null;" + 
      "" + 
      "    if (url.getProtocol().equals(\"file\")) {" + 
      "      return new org.zeroturnaround.javarebel.support.FileResource(url);" + 
      "    }" + 
      "    else {" + 
      "      return new org.zeroturnaround.javarebel.support.URLResource(url);" + 
      "    }" + 
      "  }"
      ,ctClass));
  }

  /**
   * Both are null until process first resolves them, then reused.
   */
  static Class classResourceSourceClass; static Class stringClass;

  public Eclipse301DefaultClassLoaderClassBytecodeProcessor(Context pluginContext)
  {
    super(pluginContext);
  }

  public Eclipse301DefaultClassLoaderClassBytecodeProcessor() {
  }

  /**
   * Wraps the checked ClassNotFoundException in a NoClassDefFoundError that keeps it as the cause.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (Error) new NoClassDefFoundError().initCause(e);
    }
  }
}

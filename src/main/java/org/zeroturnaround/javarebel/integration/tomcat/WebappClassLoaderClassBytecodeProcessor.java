/*
 * Instruments a web application class loader, recognised by a declared findLoadedClass0, so that
 * class and resource lookups consult the integration layer before the loader's own logic. process
 * runs three stages. processFinders adds helpers and hooks findClass, findResource(s),
 * getResourceAsStream, findLoadedResource and getResource. disableResourceCache hooks
 * findResourceInternal to record class resources. processBytecodeProcessors makes the loader a
 * ClassBytecodeProcessor that feeds bytecode through the container's own preprocessors or
 * transformers. Most steps probe for a method or field by name and signature and skip when it is
 * absent, so one processor copes with several loader layouts.
 */
package org.zeroturnaround.javarebel.integration.tomcat;

import com.zeroturnaround.jrebelbase.Context;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class WebappClassLoaderClassBytecodeProcessor extends FindClassClassBytecodeProcessor {

  /**
   * Cached Class objects, each filled through classForName the first time an expression needs it
   * and reused afterwards.
   */
  static /*synthetic */ java.lang.Class class$java$lang$String;
  static /*synthetic */ java.lang.Class class$org$zeroturnaround$javarebel$integration$util$WeakUtil;
  static /*synthetic */ java.lang.Class class$org$zeroturnaround$javarebel$util$ClassLoaderBytecodeProcessorMonitor;
  static /*synthetic */ java.lang.Class class$org$zeroturnaround$javarebel$ClassBytecodeProcessor;
  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass)
      throws Exception {
    // These imports let the injected snippets use simple names such as URL, InputStream,
    // ByteArrayInputStream, IntegrationFactory, StopWatch and ResourceUtil.
    pool.importPackage("java.io");
    pool.importPackage("java.net");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage("org.zeroturnaround.javarebel.support");

    try {
      // findLoadedClass0 serves as the marker for a supported loader; without it the class is
      // logged and left untouched, and none of the three stages run.
      ctClass.getDeclaredMethod("findLoadedClass0");
    } catch (NotFoundException ex) {
      LoggerFactory.getInstance().info("{} skipped by {}", ctClass.getName(), this.getClass());
      return;
    }

    // Find + resource
    processFinders(pool, ctClass);

    disableResourceCache(pool, ctClass);

    // Bytecode processing stuff
    processBytecodeProcessors(pool, ctClass);
  }

  /**
   * Adds the helper members jrNameToPath, JR_NO_RESULT, toInputStream and jrFindRebelResource, and
   * prepends integration checks to the class and resource lookup methods. Optional methods are
   * found by signature and skipped when absent, but findClass, loadClass, getResourceAsStream and
   * getResource must exist or the NotFoundException ends process.
   */
  @SuppressWarnings("unused")
  private void processFinders(ClassPool pool, CtClass ctClass)
      throws CannotCompileException, NotFoundException {
    // Later snippets use jrNameToPath as the key for resourceEntries and for jar entry lookups, so
    // they follow the loader's own nameToPath mapping when it has one and use the raw name
    // otherwise.
    ctClass.addMethod(CtMethod.make(new StringBuffer()
      .append("private String jrNameToPath(String name) {")
      .append(JavassistUtil.hasDeclaredMethod(ctClass, "nameToPath") ? "return nameToPath(name);" : "return name;")
      .append("}").toString()
      , ctClass));

    String resourceEntryClassName = resourceEntryClassName(pool);

    // When loadClassContainsIntern reports true, the lock is the interned class name, which is the
    // same String object for equal names in every thread; otherwise the loader itself ($0) is
    // locked.
    String syncParameter = loadClassContainsIntern(ctClass) ? "$1.intern()" : "$0";

    // If findLoadedClass finds nothing and no reloadable class exists, the snippet falls through
    // and the original findClass body runs.
    String normalSync = "" 
        + "  Class result = findLoadedClass($1);"
        + "  if (result != null)" 
        + "    return result;"
        + "  result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" 
        + "  if (result != null)" 
        + "    return result;";

    final String findClassCode;
    // On Java 7 and later, ClassLoader.getClassLoadingLock returns this only when the loader is
    // not registered as parallel capable. Only then is the lookup wrapped in the synchronized
    // block; a parallel-capable loader runs it without the extra lock.
    if (EnvironmentUtil.hasJava7())
      findClassCode = "if (this.getClassLoadingLock($1) == this) {" 
          + "  synchronized(" + syncParameter + ") {" + normalSync + "  }" 
          + "}"
          + "else {" + normalSync + "};";
    else
      findClassCode = "  synchronized(" + syncParameter + ") {" + normalSync + "  }";

    // The outer braces make the generated code a single block statement that is inserted before
    // the existing body of findClass(String).
    ctClass.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;").insertBefore("{" + findClassCode + "}");

    CtMethod findResource = null;
    try {
      // The two-argument findResource(String, boolean) is tried first and the one-argument form
      // second; if neither exists, findResource is left unhooked.
      findResource = ctClass.getDeclaredMethod("findResource",
                              pool.get(new String[] {
                                        ((class$java$lang$String != null)?class$java$lang$String:(class$java$lang$String = classForName("java.lang.String"))).getName(), 
                                        boolean.class.getName()} ));
    } catch (NotFoundException e) {
    }
    if (findResource == null) {
      try {
        findResource = ctClass.getDeclaredMethod("findResource",
                pool.get(new String[] {((class$java$lang$String != null)?class$java$lang$String:(class$java$lang$String = classForName("java.lang.String"))).getName() }));
      } catch (NotFoundException e) {
      }
    }

    if (findResource != null) {
      String rememberResource = "";
      // When the loader keeps a resource cache, a replaced URL is stored in resourceEntries under
      // its mapped path, but only if no entry is there yet. This lets later findLoadedResource
      // calls see it; the snippet relies on the class having resourceEntries and an entry type
      // with a source field.
      if (JavassistUtil.hasDeclaredMethod(ctClass, "findLoadedResource")) {
        rememberResource = new StringBuffer()
          .append("if (result != null && resourceEntries.get(jrNameToPath($1)) == null) {")
          .append("  ").append(resourceEntryClassName).append(" entry = new ").append(resourceEntryClassName).append("();")
          .append("  entry.source = result;")
          .append("  resourceEntries.put(jrNameToPath($1), entry);")
          .append("}").toString();
      }
      // A replaced resource returns the integration's URL at once, even when it is null, and the
      // original body is skipped; resources that are not replaced go through the normal lookup.
      findResource.insertBefore("{"
        + "  Integration integration = IntegrationFactory.getInstance();"
        + "  if (integration.isResourceReplaced($0, $1)) {"
        + "    URL result = integration.findResource($0, $1);"
        + rememberResource 
        + "    return result;"
        + "  }"
        + "}");
    }

    try {
      // findResources(String) is optional; if it is missing, the NotFoundException is swallowed
      // and the method is left as it is.
      CtMethod findResources = ctClass.getDeclaredMethod("findResources",
              pool.get(new String[] {((class$java$lang$String != null)?class$java$lang$String:(class$java$lang$String = classForName("java.lang.String"))).getName() }));
      findResources.insertBefore("{"
        + "  Integration integration = IntegrationFactory.getInstance();"
        + "  if (integration.isResourceReplaced($0, $1))"
        + "    return integration.findResources($0, $1);"
        + "}");
    } catch (NotFoundException ignored) {
    }

    // A sentinel that lets the helpers tell "exists but must be served by the original code" apart
    // from null, which means "not found".
    ctClass.addField(CtField.make("private static final Object JR_NO_RESULT = new Object();", ctClass));

    // Reads the whole resource into memory. A null resource or null bytes give null, and the stop
    // watch is stopped in the finally block even when getBytes throws.
    ctClass.addMethod(CtMethod.make(""
      + "private InputStream toInputStream(Resource r) {"
      + "  if (r == null)"
      + "    return null;"
      + "  StopWatch sw = LoggerFactory.getInstance().createStopWatch(\"tomcat#getBytes\");"
      + "  try {"
      + "    byte[] b = r.getBytes();"
      + "    return b != null ? new ByteArrayInputStream(b) : null;"
      + "  }"
      + "  finally {"
      + "    sw.stop();"
      + "  }"
      + "}", ctClass));

    // Resolution order: a resource mapped by the integration is served from memory first.
    // Otherwise the loader's own findResource result is served only when ResourceUtil turns it
    // into a FileResource. A null result gives null, and any other resource gives JR_NO_RESULT so
    // the caller can keep its original handling.
    ctClass.addMethod(CtNewMethod.make(""
      + "private Object jrFindRebelResource(String name) {"
      + "  Integration integration = IntegrationFactory.getInstance();"
      + "  Resource rebelMapped = ResourceUtil.asResource(integration.findRebelResource(this, name));"
      + "  if (rebelMapped != null) {"
      + "    return toInputStream(rebelMapped);"
      + "  }"
      + "  Resource local = ResourceUtil.asResource(findResource(name));"
      + "  if (local instanceof FileResource) {"
      + "    return toInputStream(local);"
      + "  }"
      + "  if (local == null) {"
      + "    return null;"
      + "  }"
      + "  return JR_NO_RESULT;"
      + "}", ctClass));

    CtMethod getResourceAsStreamMethod = ctClass.getDeclaredMethod("getResourceAsStream");
    // Makes getResourceAsStream's first parameter available as a local named resourceName for the
    // instrumentation applied next.
    JavassistUtil.addLocalForParameter(getResourceAsStreamMethod, 1, "resourceName");
    getResourceAsStreamMethod.instrument(new WebappClassLoaderClassBytecodeProcessorClosure(this));

    avoidUrlOpenStream(pool, ctClass);

    CtMethod getResourceMethod = ctClass.getDeclaredMethod("getResource");
    // __name is set at method entry so the instrumentation applied by the following call can read
    // the requested name.
    getResourceMethod.addLocalVariable("__name", pool.get(((class$java$lang$String != null)?class$java$lang$String:(class$java$lang$String = classForName("java.lang.String"))).getName()));
    getResourceMethod.insertBefore("{" +
            "  __name = $1;" +
            "}");
    ctClass.getDeclaredMethod("getResource").instrument(new WebappClassLoaderClassBytecodeProcessorClosure2(this));
  }

  /**
   * Picks the first of the two ResourceEntry classes that the pool can find. If neither exists, it
   * returns the bare name and leaves the snippet compiler to resolve it against the imports.
   */
  private String resourceEntryClassName(ClassPool pool) {
    String[] classNames = new String[2];
    classNames[0] = "org.apache.catalina.loader.ResourceEntry";
    classNames[1] = "org.glassfish.web.loader.ResourceEntry";
    CtClass resourceEntryClass = JavassistUtil.getFirstExistingClass(pool, classNames);
    if (resourceEntryClass != null) {
      return resourceEntryClass.getName();
    } else {
      return "ResourceEntry";
    }
  }

  /**
   * Runs only for loaders that declare findLoadedResource. If the pool knows
   * org.apache.catalina.WebResource, a single instrumentation pass is applied. Otherwise a
   * findFromJar helper is added and findLoadedResource gets two instrumentation passes, first
   * through ensureCallsOpenStream and then through the Closure4 pass.
   */
  private void avoidUrlOpenStream(ClassPool pool, CtClass ctClass)
      throws CannotCompileException, NotFoundException {
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "findLoadedResource")) {
      return;
    }
    CtMethod findLoadedResourceMethod = ctClass.getDeclaredMethod("findLoadedResource");
    // Makes findLoadedResource's first parameter available as a local named res for the
    // instrumentation that follows.
    JavassistUtil.addLocalForParameter(findLoadedResourceMethod, 1, "res");

    if (pool.getOrNull("org.apache.catalina.WebResource") != null) {
      findLoadedResourceMethod.instrument(new WebappClassLoaderClassBytecodeProcessorClosure3(this));
    } else {
      // findFromJar searches jarFiles in order, skipping null slots, and opens the jars first when
      // the class declares openJARs. The first entry that matches the mapped path is returned as
      // an in-memory stream, or null if its stream is null. No match gives JR_NO_RESULT, and any
      // exception gives null.
      ctClass.addMethod(CtMethod.make(new StringBuffer()
        .append("private Object findFromJar(String res) {")
        .append("  StopWatch sw = LoggerFactory.getInstance().createStopWatch(\"tomcat#getBytesNR\");")
        .append("  try {")
        .append(JavassistUtil.hasDeclaredMethod(ctClass, "openJARs") ? "openJARs();" : "")
        .append("    for (int i = 0; i < jarFiles.length; i++) {")
        .append("      if (jarFiles[i] == null)").append("        continue;")
        .append("      java.util.jar.JarEntry jarEntry = jarFiles[i].getJarEntry(jrNameToPath(res));")
        .append("      if (jarEntry != null) {")
        .append("        InputStream is = jarFiles[i].getInputStream(jarEntry);")
        .append("        return is != null ? new ByteArrayInputStream(IoUtil.getBytesAndClose(is)) : null;")
        .append("      }").append("    }").append("    return JR_NO_RESULT;")
        .append("  } catch (Exception e) {").append("    return null;")
        .append("  } finally {").append("    sw.stop();").append("  }").append("}")
        .toString(), ctClass));

      ensureCallsOpenStream(findLoadedResourceMethod);

      findLoadedResourceMethod.instrument(new WebappClassLoaderClassBytecodeProcessorClosure4(this));
    }
  }

  /**
   * Applies a separate instrumentation pass to findLoadedResource; in avoidUrlOpenStream it runs
   * before the Closure4 pass.
   */
  private void ensureCallsOpenStream(CtMethod findLoadedResourceMethod)
      throws CannotCompileException {
    findLoadedResourceMethod.instrument(new WebappClassLoaderClassBytecodeProcessorClosure5(this));
  }

  /**
   * getMethod also finds an inherited loadClass(String, boolean); if none exists, the
   * NotFoundException ends process. The one-element array lets the instrumentation object record
   * its finding, which is read once instrument has walked the whole method.
   */
  private boolean loadClassContainsIntern(CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod loadClass = ctClass.getMethod("loadClass", "(Ljava/lang/String;Z)Ljava/lang/Class;");
    final boolean[] hasIntern = new boolean[1];
    loadClass.instrument(new WebappClassLoaderClassBytecodeProcessorClosure6(this, hasIntern));

    return hasIntern[0];
  }

  /* Don't cache resources */
  private void disableResourceCache(ClassPool pool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // The three-argument form (String, String, boolean) is tried first and the two-argument form
    // second; when neither is found, only the notFoundResources check below can still act.
    CtMethod findResourceInternal = null;
    try {
      findResourceInternal = ctClass.getDeclaredMethod("findResourceInternal",
              pool.get(new String[] {
                      ((class$java$lang$String != null)?class$java$lang$String:(class$java$lang$String = classForName("java.lang.String"))).getName(),
                      ((class$java$lang$String != null)?class$java$lang$String:(class$java$lang$String = classForName("java.lang.String"))).getName(),
                      boolean.class.getName()
              }));
    } catch (NotFoundException e) {}
    if (findResourceInternal == null) {
      try {
        findResourceInternal = ctClass.getDeclaredMethod("findResourceInternal",
                pool.get(new String[] {
                        ((class$java$lang$String != null)?class$java$lang$String:(class$java$lang$String = classForName("java.lang.String"))).getName(),
                        ((class$java$lang$String != null)?class$java$lang$String:(class$java$lang$String = classForName("java.lang.String"))).getName()
                }));
      } catch (NotFoundException e) {}
    }
    if (findResourceInternal != null) {
      invalidateClassBytes(pool, findResourceInternal);

      // Records a class resource only when there is a result, the second argument ends in .class
      // and the first does not. For example, $1 = "com.example.Foo" and $2 =
      // "com/example/Foo.class" are recorded, while a lookup of "a/b.txt" is not.
      findResourceInternal.insertAfter("{" +
          "  if ($_ != null && $1 != null && $2 != null && $2.endsWith(\".class\") && !$1.endsWith(\".class\")) {" +
          "    IntegrationFactory.getInstance().recordClassResource($0, $1, $_.source);" +
          "  }" +
          "}");

    }
    
    try {
      // The notFoundResources field gates the next pass; loaders without it return here with only
      // the recording hook above applied.
      ctClass.getDeclaredField("notFoundResources");
    } catch (NotFoundException e) {
      return;
    }

    // This warning can only be reached when notFoundResources exists but no findResourceInternal
    // overload was found.
    if (findResourceInternal != null) {
      findResourceInternal.instrument(new WebappClassLoaderClassBytecodeProcessorClosure7(this));
    } else {
      Logger logger = LoggerFactory.getLogger("Tomcat Catalina WebappClassLoader integration");
      
      logger.warn("'findResourceInternalMethod' should not be null");
    }
  }

  private void invalidateClassBytes(ClassPool pool, CtMethod findResourceInternalMethod) throws CannotCompileException {
    // Resolves the entry class name once and hands it to the instrumentation pass that walks
    // findResourceInternal.
    final String resourceEntryClassName = resourceEntryClassName(pool);
    findResourceInternalMethod.instrument(new WebappClassLoaderClassBytecodeProcessorClosure8(this, resourceEntryClassName));
  }

  private void processBytecodeProcessors(ClassPool pool, CtClass ctClass)
      throws CannotCompileException, NotFoundException {
    // Both variants run, and each acts only when its own field (byteCodePreprocessors or
    // transformers) is declared.
    processGlassfishBytecodeProcessors(pool, ctClass);
    processTomcat8BytecodeProcessors(pool, ctClass);
  }

  private void processGlassfishBytecodeProcessors(ClassPool pool, CtClass ctClass)
      throws CannotCompileException, NotFoundException {
    CtField byteCodePreprocessorsField = null;
    try {
      byteCodePreprocessorsField = ctClass.getDeclaredField("byteCodePreprocessors");
    } catch (NotFoundException ignored) {
    }
    if (byteCodePreprocessorsField != null) {
      // Defines com.sun.appserv.BytecodePreprocessor in the pool with a preprocess method, so the
      // generated process method can cast to it and call it.
      CtClass preprocessorClass = pool.makeInterface("com.sun.appserv.BytecodePreprocessor");
      preprocessorClass.addMethod(CtNewMethod.make(
          "public abstract byte[] preprocess(String paramString, byte[] paramArrayOfByte);",
          preprocessorClass));
      addGlassfishBytecodeProcessorsCode(pool, ctClass, byteCodePreprocessorsField);
    }
  }

  private void processTomcat8BytecodeProcessors(ClassPool pool, CtClass ctClass)
      throws CannotCompileException, NotFoundException {
    CtField transformersField = null;
    try {
      transformersField = ctClass.getDeclaredField("transformers");
    } catch (NotFoundException ignored) {
    }
    if (transformersField != null) {
      // tomcat 8 uses java instrumentation API
      addTomcat8BytecodeProcessorsCode(pool, ctClass, transformersField);
    }
  }

  /**
   * Shared by both variants. After each constructor, the loader registers itself as an integration
   * processor through a WeakUtil.weakCBP wrapper, with true as the third argument. findClass
   * copies its argument into __className for the Closure9 pass, and gets a monitor exit call added
   * with insertAfter's asFinally flag, so it also runs when findClass throws.
   */
  private void addCommonBytecodeProcessorsCode(ClassPool pool, CtClass ctClass)
      throws CannotCompileException, NotFoundException {
    CtConstructor[] ctConstructors = ctClass.getConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      ctConstructors[i].insertAfter("IntegrationFactory.getInstance()" +
        ".addIntegrationProcessor($0," +
        " " + ((class$org$zeroturnaround$javarebel$integration$util$WeakUtil != null)?class$org$zeroturnaround$javarebel$integration$util$WeakUtil:(class$org$zeroturnaround$javarebel$integration$util$WeakUtil = classForName("org.zeroturnaround.javarebel.integration.util.WeakUtil"))).getName() + ".weakCBP($0)," +
        " true);");
    }

    CtMethod findClassMethod = ctClass.getDeclaredMethod("findClass");
    findClassMethod.addLocalVariable("__className", pool.get(((class$java$lang$String != null)?class$java$lang$String:(class$java$lang$String = classForName("java.lang.String"))).getName()));
    findClassMethod.insertBefore("{__className = $1;}");
    findClassMethod.instrument(new WebappClassLoaderClassBytecodeProcessorClosure9(this));
    findClassMethod.insertAfter(((class$org$zeroturnaround$javarebel$util$ClassLoaderBytecodeProcessorMonitor != null)?class$org$zeroturnaround$javarebel$util$ClassLoaderBytecodeProcessorMonitor:(class$org$zeroturnaround$javarebel$util$ClassLoaderBytecodeProcessorMonitor = classForName("org.zeroturnaround.javarebel.util.ClassLoaderBytecodeProcessorMonitor"))).getName() + ".exit(this, $1);", true);
  }

  /**
   * The snippet refers to cl, classname and bytecode, so it only compiles inside the generated
   * process methods, whose parameters have those names. While the monitor reports activity for
   * that loader and class, it returns the bytecode unchanged.
   */
  private String isActiveCheck() {
    return "  if (" + ((class$org$zeroturnaround$javarebel$util$ClassLoaderBytecodeProcessorMonitor != null)?class$org$zeroturnaround$javarebel$util$ClassLoaderBytecodeProcessorMonitor:(class$org$zeroturnaround$javarebel$util$ClassLoaderBytecodeProcessorMonitor = classForName("org.zeroturnaround.javarebel.util.ClassLoaderBytecodeProcessorMonitor"))).getName() + ".isActive(cl, classname)) {" +
              "    return bytecode;" +
              "  }";
  }

  /**
   * The generated process calls each preprocessor in iteration order with "<classname>.class" and
   * the current bytes; classname "a.B" gives "a.B.class". A non-null result replaces the bytes and
   * null keeps them. An exception is logged and the loop moves on, so one failing preprocessor
   * does not stop the rest.
   */
  private void addGlassfishBytecodeProcessorsCode(ClassPool pool, CtClass ctClass, CtField byteCodePreprocessorsField)
      throws CannotCompileException, NotFoundException {
    ctClass.addInterface(pool.get(((class$org$zeroturnaround$javarebel$ClassBytecodeProcessor != null)?class$org$zeroturnaround$javarebel$ClassBytecodeProcessor:(class$org$zeroturnaround$javarebel$ClassBytecodeProcessor = classForName("org.zeroturnaround.javarebel.ClassBytecodeProcessor"))).getName()));
    addCommonBytecodeProcessorsCode(pool, ctClass);
    pool.importPackage("java.util");
    pool.importPackage("org.zeroturnaround.javarebel");

    ctClass.addMethod(CtNewMethod.make(
              "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {" +
                isActiveCheck() +
                "  if (!this." + byteCodePreprocessorsField.getName() + ".isEmpty()) { " +
                "    String resourceName = classname + \".class\";" +
                "    for (Iterator i = " + byteCodePreprocessorsField.getName() + ".iterator(); i.hasNext(); ) { " +
                "      com.sun.appserv.BytecodePreprocessor preprocessor = (com.sun.appserv.BytecodePreprocessor)i.next(); " +
                "      try { " +
                "        byte[] bytecodeResult = preprocessor.preprocess(resourceName, bytecode); " +
                "        if (bytecodeResult != null) bytecode = bytecodeResult; " +
                "      } catch (Exception e) {" +
                "        Logger logger = LoggerFactory.getLogger(\"Glassfish Catalina WebappClassLoader integration\");" +
                "        logger.log(\"Error while processing class bytecode with \" + preprocessor);" +
                "        logger.error(e);" +
                "      } " +
                "    } " +
                "  } " +
                "  return bytecode; " +
                "}",
      ctClass));

  }

  /**
   * Here the transformers get slash-separated names, so "a.b.C" becomes "a/b/C". transform is
   * called with null for the class being redefined and for the protection domain, and results and
   * exceptions are handled as in the GlassFish variant.
   */
  private void addTomcat8BytecodeProcessorsCode(ClassPool pool, CtClass ctClass, CtField transformersField)
      throws CannotCompileException, NotFoundException {
    ctClass.addInterface(pool.get(((class$org$zeroturnaround$javarebel$ClassBytecodeProcessor != null)?class$org$zeroturnaround$javarebel$ClassBytecodeProcessor:(class$org$zeroturnaround$javarebel$ClassBytecodeProcessor = classForName("org.zeroturnaround.javarebel.ClassBytecodeProcessor"))).getName()));
    addCommonBytecodeProcessorsCode(pool, ctClass);
    pool.importPackage("java.util");
    pool.importPackage("org.zeroturnaround.javarebel");

    ctClass.addMethod(CtNewMethod.make(
      "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {" +
        isActiveCheck() +
        "  if (!this." + transformersField.getName() + ".isEmpty()) { " +
        "    String resourceName = classname.replace(\".\", \"/\");" +
        "    for (Iterator i = " + transformersField.getName() + ".iterator(); i.hasNext(); ) { " +
        "      java.lang.instrument.ClassFileTransformer preprocessor = (java.lang.instrument.ClassFileTransformer) i.next(); " +
        "      try { " +
        "        byte[] bytecodeResult = preprocessor.transform(cl, resourceName, null, null, bytecode); " +
        "        if (bytecodeResult != null) bytecode = bytecodeResult; " +
        "      } catch (Exception e) {" +
        "        Logger logger = LoggerFactory.getLogger(\"Tomcat Catalina WebappClassLoader integration\");" +
        "        logger.log(\"Error while processing class bytecode with \" + preprocessor);" +
        "        logger.error(e);" +
        "      } " +
        "    } " +
        "  } " +
        "  return bytecode; " +
        "}",
      ctClass));

  }

                     /**
                      * Converts ClassNotFoundException into an unchecked NoClassDefFoundError with
                      * the original as its cause, so the cached-class expressions can be used
                      * inline.
                      */
                     static  java.lang.Class classForName(java.lang.String className) {
                                                                                  try {
                                                                                        return java.lang.Class.forName(className);
                                                                                      } catch (java.lang.ClassNotFoundException cause) {
                                                                                                                                      throw (java.lang.NoClassDefFoundError) new java.lang.NoClassDefFoundError().initCause(cause);
                                                                                                                                    }
                                                                                }
                                                                              public  WebappClassLoaderClassBytecodeProcessor() {
                                                                                                                                 super();
                                                                                                                               }
                                                                                   public  WebappClassLoaderClassBytecodeProcessor(Context jrebelJavaAgent) {
                                                                                                                                                                                      super(jrebelJavaAgent);
                                                                                                                                                                                    }
}

/*
 * Turns a JBoss 5 base class loader class into its own bytecode processor and routes its local
 * class and resource lookups through the integration. Each constructor registers the loader as a
 * processor for itself. loadClassLocally first asks for a reloadable class, and getResourceLocally
 * and getResourcesLocally answer from the integration when a resource is replaced. The added
 * process method sends class bytes through the loader's policy transform, skipping loads the
 * monitor marks active, while loadClassLocally reports its exit to that monitor. A configured
 * class name adds trace logging around loading.
 */
package org.zeroturnaround.javarebel.integration.jboss5;

import com.zeroturnaround.jrebelbase.Context;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BaseClassLoaderCBP extends JavassistClassBytecodeProcessor {
  /**
   * These Class objects are looked up by name on first use and cached here; only their names are
   * spliced into generated code.
   */
  static Class classBytecodeProcessorClass;
  static Class weakUtilClass;
  static Class stringClass;
  static Class setClass;
  static Class monitorClass;

  public BaseClassLoaderCBP() {}

  @Override
  public void process(ClassPool cp, ClassLoader ccl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.jboss5");
    cp.importPackage("org.jboss.classloader.plugins");

    // The added interface is what lets the loader be handed to addIntegrationProcessor below as
    // the processor of its own classes.
    ctClass.addInterface(cp.get((classBytecodeProcessorClass == null ? (classBytecodeProcessorClass = classForName("org.zeroturnaround.javarebel.ClassBytecodeProcessor")) : classBytecodeProcessorClass).getName()));

    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      // Runs after each constructor completes and passes the new loader twice: as the loader, and
      // wrapped by WeakUtil.weakCBP as the processor.
      constructor.insertAfter("IntegrationFactory.getInstance().addIntegrationProcessor($0, " + (weakUtilClass == null ? (weakUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.WeakUtil")) : weakUtilClass).getName() + ".weakCBP($0), true);");
    }

    String recordLoadedClass;
    // The field may be a Set or a type with put, and its signature picks how a class found through
    // the integration is recorded: "Ljava/util/Set;" yields loadedClasses.add($1), and anything
    // else yields loadedClasses.put($1, $1).
    CtField loadedClassesField = ctClass.getField("loadedClasses");

    if ("Ljava/util/Set;".equals(loadedClassesField.getSignature())) {
      recordLoadedClass = "loadedClasses.add($1);";
    } else {
      recordLoadedClass = "loadedClasses.put($1, $1);";
    }

    // A class already reported by isLoadedClass is returned first. Otherwise a reloadable class
    // from the integration is recorded in loadedClasses before it is returned, and the original
    // body runs only when both lookups give null.
    ctClass.getMethod("loadClassLocally", "(Ljava/lang/String;Z)Ljava/lang/Class;").insertBefore("{" +
      "  Class result2 = isLoadedClass(name, trace);" +
      "  if (result2 != null) {" +
      "    return result2;" +
      "  }" +
      "  result2 = org.zeroturnaround.javarebel.IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
      "  if (result2 != null) {" +
      "    " + recordLoadedClass + "" +
      "    return result2;" +
      "  }" +
      "}");


    ctClass.getMethod("getResourceLocally", "(Ljava/lang/String;Z)Ljava/net/URL;").insertBefore("{" +
      "  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
      "  if (integration.isResourceReplaced($0, $1))" +
      "    return integration.findResource($0, $1);" +
      "}");

    // Selects the overload taking (String, Set, boolean) by its parameter types. $2 is the Set
    // that collects results; for a replaced resource it is filled from the integration's
    // enumeration and the method returns before its own search.
    CtMethod getResourcesLocally = ctClass.getDeclaredMethod("getResourcesLocally", cp.get(new String[]{(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).getName(), (setClass == null ? (setClass = classForName("java.util.Set")) : setClass).getName(), boolean.class.getName()}));
    getResourcesLocally.insertBefore("{" +
      "  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
      "  if (integration.isResourceReplaced($0, $1)) {" +
      "    List result = new ArrayList();" +
      "    Enumeration resources = integration.findResources($0, $1);" +
      "    while (resources.hasMoreElements()) {" +
      "      result.add(resources.nextElement());" +
      "    }" +
      "    $2.addAll(result);" +
      "    return;" +
      "  }" +
      "}");

    CtMethod loadResources = ctClass.getDeclaredMethod("loadResources", cp.get(new String[]{(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).getName()}));
    // The body of the single-String loadResources is passed through BaseClassLoaderCBPClosure.
    loadResources.instrument(new BaseClassLoaderCBPClosure(this));

    CtMethod loadClassLocally = ctClass.getMethod("loadClassLocally", "(Ljava/lang/String;Z)Ljava/lang/Class;");
    // Declares a local holding the requested name. Each insertBefore goes in front of earlier
    // ones, so this assignment runs at entry, ahead of the reloadable-class check added above and
    // before the closure pass rewrites the body.
    loadClassLocally.addLocalVariable("__className", cp.get((stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).getName()));
    loadClassLocally.insertBefore("{__className = $1;}");
    loadClassLocally.instrument(new BaseClassLoaderCBPClosure2(this));
    // Passing true makes the monitor exit call run whether loadClassLocally returns or throws.
    loadClassLocally.insertAfter(((monitorClass == null ? (monitorClass = classForName("org.zeroturnaround.javarebel.util.ClassLoaderBytecodeProcessorMonitor")) : monitorClass).getName() + ".exit(this, $1);"), true);

    // If the monitor reports an active load for this loader and class, the bytes come back
    // unchanged. Otherwise an internal name such as "com/example/Foo" becomes "com.example.Foo"
    // before the policy transform, and a null result keeps the original bytes.
    ctClass.addMethod(CtNewMethod.make("public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {" +
      "  if (" + (monitorClass == null ? (monitorClass = classForName("org.zeroturnaround.javarebel.util.ClassLoaderBytecodeProcessorMonitor")) : monitorClass).getName() + ".isActive(cl, classname)) {" +
      "    return bytecode;" +
      "  }" +
      "  classname = classname.replace('/', '.');" +
      "  byte[] newBytes = policy.transform(classname, bytecode, null);" +
      "  if (newBytes != null)" +
      "    bytecode = newBytes;" +
      "  return bytecode;" +
      "}", ctClass));

    // Applies only when the rebel.monitor_class property is set. Its value is matched as a
    // substring, so "Foo" matches "com.example.FooBar". This entry hook is inserted last, so it
    // runs before all other injected entry code and logs a stack trace by passing a new
    // RuntimeException.
    String monitorClassName = ConfigurationFactory.getInstance().getProperty("rebel.monitor_class");
    if (monitorClassName != null) {
      ctClass.getMethod("loadClassLocally", "(Ljava/lang/String;Z)Ljava/lang/Class;").insertBefore("{" +
        "  if ($1.indexOf(\"" + monitorClassName + "\") != -1) {" +
        "    LoggerFactory.getInstance().log(\"loadClassLocally loading \" + $1 + \" in \" + MiscUtil.identityToString($0) + \" thread: \"+Thread.currentThread().getName() + \" at:\");" +
        "    LoggerFactory.getInstance().error(new RuntimeException());" +
        "  }" +
        "}");

      ctClass.getMethod("loadClassLocally", "(Ljava/lang/String;Z)Ljava/lang/Class;").insertAfter("{" +
        "  if ($_ != null && $1.indexOf(\"" + monitorClassName + "\") != -1) {" +
        "    LoggerFactory.getInstance().log(\"loadClassLocally found \" + $1 + \" in \" + MiscUtil.identityToString($0) + \" result \" + MiscUtil.identityToString($_));" +
        "  }" +
        "}");

      //Method loadClass

      ctClass.getDeclaredMethod("loadClass").insertAfter("{" +
        "  if ($_ != null && $1.indexOf(\"" + monitorClassName + "\") != -1) {" +
        "    LoggerFactory.getInstance().log(\"loadClass found \" + $1 + \" in \" + MiscUtil.identityToString($0) + \" result \" + MiscUtil.identityToString($_) + \" thread: \"+Thread.currentThread().getName());" +
        "  }" +
        "}");
    }
  }

  /**
   * Wraps ClassNotFoundException in NoClassDefFoundError with the original as its cause, so the
   * lazy lookups need no checked exception handling.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw (Error)new NoClassDefFoundError().initCause(e);
    }
  }

  public BaseClassLoaderCBP(Context base) {
    super(base);
  }
}

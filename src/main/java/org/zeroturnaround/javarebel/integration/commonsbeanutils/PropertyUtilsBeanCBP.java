/*
 * Rewrites a bean-property utility class as it is loaded so that its two property-descriptor
 * caches drop a class's entries whenever that class is reloaded. Classes without both cache fields
 * are left unchanged. Matching classes become a ClassEventListener and register an instance with
 * the reloader. Each constructed object registers if the class name ends in PropertyUtilsBean;
 * otherwise one static instance registers from the static initializer. A reload check is injected
 * before getPropertyDescriptors(Class), and the added onClassEvent clears both caches for the
 * reloaded class.
 */
package org.zeroturnaround.javarebel.integration.commonsbeanutils;

import com.zeroturnaround.jrebelbase.Context;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class PropertyUtilsBeanCBP extends JavassistClassBytecodeProcessor
{
  /**
   * The injected source strings name WeakReference, ReloaderFactory, ClassEventListener and
   * LoggerFactory without a package, so these imports must be in the pool before any of them is
   * compiled.
   */
  private void addImports(ClassPool pool) {
    pool.importPackage("java.lang.ref");
    pool.importPackage("org.zeroturnaround.javarebel");
  }

  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    addImports(pool);

    // Only classes that hold both descriptor caches are patched
    try {
      // The added onClassEvent refers to both fields by name and could not be compiled without
      // them, so a missing field ends processing before anything is changed.
      ctClass.getDeclaredField("descriptorsCache");
      ctClass.getDeclaredField("mappedDescriptorsCache");
    }
    catch (NotFoundException e) {
      return;
    }

    ctClass.addInterface(pool.get(((classEventListenerClass == null) ? (classEventListenerClass = classForName("org.zeroturnaround.javarebel.ClassEventListener")) : classEventListenerClass).getName()));

    if (ctClass.getName().endsWith("PropertyUtilsBean")) {
      CtConstructor[] constructors = ctClass.getConstructors();
      for (int i = 0; i < constructors.length; i++) {
        CtConstructor constructor = constructors[i];
        // Only constructors that call super rather than this(...) get the hook, so one new object
        // is registered once even when constructors chain.
        if (constructor.callsSuper()) {
          constructor.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
        }
      }
    } else {
      // Built with the class's own no-arg constructor and held in a static field, this single
      // instance acts as the listener.
      ctClass.addField(CtField.make("private static " + ctClass.getName() + " _reloader = new " + ctClass.getName() + "();", ctClass));

      CtConstructor cons = ctClass.getClassInitializer();
      // The hook is appended after the initializer body, so _reloader has already been assigned
      // when it is registered.
      cons.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference(_reloader));");
    }

    try {
      // If there is no getPropertyDescriptors(Class), the reload check is skipped but the listener
      // methods are still added.
      CtMethod method = ctClass.getDeclaredMethod("getPropertyDescriptors", pool.get(new String[] { "java.lang.Class" }));
      // The check runs before the original body, so a changed class is checked for reload before
      // its descriptors are read; a null argument skips it.
      method.insertBefore("if ($1 != null) {ReloaderFactory.getInstance().checkAndReload($1);}");
    }
    catch (NotFoundException e) {
    }
    ctClass.addMethod(
      CtNewMethod.make(
      "public int priority() {" + 
      "  return ClassEventListener.PRIORITY_DEFAULT;" + 
      "}", ctClass)
      );

    // Only EVENT_RELOADED acts; each cache is null-checked before the reloaded class's entry is
    // removed.
    ctClass.addMethod(
      CtNewMethod.make(
      "public void onClassEvent(int eventType, Class clazz) {" + 
      "  if (eventType != ClassEventListener.EVENT_RELOADED) {" + 
      "    return;" + 
      "  }" + 
      "  if (descriptorsCache != null) descriptorsCache.remove(clazz);" + 
      "  if (mappedDescriptorsCache != null) mappedDescriptorsCache.remove(clazz);" + 
      "  LoggerFactory.getLogger(\"BeanUtils\").info(\"Clearing commons beanutils cache for: \" + clazz);" + 
      "}", ctClass)
      );
  }

  /**
   * Null until process first resolves it, then reused.
   */
  static Class classEventListenerClass;

  public PropertyUtilsBeanCBP(Context pluginContext)
  {
    super(pluginContext);
  }

  public PropertyUtilsBeanCBP()
  {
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

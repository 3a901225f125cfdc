/*
 * Turns a fast-method wrapper class into a class-reload listener, so that its cached method index
 * is recomputed when the class behind fc is reloaded. Constructors register the instance for that
 * class, and onClassEvent looks the method up again by name and parameter types.
 */
package org.zeroturnaround.javarebel.integration.proxy.cglib;

import com.zeroturnaround.jrebelbase.Context;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class FastMethodCBP extends JavassistClassBytecodeProcessor {
  public FastMethodCBP() {}

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.zeroturnaround.javarebel");
    cc.addInterface(cp.get((class$0 == null ? (class$0 = classForName("org.zeroturnaround.javarebel.ClassEventListener")) : class$0).getName()));

    CtConstructor[] constructors = cc.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // Appended after each constructor body so that registration happens on the constructed
      // instance, keyed by the class that fc wraps.
      constructors[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(fc.getJavaClass(), this);");
    }

    // Places this listener ten below the default priority.
    cc.addMethod(CtNewMethod.make("public int priority() { return ClassEventListener.PRIORITY_DEFAULT - 10; }", cc));

    // Any failure, including a ClassCastException when member is not a Method, is logged and
    // leaves index at its previous value.
    cc.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" +
            "  try {" +
            "    Method method = (Method) member;" +
            "    index = fc.getIndex(method.getName(), method.getParameterTypes());" +
            "  }" +
            "  catch (Throwable t) {" +
            "    LoggerFactory.getInstance().error(t);" +
            "  }" +
            "}"
    , cc));
  }

  static /* synthetic */ Class class$0;

  static /* synthetic */ Class classForName(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

  public FastMethodCBP(Context context) {
    super(context);
  }
}

/*
 * Rewrites a proxy factory class so that it rebuilds its proxy when a class it listens for is
 * reloaded. Construction stores the second constructor argument, the constructor body is copied as
 * jrReinit, and create is copied as jrCreate with an extra Object parameter. onClassEvent replays
 * jrReinit and then jrCreate. Two method editors rewrite create and its copy, and classes without
 * a declaringClass field are left unchanged.
 */
package org.zeroturnaround.javarebel.integration.proxy.cglib;

import com.zeroturnaround.jrebelbase.Context;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.bytecode.CodeAttribute;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ProxyFactoryCBP extends JavassistClassBytecodeProcessor {
  private static final Logger jrLogger = LoggerFactory.getLogger("CgLib");

  public ProxyFactoryCBP() {}

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    try {
      cc.getDeclaredField("declaringClass");
    }
    catch (Exception e) {
      // older Guice versions lack the declaringClass field
      jrLogger.info("{} does not have declaringClass, older Guice", cc.getName());
      return;
    }

    // Added before the snippets below are compiled, since those snippets refer to these fields.
    cc.addField(CtField.make("private Object originalMethodAspects = null;", cc));
    cc.addField(CtField.make("private WeakReference oldConstructionProxy = null;", cc));
    // Shared by all instances, synchronized, and weakly keyed, so entries drop once their key is
    // unreachable.
    cc.addField(CtField.make("private static Map constructionProxyToProxyFactory = Collections.synchronizedMap(new WeakHashMap());", cc));
    cc.addField(CtField.make("private static Map constructionProxyToEnhancer = Collections.synchronizedMap(new WeakHashMap());", cc));

    cc.addInterface(cp.get((class$0 == null ? (class$0 = classForName("org.zeroturnaround.javarebel.ClassEventListener")) : class$0).getName()));

    CtConstructor[] constructors = cc.getDeclaredConstructors();
    CtMethod jrInitConstructor = null;
    for (int i = 0; i < constructors.length; i++) {
      // use single method for all constructors
      jrInitConstructor = constructors[i].toMethod("jrReinit", cc);

      // Stores the constructor's second argument, which onClassEvent later passes to jrReinit as
      // an Iterable.
      constructors[i].insertAfter("originalMethodAspects = $2;");
    }
    cc.addMethod(jrInitConstructor);

    CtMethod createProxy = cc.getDeclaredMethod("create");

    createProxy.instrument(new ProxyFactoryCBPClosure(this));

    // Copied after create is instrumented, so jrCreate carries the first editor's changes before
    // the second editor runs on it.
    CtMethod recreateProxy = CtNewMethod.copy(createProxy, "jrCreate", cc, null);
    recreateProxy.addParameter(cp.get((class$1 == null ? (class$1 = classForName("java.lang.Object")) : class$1).getName()));
    recreateProxy.addLocalVariable("oldEnhancer", cp.get((class$1 == null ? (class$1 = classForName("java.lang.Object")) : class$1).getName()));
    // onClassEvent calls jrCreate with one argument, so $1 is the added Object parameter: the
    // enhancer mapped from the old proxy.
    recreateProxy.insertBefore("oldEnhancer = $1;");
    cc.addMethod(recreateProxy);

    recreateProxy.instrument(new ProxyFactoryCBPClosure2(this));

    CodeAttribute codeAttribute = recreateProxy.getMethodInfo().getCodeAttribute();
    // Drops the LocalVariableTypeTable attribute that was copied from create's code along with it.
    codeAttribute.getAttributes().remove(codeAttribute.getAttribute("LocalVariableTypeTable"));

    // Does nothing once the weakly held old proxy has been collected.
    cc.addMethod(CtNewMethod.make(
            "public void onClassEvent(int eventType, Class klass) {" +
            "  Object proxy = oldConstructionProxy.get();"
            +
            "  if (proxy != null) {"
            +
            "    LoggerFactory.getLogger(\"CgLib\").info(\"Update Enhancer for '{}'\", klass.getName());"
            +
            "    jrReinit(injectionPoint, (Iterable)originalMethodAspects);"
            +
            "    jrCreate(constructionProxyToEnhancer.get(proxy));"
            +
            "  }" +
            "}"
    , cc));
    // Places this listener fifty below core priority.
    cc.addMethod(CtNewMethod.make("public int priority() {"
                                  + "  return ClassEventListener.PRIORITY_CORE - 50;"
                                  + "}",
            cc
    ));
  }

  static /* synthetic */ Class class$0;
  static /* synthetic */ Class class$1;

  static /* synthetic */ Class classForName(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

  // exposes the logger to the method editors
  static Logger getLogger() {
    return jrLogger;
  }

  public ProxyFactoryCBP(Context context) {
    super(context);
  }
}

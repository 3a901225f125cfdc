/*
 * Rewrites a class loader's bytecode with Javassist so that its instances register with the
 * integration layer and answer class lookups from already loaded or reloadable classes before
 * their own lookup runs. process makes the class implement ClassResourceSource, appends
 * registration code to constructors, prepends the lookup to findClass and adds the three resource
 * methods the interface needs. The constructors only pass an optional Context on to the base
 * processor.
 */
package org.zeroturnaround.javarebel.integration.spring;

import com.zeroturnaround.jrebelbase.Context;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BundleDelegatingClassLoaderCBP extends JavassistClassBytecodeProcessor {

  /**
   * Caches the ClassResourceSource Class object; it is filled through classForName the first time
   * process needs it and reused after that.
   */
  static /*synthetic */ java.lang.Class class$org$zeroturnaround$javarebel$ClassResourceSource;
  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // These imports let the source snippets compiled below use simple names such as
    // IntegrationFactory and Resource; without them the snippets would not compile.
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.generic");

    // Only the interface's name is passed on, so the pool resolves the interface itself rather
    // than using the Class object found here.
    ctClass.addInterface(pool.get(((class$org$zeroturnaround$javarebel$ClassResourceSource != null)?class$org$zeroturnaround$javarebel$ClassResourceSource:(class$org$zeroturnaround$javarebel$ClassResourceSource = classForName("org.zeroturnaround.javarebel.ClassResourceSource"))).getName()));

    CtConstructor[] ctConstructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      // Javassist's callsSuper is false for constructors that delegate through this(...), so each
      // new instance runs the registration code once, in the constructor that reaches super.
      if (ctConstructors[i].callsSuper()) {
        // insertAfter runs after the constructor body, so the loader is fully built when it is
        // handed over; $0 is the instance and is passed as both arguments.
        ctConstructors[i].insertAfter(
          "IntegrationFactory.getInstance().registerClassLoader($0, $0);" +
          "IntegrationFactory.getInstance().disablePlugins($0);"
        );
      }
    }

    // A class that is already loaded wins first and a reloadable class wins second; the original
    // findClass body runs only when both lookups give null.
    ctClass.getDeclaredMethod("findClass").insertBefore(
      "Class result = findLoadedClass($1);" +
      "if (result != null)" +
      "  return result;" +
      "result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
      "if (result != null)" +
      "  return result;"
    );

    // Each of the three added methods returns null, so callers through ClassResourceSource get no
    // resource from this loader.
    ctClass.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {" +
      "  return null;" +
      "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public Resource getLocalResource(String name) {" +
      "  return null;" +
      "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String name) {" +
      "  return null;" +
      "}", ctClass));
  }

                     /**
                      * Turns ClassNotFoundException into an unchecked NoClassDefFoundError with
                      * the original as its cause, so the cached-class expressions can be used
                      * inline without checked-exception handling.
                      */
                     static  java.lang.Class classForName(java.lang.String className) {
                                                                                  try {
                                                                                        return java.lang.Class.forName(className);
                                                                                      } catch (java.lang.ClassNotFoundException cause) {
                                                                                                                                      throw (java.lang.NoClassDefFoundError) new java.lang.NoClassDefFoundError().initCause(cause);
                                                                                                                                    }
                                                                                }
                                                                              public  BundleDelegatingClassLoaderCBP() {
                                                                                                                          super();
                                                                                                                        }
                                                                            public  BundleDelegatingClassLoaderCBP(Context jrebelJavaAgent) {
                                                                                                                                                                     super(jrebelJavaAgent);
                                                                                                                                                                   }
}

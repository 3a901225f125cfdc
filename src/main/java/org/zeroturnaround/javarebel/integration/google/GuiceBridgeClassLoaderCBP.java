/*
 * Rewrites a class loader class so each new instance registers itself with the integration, and
 * gives it a findClass that asks the integration for a reloadable class before falling back to the
 * superclass lookup.
 */
package org.zeroturnaround.javarebel.integration.google;

import com.zeroturnaround.jrebelbase.Context;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class GuiceBridgeClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public GuiceBridgeClassLoaderCBP() {}

  @Override
  public void process(ClassPool cp, ClassLoader ccl, CtClass ctClass) throws Exception {
    // These imports let the injected snippets name IntegrationFactory and
    // FindResourceClassResourceSource without package prefixes.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");

    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      // register the classloader that was just created
      constructor.insertAfter("{" +
        "  IntegrationFactory.getInstance().registerClassLoader($0, new FindResourceClassResourceSource($0));" +
        "}");
    }

    // Under the loader's own lock, an already defined class wins, then a reloadable class from the
    // integration; only when both are null does it call super.findClass, outside the lock.
    CtMethod findClass = CtNewMethod.make("public Class findClass(String name) {" +
      "  synchronized ($0) {" +
      "    Class result = findLoadedClass($1);" +
      "    if (result != null) {" +
      "      return result;" +
      "    }" +
      "    result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
      "    if (result != null)" +
      "      return result;" +
      "  }" +
      "  return super.findClass(name);" +
      "}", ctClass);
    ctClass.addMethod(findClass);
  }

  public GuiceBridgeClassLoaderCBP(Context base) {
    super(base);
  }
}

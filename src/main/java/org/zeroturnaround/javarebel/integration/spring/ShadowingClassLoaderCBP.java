/*
 * Patches any class loader that has an excludePackage(String) method so that each of its
 * constructors, after its own body, excludes the com.zeroturnaround. and org.zeroturnaround.
 * package prefixes. Classes without that method are left unchanged.
 */
package org.zeroturnaround.javarebel.integration.spring;

import com.zeroturnaround.jrebelbase.Context;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ShadowingClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    try {
      // getMethod also searches inherited methods, so an excludePackage inherited from a
      // superclass qualifies too. If no such method exists, process returns before anything is
      // changed.
      ctClass.getMethod("excludePackage", "(Ljava/lang/String;)V");
    } catch (NotFoundException ex) {
      return;
    }

    CtConstructor[] ctConstructors = ctClass.getConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      // The calls run after the body, so any exclusion state the constructor sets up already
      // exists when they execute.
      ctConstructors[i].insertAfter("{"
        + "  excludePackage(\"com.zeroturnaround.\");"
        + "  excludePackage(\"org.zeroturnaround.\");"
        + "}");
    }
  }

                     public  ShadowingClassLoaderCBP() {
                                                        super();
                                                      }
             public  ShadowingClassLoaderCBP(Context jrebelJavaAgent) {
                                                                      super(jrebelJavaAgent);
                                                                    }
}

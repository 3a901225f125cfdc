package org.zeroturnaround.javarebel.integration.spring;

import com.zeroturnaround.jrebelbase.facade.a;
import com.zeroturnaround.jrebelbase.facade.g;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ShadowingClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    try {
      ctClass.getMethod("excludePackage", "(Ljava/lang/String;)V");
    } catch (NotFoundException ex) {
      return;
    }

    CtConstructor[] ctConstructors = ctClass.getConstructors();
    for (int i = 0; i < a.arrayLength(ctConstructors); i++) {
      ((CtConstructor) g.convertForCast(a.arrayLoad(ctConstructors, i), CtConstructor.class)).insertAfter("{"
        + "  excludePackage(\"com.zeroturnaround.\");"
        + "  excludePackage(\"org.zeroturnaround.\");"
        + "}");
    }
  }

                     public  ShadowingClassLoaderCBP() {
                                                        super();
                                                      }
             public  ShadowingClassLoaderCBP(com.zeroturnaround.jrebelbase.i jrebelJavaAgent) {
                                                                      super(jrebelJavaAgent);
                                                                    }
}

package org.zeroturnaround.javarebel.integration.support;

import com.zeroturnaround.jrebelbase.Context;

import java.io.ByteArrayInputStream;

import org.zeroturnaround.bundled.javassist.ClassClassPath;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.LoaderClassPath;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * Parses the class with Javassist in a fresh pool that sees the classes of its loader and of JRebel,
 * lets the subclass patch it and returns the new bytes.
 */
public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  public JavassistClassBytecodeProcessor() {}

  /**
   * The Context is accepted and not kept.
   */
  public JavassistClassBytecodeProcessor(Context context) {}

  public byte[] process(ClassLoader classLoader, String className, byte[] bytecode) {
    try {
      // A fresh pool for every call keeps no CtClass state between classes or loaders.
      ClassPool pool = new ClassPool();
      // A null loader, the bootstrap one, leaves only the path from this class's loader.
      if (classLoader != null)
        pool.appendClassPath(new LoaderClassPath(classLoader));
      // This lets the injected code compile against JRebel's own types even when the patched
      // loader cannot see them.
      pool.appendClassPath(new ClassClassPath(JavassistClassBytecodeProcessor.class));
      // The class is built from the given bytes, so it need not be findable on any path yet.
      CtClass ctClass = pool.makeClass(new ByteArrayInputStream(bytecode));
      process(pool, classLoader, ctClass);
      return ctClass.toBytecode();
    }
    catch (Exception e) {
      // Any failure, including one from the subclass, aborts with the class name in the message.
      // No partly patched bytes are returned.
      throw new RuntimeException("Could not process " + className, e);
    }
  }

  public abstract void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception;
}

package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class WeakUtil {

  /** A processor that holds the given one weakly, so that a registered class loader can still be collected. */
  public static ClassBytecodeProcessor weakCBP(ClassBytecodeProcessor processor) {
    // Once the processor has been collected, the bytecode passes through unchanged. The caller
    // must hold a strong reference for as long as patching is wanted.
    final WeakReference ref = new WeakReference(processor);
    return new ClassBytecodeProcessor() {
      public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {
        ClassBytecodeProcessor target = (ClassBytecodeProcessor) ref.get();
        return target == null ? bytecode : target.process(cl, classname, bytecode);
      }
    };
  }
}

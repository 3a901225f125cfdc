package org.zeroturnaround.javarebel.integration.generic;

import com.zeroturnaround.jrebelbase.Context;

import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Base of the processors that make a class loader's findClass ask JRebel first. */
public abstract class FindClassClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  /**
   * Both constructors only pass through. The Javassist base ignores the Context.
   */
  public FindClassClassBytecodeProcessor() {}

  public FindClassClassBytecodeProcessor(Context context) {
    super(context);
  }
}

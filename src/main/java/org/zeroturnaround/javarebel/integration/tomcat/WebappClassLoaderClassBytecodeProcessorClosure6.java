/*
 * Inspects a method without rewriting it. Any call to String.intern in the edited method sets the
 * first slot of the array it was given, and the caller reads that slot once editing is done. The
 * flag is only ever set here, never cleared.
 */
package org.zeroturnaround.javarebel.integration.tomcat;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;

/** Finds out whether loadClass synchronizes on the interned class name. */
public class WebappClassLoaderClassBytecodeProcessorClosure6 extends ExprEditor {
  /**
   * A one-slot array shared with the creator, because edit returns nothing and the finding has to
   * reach the caller some other way.
   */
  private final boolean[] hasIntern;

  public WebappClassLoaderClassBytecodeProcessorClosure6(WebappClassLoaderClassBytecodeProcessor cbp, boolean[] hasIntern) {
    this.hasIntern = hasIntern;
  }

  public void edit(MethodCall m) throws CannotCompileException {
    if ("java.lang.String".equals(m.getClassName()) && "intern".equals(m.getMethodName())) {
      hasIntern[0] = true;
    }
  }
}

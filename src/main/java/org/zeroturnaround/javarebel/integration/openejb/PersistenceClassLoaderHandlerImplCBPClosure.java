/*
 * Replaces every call to Instrumentation.addTransformer in the edited method with an empty block,
 * so the transformer is never registered through that call. Only calls whose declared receiver
 * type is Instrumentation match.
 */
package org.zeroturnaround.javarebel.integration.openejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;

/** addTransformer keeps the transformer without handing it to the JVM: JRebel applies it. */
public class PersistenceClassLoaderHandlerImplCBPClosure extends ExprEditor {

  public PersistenceClassLoaderHandlerImplCBPClosure(PersistenceClassLoaderHandlerImplCBP cbp) {}

  public void edit(MethodCall m) throws CannotCompileException {
    if ("java.lang.instrument.Instrumentation".equals(m.getClassName()) && "addTransformer".equals(m.getMethodName())) {
      m.replace("{}");
    }
  }
}

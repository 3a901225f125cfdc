/*
 * Rewrites each newEnhancer call in the edited method. When a variable oldEnhancer holds a
 * non-null value, that value is cast to the call's return type and used instead; otherwise
 * newEnhancer runs as before. The edited method must have oldEnhancer in scope.
 */
package org.zeroturnaround.javarebel.integration.proxy.cglib;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;

/** jrCreate(oldEnhancer) builds the construction proxy on the Enhancer it is given. */
public class ProxyFactoryCBPClosure2 extends ExprEditor {

  public ProxyFactoryCBPClosure2(ProxyFactoryCBP cbp) {}

  public void edit(MethodCall m) throws CannotCompileException {
    if ("newEnhancer".equals(m.getMethodName())) {
      m.replace("{" +
        "  if (oldEnhancer != null)" +
        "    $_ = ($r) oldEnhancer;" +
        "  else" +
        "    $_ = $proceed($$);" +
        "}");
    }
  }
}

/*
 * Inserts, before each AccessController.doPrivileged call in the edited method, a
 * ClassLoaderBytecodeProcessorMonitor.enter call for this loader and the name held in __className.
 * The original call then runs unchanged and its result is kept. __className must be in scope in
 * the edited method, for example as a local added by JavassistUtil.addLocalForParameter.
 */
package org.zeroturnaround.javarebel.integration.jboss5;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;

/** loadClassLocally marks the class as transformed by the policy while it defines it. */
public class BaseClassLoaderCBPClosure2 extends ExprEditor {

  public BaseClassLoaderCBPClosure2(BaseClassLoaderCBP cbp) {}

  public void edit(MethodCall m) throws CannotCompileException {
    if ("java.security.AccessController".equals(m.getClassName()) && "doPrivileged".equals(m.getMethodName())) {
      m.replace("{" +
        "  org.zeroturnaround.javarebel.util.ClassLoaderBytecodeProcessorMonitor.enter(this, __className);" +
        "  $_ = $proceed($$);" +
        "}");
    }
  }
}

/*
 * Inserts, before each findClassInternal call in the edited method, a
 * ClassLoaderBytecodeProcessorMonitor.enter call with this loader and the name in __className. The
 * original call then runs with its own arguments and its result is kept. __className must be in
 * scope in the edited method, for example as a local added by JavassistUtil.addLocalForParameter.
 */
package org.zeroturnaround.javarebel.integration.tomcat;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;

/** findClass marks the class as transformed by Tomcat itself while findClassInternal defines it. */
public class WebappClassLoaderClassBytecodeProcessorClosure9 extends ExprEditor {

  public WebappClassLoaderClassBytecodeProcessorClosure9(WebappClassLoaderClassBytecodeProcessor cbp) {}

  public void edit(MethodCall m) throws CannotCompileException {
    if ("findClassInternal".equals(m.getMethodName())) {
      m.replace("{" +
        "  org.zeroturnaround.javarebel.util.ClassLoaderBytecodeProcessorMonitor.enter(this, __className);" +
        "  $_ = $proceed($$);" +
        "}");
    }
  }
}

package org.zeroturnaround.javarebel.integration.tomcat;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;

/** findResourceInternal does not remember missing resources, so that one added later is found. */
public class WebappClassLoaderClassBytecodeProcessorClosure7 extends ExprEditor {

  public WebappClassLoaderClassBytecodeProcessorClosure7(WebappClassLoaderClassBytecodeProcessor cbp) {}

  public void edit(MethodCall m) throws CannotCompileException {
    // Matched by name only, so every containsKey call in the method answers false, whatever map it
    // is on.
    if ("containsKey".equals(m.getMethodName())) {
      m.replace("$_ = false;");
    }
  }
}

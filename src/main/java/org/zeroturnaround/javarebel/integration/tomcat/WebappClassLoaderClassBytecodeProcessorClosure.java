/*
 * Wraps each findLoadedResource call in the edited method. jrFindRebelResource is asked first with
 * the variable resourceName. Its answer, cast to the call's return type, is used unless it is the
 * JR_NO_RESULT marker, in which case the original call runs. A null answer is therefore a real
 * result and also skips the original call.
 */
package org.zeroturnaround.javarebel.integration.tomcat;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;

/** Lets getResourceAsStream answer with the rebel resource before the loaded one. */
public class WebappClassLoaderClassBytecodeProcessorClosure extends ExprEditor {

  public WebappClassLoaderClassBytecodeProcessorClosure(WebappClassLoaderClassBytecodeProcessor cbp) {}

  public void edit(MethodCall m) throws CannotCompileException {
    if ("findLoadedResource".equals(m.getMethodName())) {
      m.replace("{" +
        "  Object jrResult = jrFindRebelResource(resourceName);" +
        "  if (jrResult != JR_NO_RESULT)" +
        "    $_ = ($r) jrResult;" +
        "  else" +
        "    $_ = $proceed($$);" +
        "}");
    }
  }
}

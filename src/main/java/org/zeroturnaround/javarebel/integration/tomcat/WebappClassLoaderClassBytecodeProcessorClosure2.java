/*
 * Wraps each findResource call in the edited method. The Integration's findRebelResource is asked
 * for this loader and the name held in __name. A non-null URL is used without calling
 * findResource, while null falls back to the original call with its own arguments. Here null means
 * no answer, unlike the marker object the stream variant checks for.
 */
package org.zeroturnaround.javarebel.integration.tomcat;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;

/** Lets getResource answer with the rebel resource before its own findResource. */
public class WebappClassLoaderClassBytecodeProcessorClosure2 extends ExprEditor {

  public WebappClassLoaderClassBytecodeProcessorClosure2(WebappClassLoaderClassBytecodeProcessor cbp) {}

  public void edit(MethodCall m) throws CannotCompileException {
    if ("findResource".equals(m.getMethodName())) {
      m.replace("{" +
        "  java.net.URL jrUrl = org.zeroturnaround.javarebel.IntegrationFactory.getInstance().findRebelResource(this, __name);" +
        "  if (jrUrl != null)" +
        "    $_ = jrUrl;" +
        "  else" +
        "    $_ = $proceed($$);" +
        "}");
    }
  }
}

/*
 * Replaces each URL.openStream call in the edited method with a read through the resources field.
 * The name in res is turned into a path by jrNameToPath, and the input stream of the class loader
 * resource found at that path is used instead. The URL itself is never opened, and the edited
 * method needs resources, res and jrNameToPath in scope.
 */
package org.zeroturnaround.javarebel.integration.tomcat;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;

/** Tomcat 8: findLoadedResource reads the resource through the web resources instead of opening its URL. */
public class WebappClassLoaderClassBytecodeProcessorClosure3 extends ExprEditor {

  public WebappClassLoaderClassBytecodeProcessorClosure3(WebappClassLoaderClassBytecodeProcessor cbp) {}

  public void edit(MethodCall m) throws CannotCompileException {
    if ("java.net.URL".equals(m.getClassName()) && "openStream".equals(m.getMethodName())) {
      m.replace("$_ = resources.getClassLoaderResource(jrNameToPath(res)).getInputStream();");
    }
  }
}

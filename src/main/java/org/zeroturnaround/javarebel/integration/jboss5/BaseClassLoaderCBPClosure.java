/*
 * Rewrites each getResources call in the edited method. The original call still fills the
 * collection passed as its third argument, and afterwards any resources the Integration reports as
 * replaced for this loader and name are appended to that same collection. The inserted source
 * refers to a variable called name, so it compiles only where the edited method has one in scope.
 */
package org.zeroturnaround.javarebel.integration.jboss5;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;

/** loadResources also finds the resources that JRebel serves for this loader. */
public class BaseClassLoaderCBPClosure extends ExprEditor {

  public BaseClassLoaderCBPClosure(BaseClassLoaderCBP cbp) {}

  public void edit(MethodCall m) throws CannotCompileException {
    if ("getResources".equals(m.getMethodName())) {
      m.replace("{" +
        "  $_ = $proceed($$);" +
        "  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
        "  if (integration.isResourceReplaced(this, name)) {" +
        "    java.util.Enumeration e = integration.findResources(this, name);" +
        "    while (e.hasMoreElements())" +
        "      $3.add(e.nextElement());" +
        "  }" +
        "}");
    }
  }
}

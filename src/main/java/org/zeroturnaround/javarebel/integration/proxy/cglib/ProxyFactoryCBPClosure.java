/*
 * Edits object creations in a method. Every new expression whose class name ends in
 * ProxyFactory$ProxyConstructor still creates the proxy, which is then recorded in two maps: keyed
 * to the call's first argument and to the factory. On the first creation only, a class reload
 * listener is added and a weak reference to the proxy is kept. doit runs the normal edit and then
 * logs when no such creation was seen.
 */
package org.zeroturnaround.javarebel.integration.proxy.cglib;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.bytecode.MethodInfo;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;

/** create() remembers the construction proxy with its Enhancer and listens to reloads of the class. */
public class ProxyFactoryCBPClosure extends ExprEditor {
  /**
   * Set by edit on a matching creation and never cleared, so it stays true for the life of this
   * closure instance.
   */
  private boolean found;

  public ProxyFactoryCBPClosure(ProxyFactoryCBP cbp) {}

  public void edit(NewExpr e) throws CannotCompileException {
    if (e.getClassName().endsWith("ProxyFactory$ProxyConstructor")) {
      found = true;
      // oldConstructionProxy is null only before the first creation, so each patched factory
      // instance adds the listener once, not on every create call.
      e.replace("{" +
        "  $_ = $proceed($$);" +
        "  constructionProxyToEnhancer.put($_, $1);" +
        "  constructionProxyToProxyFactory.put($_, this);" +
        "  if (oldConstructionProxy == null) {" +
        "    ReloaderFactory.getInstance().addClassReloadListener(declaringClass, this);" +
        "    oldConstructionProxy = new WeakReference($_);" +
        "  }" +
        "}");
    }
  }

  /**
   * Checks found only after super.doit has walked every expression of the method, then returns the
   * edit's own result unchanged.
   */
  public boolean doit(CtClass clazz, MethodInfo minfo) throws CannotCompileException {
    boolean result = super.doit(clazz, minfo);
    if (!found) {
      ProxyFactoryCBP.getLogger().info("{} creates no ProxyConstructor, reloads will not update it", clazz.getName());
    }
    return result;
  }
}

/*
 * After each call to a get method of a java.util type in the edited method, the result is replaced
 * with null when three things hold: it is an instance of the given entry class, the key is a
 * String ending in .class, and the entry's binaryContent is null. The caller then sees the same
 * null as for a missing key.
 */
package org.zeroturnaround.javarebel.integration.tomcat;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;

/** findResourceInternal reads the bytes of a class afresh once the cached entry has dropped them. */
public class WebappClassLoaderClassBytecodeProcessorClosure8 extends ExprEditor {
  /**
   * Fully qualified name of the cache entry class, spliced as text into the generated source for
   * the instanceof check and the cast.
   */
  private final String resourceEntryClassName;

  public WebappClassLoaderClassBytecodeProcessorClosure8(WebappClassLoaderClassBytecodeProcessor cbp, String resourceEntryClassName) {
    this.resourceEntryClassName = resourceEntryClassName;
  }

  public void edit(MethodCall m) throws CannotCompileException {
    // Matches every get on a java.util type, yet other results pass through unchanged, for example
    // an entry keyed a.txt or a class entry whose binaryContent is still set.
    if ("get".equals(m.getMethodName()) && m.getClassName().startsWith("java.util.")) {
      m.replace("{" +
        "  $_ = $proceed($$);" +
        "  if ($_ instanceof " + resourceEntryClassName + " && $1 instanceof String && ((String) $1).endsWith(\".class\")" +
        "      && ((" + resourceEntryClassName + ") $_).binaryContent == null)" +
        "    $_ = null;" +
        "}");
    }
  }
}

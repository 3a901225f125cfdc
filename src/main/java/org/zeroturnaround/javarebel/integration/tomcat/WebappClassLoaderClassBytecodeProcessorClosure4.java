/*
 * Wraps each URL.openStream call in the edited method. findFromJar is asked first with res, and
 * its result is cast to InputStream and used unless it is the JR_NO_RESULT marker, in which case
 * the URL is opened as before. A null from findFromJar is taken as the stream and also skips
 * opening the URL.
 */
package org.zeroturnaround.javarebel.integration.tomcat;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;

/** Older Tomcat: findLoadedResource reads the resource from the web app jars before opening its URL. */
public class WebappClassLoaderClassBytecodeProcessorClosure4 extends ExprEditor {

  public WebappClassLoaderClassBytecodeProcessorClosure4(WebappClassLoaderClassBytecodeProcessor cbp) {}

  public void edit(MethodCall m) throws CannotCompileException {
    if ("java.net.URL".equals(m.getClassName()) && "openStream".equals(m.getMethodName())) {
      m.replace("{" +
        "  Object jrResult = findFromJar(res);" +
        "  if (jrResult != JR_NO_RESULT)" +
        "    $_ = (java.io.InputStream) jrResult;" +
        "  else" +
        "    $_ = $proceed($$);" +
        "}");
    }
  }
}

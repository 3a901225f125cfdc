package org.zeroturnaround.javarebel.integration.tomcat;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;

/** findLoadedResource ignores the cached bytes of an entry, so that it always reaches its openStream() call. */
public class WebappClassLoaderClassBytecodeProcessorClosure5 extends ExprEditor {

  public WebappClassLoaderClassBytecodeProcessorClosure5(WebappClassLoaderClassBytecodeProcessor cbp) {}

  public void edit(FieldAccess f) throws CannotCompileException {
    // Only reads are replaced, by null. Writes still store the bytes in the field.
    if (f.isReader() && "binaryContent".equals(f.getFieldName())) {
      f.replace("$_ = null;");
    }
  }
}

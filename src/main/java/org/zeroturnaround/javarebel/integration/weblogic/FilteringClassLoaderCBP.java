package org.zeroturnaround.javarebel.integration.weblogic;

import com.zeroturnaround.jrebelbase.facade.a;
import com.zeroturnaround.jrebelbase.facade.ac;
import com.zeroturnaround.jrebelbase.facade.g;
import com.zeroturnaround.jrebelbase.facade.h;
import com.zeroturnaround.jrebelbase.i;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class FilteringClassLoaderCBP extends JavassistClassBytecodeProcessor {

  static Class classResourceSourceClass;

  public FilteringClassLoaderCBP() {}
  
  @Override
  public void process(ClassPool cp, ClassLoader loader, final CtClass ctClass) throws Exception {
    cp.importPackage("java.util");

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(ac.getName((classResourceSourceClass == null)?classResourceSourceClass=classForName("org.zeroturnaround.javarebel.ClassResourceSource"):classResourceSourceClass)));

    // Register each FilteringClassLoader instance once its super constructor has run.
    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i=0; i<a.arrayLength(constructors); i++) {
      if (((CtConstructor) g.convertForCast(a.arrayLoad(constructors, i), CtConstructor.class)).callsSuper()) {
        ((CtConstructor) g.convertForCast(a.arrayLoad(constructors, i), CtConstructor.class)).insertAfter("  IntegrationFactory.getInstance().registerClassLoader(this, this);");
      }
    }

    ctClass.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;").insertBefore("{ synchronized ($0) {    Class result =      findLoadedClass($1);    if (result != null)      return result;    result =       IntegrationFactory.getInstance().findReloadableClass($0, $1);    if (result != null)      return result;}}");

    ctClass.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {  return null;}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Resource getLocalResource(String name) {  return null;}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String name) {  return null;}", ctClass));

    ctClass.getDeclaredMethod("makePatterns").insertBefore("if ($1 != null && !$1.isEmpty()) {  StringBuffer sb = new StringBuffer(\"Making \" + $1.size() + \" class loader filters for a FilteringClassLoader:\");  for (Iterator it = $1.iterator(); it.hasNext(); ) {    sb.append(\" \");    sb.append(it.next());  }  LoggerFactory.getLogger(\"WebLogic\").info(sb.toString());  if($1.contains(\"com.sun.faces.\")) {    $1 = new ArrayList($1);    $1.add(\"org.zeroturnaround.jrebel.mojarra.\");  }  if ($1.contains(\"com.sun.faces.*\")) {    $1 = new ArrayList($1);    $1.add(\"org.zeroturnaround.jrebel.mojarra.*\");  }  if($1.contains(\"org.springframework.\")) {    $1 = new ArrayList($1);    $1.add(\"org.zeroturnaround.javarebel.integration.spring.\");  }  if ($1.contains(\"org.springframework.*\")) {    $1 = new ArrayList($1);    $1.add(\"org.zeroturnaround.javarebel.integration.spring.*\");  }  if($1.contains(\"org.eclipse.persistence.\")) {    $1 = new ArrayList($1);    $1.add(\"org.zeroturnaround.jrebel.integration.eclipselink.\");  }  if ($1.contains(\"org.eclipse.persistence.*\")) {    $1 = new ArrayList($1);    $1.add(\"org.zeroturnaround.jrebel.integration.eclipselink.*\");  }}");
  }

static Class classForName(String str) {
try {
return Class.forName(str);
} catch (ClassNotFoundException ex) {
Error ex2 = new NoClassDefFoundError();
ex2.initCause(ex);
throw (Error) h.getCurrentVersion(ex2);
}
}

  public FilteringClassLoaderCBP(i base) {
    super(base);
  }

}

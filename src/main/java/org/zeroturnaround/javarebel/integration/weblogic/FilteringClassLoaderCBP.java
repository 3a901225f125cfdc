/*
 * Rewrites a FilteringClassLoader class with Javassist so it takes part in class reloading.
 * process makes the class implement ClassResourceSource and registers each instance after
 * construction. It makes findClass first return an already loaded or reloadable class, adds three
 * resource lookups that return null, and widens the filter pattern list handed to makePatterns.
 * The imported packages let the injected source strings use short names such as
 * IntegrationFactory, LoggerFactory, Iterator and ArrayList.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import com.zeroturnaround.jrebelbase.Context;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class FilteringClassLoaderCBP extends JavassistClassBytecodeProcessor {

  /**
   * Lazily filled cache of the ClassResourceSource class, loaded through classForName on first
   * use.
   */
  static Class classResourceSourceClass;

  public FilteringClassLoaderCBP() {}
  
  @Override
  public void process(ClassPool cp, ClassLoader loader, final CtClass ctClass) throws Exception {
    cp.importPackage("java.util");

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Only the name is taken from the loaded Class; the interface is then fetched from the
    // Javassist pool by that name.
    ctClass.addInterface(cp.get(((classResourceSourceClass == null)?classResourceSourceClass=classForName("org.zeroturnaround.javarebel.ClassResourceSource"):classResourceSourceClass).getName()));

    // Register each FilteringClassLoader instance once its super constructor has run.
    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i=0; i<constructors.length; i++) {
      // callsSuper skips constructors that delegate to this(...), so registration runs once per
      // instance.
      if (constructors[i].callsSuper()) {
        constructors[i].insertAfter("  IntegrationFactory.getInstance().registerClassLoader(this, this);");
      }
    }

    // In Javassist source $0 is the loader and $1 the requested name. Both lookups run while
    // holding the loader's monitor, and when both return null the original findClass body
    // continues.
    ctClass.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;").insertBefore("{ synchronized ($0) {    Class result =      findLoadedClass($1);    if (result != null)      return result;    result =       IntegrationFactory.getInstance().findReloadableClass($0, $1);    if (result != null)      return result;}}");

    // These three methods back the added interface, each with a body that always returns null.
    ctClass.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {  return null;}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Resource getLocalResource(String name) {  return null;}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String name) {  return null;}", ctClass));

    // For a non-empty pattern list, logs every pattern. For each framework prefix present in
    // dotted or .* form, it replaces $1 with a copy plus the matching package: a list holding
    // org.springframework.* also gets org.zeroturnaround.javarebel.integration.spring.*. Copying
    // leaves the caller's list object untouched.
    ctClass.getDeclaredMethod("makePatterns").insertBefore("if ($1 != null && !$1.isEmpty()) {  StringBuffer sb = new StringBuffer(\"Making \" + $1.size() + \" class loader filters for a FilteringClassLoader:\");  for (Iterator it = $1.iterator(); it.hasNext(); ) {    sb.append(\" \");    sb.append(it.next());  }  LoggerFactory.getLogger(\"WebLogic\").info(sb.toString());  if($1.contains(\"com.sun.faces.\")) {    $1 = new ArrayList($1);    $1.add(\"org.zeroturnaround.jrebel.mojarra.\");  }  if ($1.contains(\"com.sun.faces.*\")) {    $1 = new ArrayList($1);    $1.add(\"org.zeroturnaround.jrebel.mojarra.*\");  }  if($1.contains(\"org.springframework.\")) {    $1 = new ArrayList($1);    $1.add(\"org.zeroturnaround.javarebel.integration.spring.\");  }  if ($1.contains(\"org.springframework.*\")) {    $1 = new ArrayList($1);    $1.add(\"org.zeroturnaround.javarebel.integration.spring.*\");  }  if($1.contains(\"org.eclipse.persistence.\")) {    $1 = new ArrayList($1);    $1.add(\"org.zeroturnaround.jrebel.integration.eclipselink.\");  }  if ($1.contains(\"org.eclipse.persistence.*\")) {    $1 = new ArrayList($1);    $1.add(\"org.zeroturnaround.jrebel.integration.eclipselink.*\");  }}");
  }

static Class classForName(String str) {
try {
return Class.forName(str);
} catch (ClassNotFoundException ex) {
// A missing class surfaces as an unchecked NoClassDefFoundError that carries the
// ClassNotFoundException as its cause.
Error ex2 = new NoClassDefFoundError();
ex2.initCause(ex);
throw ex2;
}
}

  public FilteringClassLoaderCBP(Context base) {
    super(base);
  }

}

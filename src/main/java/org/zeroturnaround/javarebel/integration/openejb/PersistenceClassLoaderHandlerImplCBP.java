/*
 * Rewrites a persistence class-loader handler class so that its instances act as bytecode
 * processors. Each instance registers itself with the integration factory once it is constructed.
 * The added process method then feeds incoming class bytes through every ClassFileTransformer held
 * in the handler's transformers map, passing each result on to the next. The addTransformer method
 * is also rewritten, by a separate method editor that receives this processor. The package imports
 * are registered first because the compiled snippets use short class names.
 */
package org.zeroturnaround.javarebel.integration.openejb;

import com.zeroturnaround.jrebelbase.Context;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class PersistenceClassLoaderHandlerImplCBP extends JavassistClassBytecodeProcessor {
  public PersistenceClassLoaderHandlerImplCBP() {}

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.lang.instrument");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    // The interface's Class is looked up once, cached in class$0, and added to the handler by
    // name.
    cc.addInterface(cp.get((class$0 == null ? (class$0 = classForName("org.zeroturnaround.javarebel.ClassBytecodeProcessor")) : class$0).getName()));

    CtConstructor[] constructors = cc.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // Only constructors that call super get the registration; one that delegates with this(...)
      // still ends in a super-calling constructor, so each instance registers exactly once.
      if (constructors[i].callsSuper()) {
        constructors[i].insertAfter("IntegrationFactory.getInstance().addIntegrationProcessor($0, false);");
      }
    }

    // Flattens the map's values, each cast to List, into one list, so values of sizes 2 and 1 give
    // 3 transformers. It is added before process so that process's call to it can be compiled.
    cc.addMethod(CtNewMethod.make("private List _getTransformers() {" +
            "  List result = new ArrayList();" +
            "  for (Iterator i = transformers.values().iterator(); i.hasNext(); ) {" +
            "    result.addAll((List) i.next());" +
            "  }" +
            "  return result;" +
            "}"
    , cc));
    // Each transformer gets the current bytes, and a null result keeps them. With A returning null
    // and B returning new bytes, B's bytes are returned. IllegalClassFormatException (wrapped) and
    // NullPointerException stop the loop, while any other RuntimeException is logged as a skip and
    // the next transformer still runs.
    cc.addMethod(CtNewMethod.make("public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {" +
            "  Logger log = LoggerFactory.getLogger(\"OpenEJB\");" +
            "  List list = _getTransformers();" +
            "  for (Iterator i = list.iterator(); i.hasNext(); ) {" +
            "    ClassFileTransformer t = (ClassFileTransformer) i.next();" +
            "    try {" +
            "      byte[] newBytes = t.transform(cl, classname, null, null, bytecode);" +
            "      if (newBytes != null) {" +
            "        bytecode = newBytes;" +
            "        if (log.isEnabled()) {" +
            "          String str = \"\";" +
            "          try {" +
            "            str = t.toString();" +
            "          }" +
            "          catch (Throwable e) {" +
            "            log.error(e);" +
            "          }" +
            "          log.info(\"Class '\" + classname + \"' processed by \" + MiscUtil.identityToString(t.getClass()) + \" (\" + str + \").\");" +
            "        }" +
            "      }" +
            "    }" +
            "    catch (IllegalClassFormatException e) {" +
            "      throw new RuntimeException(e);" +
            "    }" +
            "    catch (NullPointerException e) {" +
            "      throw e;" +
            "    }" +
            "    catch (RuntimeException e) {" +
            "      String str = \"\";" +
            "      try {" +
            "        str = t.toString();" +
            "      }" +
            "      catch (Throwable th) {" +
            "      }" +
            "      log.info(\"Class '\" + classname + \"' skipped by \" + MiscUtil.identityToString(t.getClass()) + \" (\" + str + \"): \" + e);" +
            "    }" +
            "  }" +
            "  return bytecode;" +
            "}"
    , cc));
    cc.getDeclaredMethod("addTransformer").instrument(new PersistenceClassLoaderHandlerImplCBPClosure(this));
  }

  static /* synthetic */ Class class$0;

  /**
   * Loads a class by name and rethrows a missing class as NoClassDefFoundError, with the
   * ClassNotFoundException kept as its cause.
   */
  static /* synthetic */ Class classForName(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

  public PersistenceClassLoaderHandlerImplCBP(Context context) {
    super(context);
  }
}

/*
 * Instruments a JBoss 7 VFS resource loader so it can report changes to its files and list
 * packages from rebel source directories. Constructors that call super collect the rebel classpath
 * sources for the root. When the root is a directory or such sources exist, they also build a file
 * monitor over all of them. The added RefreshableModule methods read that monitor, and getPaths is
 * extended with directories found in the sources.
 */
package org.zeroturnaround.javarebel.integration.jboss7;

import com.zeroturnaround.jrebelbase.Context;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class VFSResourceLoaderCBP extends JavassistClassBytecodeProcessor {
  /**
   * Holds Java source text for a logger lookup, which is spliced into the injected constructor
   * code rather than evaluated here; LoggerFactory is named through a lazily cached Class lookup.
   */
  private static final String LOG = (VFSResourceLoaderCBP.loggerFactoryClass == null ? (VFSResourceLoaderCBP.loggerFactoryClass = classForName("org.zeroturnaround.javarebel.LoggerFactory")) : VFSResourceLoaderCBP.loggerFactoryClass).getName() + ".getLogger(\"Jboss\")";
  static Class loggerFactoryClass;
  static Class refreshableModuleClass;

  public VFSResourceLoaderCBP() {}

  @Override
  public void process(ClassPool cp, ClassLoader ccl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    // Both added fields are final, so they are assigned only in constructors that call super; a
    // constructor delegating through this() would otherwise assign them twice.
    ctClass.addField(CtField.make("private final org.zeroturnaround.javarebel.RebelSource[] rebelSources;", ctClass));
    ctClass.addField(CtField.make("private final org.zeroturnaround.javarebel.integration.monitor.FileMonitorAdapter adapter;", ctClass));
    CtConstructor[] ctConstructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      CtConstructor constructor = ctConstructors[i];
      if (constructor.callsSuper()) {
        StringBuffer sb = new StringBuffer();
        sb.append("rebelSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(root.toURL());");
        sb.append("java.io.File file = org.zeroturnaround.javarebel.support.ResourceUtils#getFile(rootUrl);");
        // && binds tighter than ||, so a monitor is made when the root is a directory or at least
        // one rebel source exists. A root that is a plain file with no sources leaves adapter
        // null.
        sb.append("if (file.isDirectory() || rebelSources != null && rebelSources.length > 0) {");
        sb.append("  adapter = new org.zeroturnaround.javarebel.integration.monitor.FileMonitorAdapter(true);");
        sb.append(LOG + ".trace(\"VFSResourceLoader monitoring: {}\", file);");
        sb.append("  adapter.addRecursiveDir(file);");
        sb.append("  if (rebelSources != null) {");
        sb.append("    for (int i = 0; i < rebelSources.length; i++){");
        sb.append("  " + LOG + ".trace(\"VFSResourceLoader monitoring: {}\", rebelSources[i].getDir());");
        sb.append("      adapter.addRecursiveDir(rebelSources[i].getDir());");
        sb.append("    }");
        sb.append("  }");
        sb.append("} else {");
        sb.append("  adapter = null;");
        sb.append("}");


        constructor.insertAfter(sb.toString());
      }
    }

    ctClass.addInterface(cp.get((refreshableModuleClass == null ? (refreshableModuleClass = classForName("org.zeroturnaround.javarebel.integration.jboss7.RefreshableModule")) : refreshableModuleClass).getName()));
    // Refresh is possible only when a monitor was created, and jrDoRefresh then reports whether
    // that monitor has seen changes.
    ctClass.addMethod(CtMethod.make("public boolean jrCanRefresh() {" +
      "  return adapter != null;" +
      "}", ctClass));
    ctClass.addMethod(CtMethod.make("public boolean jrDoRefresh() {" +
      "  if (adapter == null) {" +
      "    return false;" +
      "  }" +
      "  return adapter.isDirty();" +
      "}", ctClass));
    CtMethod getPaths = ctClass.getDeclaredMethod("getPaths");
    // $_ is the set that getPaths returns. Each directory under a rebel source is added as a path
    // relative to that source's root, so source dir /work/classes with entry com/example gives
    // com/example; paths already present are skipped.
    getPaths.insertAfter("if (rebelSources != null) {" +
            "  for (int i = 0; i < rebelSources.length; i++) {" +
            "    java.io.File rebelDir = rebelSources[i].getDir();" +
            "    org.jboss.vfs.VirtualFile vfsRebelDir = org.jboss.vfs.VFS.getChild(rebelDir.getPath());" +
            "    java.util.Set rebelPaths = rebelSources[i].getAllPaths();" +
            "    for (java.util.Iterator iter = rebelPaths.iterator(); iter.hasNext();) {" +
            "      String filePath = (String) iter.next();" +
            "      java.io.File rebelFile = new java.io.File(rebelDir, filePath);" +
            "      if (rebelFile.isDirectory()) {" +
            "        org.jboss.vfs.VirtualFile newVF = org.jboss.vfs.VFS.getChild(rebelFile.getPath());" +
            "        String newPackage = newVF.getPathNameRelativeTo(vfsRebelDir);" +
            "        if (!$_.contains(newPackage)) {" +
            "          $_.add(newPackage);" +
            "        }" +
            "      }" +
            "    }" +
            "  }" +
            "}");
  }

  /**
   * Wraps ClassNotFoundException in NoClassDefFoundError with the cause attached, so the static
   * lookups need no checked handling.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw (Error)new NoClassDefFoundError().initCause(e);
    }
  }

  public VFSResourceLoaderCBP(Context base) {
    super(base);
  }
}

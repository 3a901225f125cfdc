/*
 * Instruments a WildFly server environment class so that each new instance reports its server temp
 * directory to ContainerIntegrationFactory at the end of construction.
 */
package org.zeroturnaround.javarebel.integration.wildfly.cbp;

import com.zeroturnaround.jrebelbase.Context;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ServerEnvironmentCBP extends JavassistClassBytecodeProcessor {  
  public ServerEnvironmentCBP() {
    super();
  }

  @Override
  public void process(ClassPool cp, ClassLoader loader, final CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    CtConstructor[] declaredConstructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < declaredConstructors.length; i++) {
      // Constructors that delegate through this(...) are skipped, so the directory is added once
      // per instance.
      if (declaredConstructors[i].callsSuper()) {
        // Any Throwable from the hook is caught and logged, so failing to register the temp dir
        // never breaks construction of the instrumented object.
        declaredConstructors[i].insertAfter("try {" + 
            "  ContainerIntegrationFactory.getInstance().addContainerTempDir(getServerTempDir());" +
          "} catch (Throwable ex) {" + 
            "  LoggerFactory.getLogger(\"WildFly\").error(ex);" + 
          "}");
      }
    }


  }

  public ServerEnvironmentCBP(Context base) {
    super(base);
  }
}

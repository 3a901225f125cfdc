/*
 * Registers the plug-in's bytecode processors with the shared Integration, each under the fully
 * qualified names of the classes it is meant to patch. preinit creates every processor once and
 * passes it, with its array of names, to register. register adds that same instance once per name,
 * so a processor listed under several names is shared by all of them; the web application loader
 * processor, for example, is registered under three names. No name appears in two calls, so this
 * class gives each name exactly one processor.
 */
package org.zeroturnaround.javarebel.integration;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.commonsbeanutils.PropertyUtilsBeanCBP;
import org.zeroturnaround.javarebel.integration.eclipse301.Eclipse301DefaultClassLoaderClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.google.GuiceBridgeClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jboss5.BaseClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jboss7.VFSResourceLoaderCBP;
import org.zeroturnaround.javarebel.integration.openejb.PersistenceClassLoaderHandlerImplCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.FastMethodCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.ProxyFactoryCBP;
import org.zeroturnaround.javarebel.integration.sap.SapResourceLoaderCBP;
import org.zeroturnaround.javarebel.integration.spring.BundleDelegatingClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.spring.ShadowingClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.tomcat.WebappClassLoaderClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.weblogic.FilteringClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.wildfly.cbp.ServerEnvironmentCBP;

/** Registers the class bytecode processors of this plug-in for the container classes they patch. */
public class IntegrationPlugin implements Plugin {

  public void preinit() {
    // The bean class and its static facade share one processor instance.
    register(new PropertyUtilsBeanCBP(), new String[] {
        "org.apache.commons.beanutils.PropertyUtilsBean", "org.apache.commons.beanutils.PropertyUtils" });
    register(new Eclipse301DefaultClassLoaderClassBytecodeProcessor(), new String[] {
        "org.eclipse.osgi.framework.adaptor.core.DefaultClassLoader" });
    register(new GuiceBridgeClassLoaderCBP(), new String[] { "com.google.inject.internal.BytecodeGen$BridgeClassLoader" });
    register(new BaseClassLoaderCBP(), new String[] { "org.jboss.classloader.spi.base.BaseClassLoader" });
    register(new VFSResourceLoaderCBP(), new String[] { "org.jboss.as.server.deployment.module.VFSResourceLoader" });
    register(new PersistenceClassLoaderHandlerImplCBP(), new String[] {
        "org.apache.openejb.assembler.classic.Assembler$PersistenceClassLoaderHandlerImpl" });
    // One processor serves both the plain cglib FastMethod and the repackaged copy under Guice's
    // internal package, whose simple name starts with a dollar sign.
    register(new FastMethodCBP(), new String[] {
        "net.sf.cglib.reflect.FastMethod", "com.google.inject.internal.cglib.reflect.$FastMethod" });
    register(new ProxyFactoryCBP(), new String[] { "com.google.inject.internal.ProxyFactory" });
    register(new SapResourceLoaderCBP(), new String[] { "com.sap.engine.loader.ResourceClassLoader" });
    register(new BundleDelegatingClassLoaderCBP(), new String[] { "org.springframework.osgi.util.BundleDelegatingClassLoader" });
    register(new ShadowingClassLoaderCBP(), new String[] { "org.springframework.instrument.classloading.ShadowingClassLoader" });
    // Three loaders share one processor: the base class, its subclass in the same package, and a
    // loader of the same simple name in another package.
    register(new WebappClassLoaderClassBytecodeProcessor(), new String[] {
        "org.apache.catalina.loader.WebappClassLoaderBase", "org.apache.catalina.loader.WebappClassLoader",
        "org.glassfish.web.loader.WebappClassLoader" });
    register(new FilteringClassLoaderCBP(), new String[] { "weblogic.utils.classloaders.FilteringClassLoader" });
    register(new ServerEnvironmentCBP(), new String[] { "org.jboss.as.server.ServerEnvironment" });
  }

  /**
   * Adds processor under every name in array order; an empty array registers nothing, and a null
   * one throws NullPointerException at the length check.
   */
  private static void register(ClassBytecodeProcessor processor, String[] classNames) {
    // Fetched on each call rather than kept in a field, so the plug-in holds no state of its own.
    Integration integration = IntegrationFactory.getInstance();
    for (int i = 0; i < classNames.length; i++) {
      integration.addIntegrationProcessor(classNames[i], processor);
    }
  }
}

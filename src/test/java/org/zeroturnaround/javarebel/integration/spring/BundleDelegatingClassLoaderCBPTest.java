/*
 * Checks that a Spring OSGi BundleDelegatingClassLoader registers itself with the agent as its own
 * resource source, has plug-ins disabled, and defines a rebel class itself instead of getting it
 * from the bundle.
 */
package org.zeroturnaround.javarebel.integration.spring;

import static org.junit.Assert.*;

import java.lang.reflect.*;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.springframework.osgi.util.BundleDelegatingClassLoader;
import org.zeroturnaround.javarebel.integration.RebelDir;
import org.zeroturnaround.javarebel.stub.Agent;

public class BundleDelegatingClassLoaderCBPTest {
  @Test
  public void loadsRebelClassFirst() throws Exception {
    new RebelDir().addClass("bdcl.Rebel");
    // Every call on this Bundle is treated as a class load: its first argument is loaded by the
    // test's class loader.
    Bundle bundle = (Bundle) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Bundle.class }, new InvocationHandler() {
      public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        return BundleDelegatingClassLoaderCBPTest.class.getClassLoader().loadClass((String) args[0]);
      }
    });
    ClassLoader loader = BundleDelegatingClassLoader.createBundleClassLoaderFor(bundle);
    assertSame(loader, Agent.registeredLoaders.get(loader));
    assertTrue(Agent.disabledLoaders.contains(loader));
    // Had the bundle served the class, its loader would be the test's loader.
    assertSame(loader, loader.loadClass("bdcl.Rebel").getClassLoader());
  }
}

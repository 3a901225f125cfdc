/*
 * Checks that Spring's ShadowingClassLoader hands JRebel SDK classes to its parent, giving the
 * very same Class, while it still defines its own copy of other classes such as JUnit's Test.
 */
package org.zeroturnaround.javarebel.integration.spring;

import static org.junit.Assert.*;

import org.junit.Test;
import org.springframework.instrument.classloading.ShadowingClassLoader;
import org.zeroturnaround.javarebel.IntegrationFactory;

public class ShadowingClassLoaderCBPTest {
  @Test
  public void leavesJRebelClassesToParent() throws Exception {
    ShadowingClassLoader loader = new ShadowingClassLoader(getClass().getClassLoader());
    assertSame(IntegrationFactory.class, loader.loadClass(IntegrationFactory.class.getName()));
    assertNotSame(Test.class, loader.loadClass(Test.class.getName()));
  }
}

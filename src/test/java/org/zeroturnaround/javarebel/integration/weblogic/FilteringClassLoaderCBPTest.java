/*
 * Checks that a WebLogic FilteringClassLoader with the pattern org.springframework.* hides a
 * JRebel Spring plug-in class, registers itself with the agent, and defines a rebel class under
 * the filtered package itself.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import static org.junit.Assert.*;

import java.util.Collections;
import org.junit.Test;
import org.zeroturnaround.javarebel.integration.RebelDir;
import org.zeroturnaround.javarebel.stub.Agent;
import weblogic.utils.classloaders.FilteringClassLoader;

public class FilteringClassLoaderCBPTest {
  @Test
  public void filtersJRebelSpringAndAsksJRebelFirst() throws Exception {
    new RebelDir().addClass("org.springframework.wl.Rebel");
    ClassLoader loader = new FilteringClassLoader(getClass().getClassLoader(), Collections.singletonList("org.springframework.*"));
    try {
      // Expected to fail even though this class is not under org.springframework.
      loader.loadClass("org.zeroturnaround.javarebel.integration.spring.ShadowingClassLoaderCBP");
      fail();
    } catch (ClassNotFoundException expected) {
    }
    assertSame(loader, Agent.registeredLoaders.get(loader));
    assertSame(loader, loader.loadClass("org.springframework.wl.Rebel").getClassLoader());
  }
}

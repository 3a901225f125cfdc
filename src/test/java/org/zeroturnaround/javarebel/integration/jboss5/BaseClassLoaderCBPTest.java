/*
 * Checks that a JBoss BaseClassLoader from a DefaultClassLoaderSystem over a mock policy defines a
 * rebel-directory class itself, passes each class it defines through the policy's transform once,
 * and answers resource lookups with the rebel copy. The policy covers only this test's package, so
 * the new loader, not its parent, must define both the rebel class and this test class.
 */
package org.zeroturnaround.javarebel.integration.jboss5;

import static org.junit.Assert.*;

import java.net.URL;
import java.security.ProtectionDomain;
import java.util.*;

import org.jboss.classloader.plugins.system.DefaultClassLoaderSystem;
import org.jboss.classloader.spi.ClassLoaderPolicy;
import org.jboss.classloader.spi.ParentPolicy;
import org.jboss.classloader.spi.base.BaseClassLoader;
import org.jboss.classloader.test.support.MockClassLoaderPolicy;
import org.junit.Test;
import org.zeroturnaround.javarebel.integration.RebelDir;

public class BaseClassLoaderCBPTest {
  @Test
  public void asksJRebelFirstAndTransformsOnce() throws Exception {
    RebelDir rebel = new RebelDir();
    String pkg = getClass().getPackage().getName(), own = getClass().getName(), res = pkg.replace('.', '/') + "/BaseClassLoaderCBP.class";
    rebel.addClass(pkg + ".Rebel");
    // The rebel file sits on the class-file path of BaseClassLoaderCBP in this package, a name the
    // policy also covers, so both lookups below must give this URL.
    URL url = rebel.write(res, "changed").toURI().toURL();
    final List<String> transformed = new ArrayList<String>();
    MockClassLoaderPolicy policy = new MockClassLoaderPolicy("jr") {
      protected byte[] transform(String name, byte[] bytes, ProtectionDomain pd) {
        transformed.add(name);
        return bytes;
      }
    };
    policy.setPathsAndPackageNames(pkg);
    ClassLoader cl = new DefaultClassLoaderSystem() {
      protected BaseClassLoader createClassLoader(ClassLoaderPolicy p) {
        return new BaseClassLoader(p) {
          boolean up = true; // JDK 9+ calls getName() before the policy is set
          public String getName() {
            return up ? super.getName() : null;
          }
        };
      }
    }.registerClassLoaderPolicy("jr", ParentPolicy.BEFORE_BUT_JAVA_ONLY, policy);
    assertSame(cl, cl.loadClass(pkg + ".Rebel").getClassLoader());
    assertSame(cl, cl.loadClass(own).getClassLoader());
    // One entry per class, in load order; a second transform of either class would add a
    // duplicate.
    assertEquals(Arrays.asList(pkg + ".Rebel", own), transformed);
    assertEquals(url, cl.getResource(res));
    assertEquals(Arrays.asList(url), Collections.list(cl.getResources(res)));
  }
}

/*
 * Checks that a transformer added through OpenEJB's PersistenceClassLoaderHandlerImpl sees a rebel
 * class exactly once. The handler's constructor is reached by reflection, the transformer counts
 * only ejb.Fresh, and a new parentless URLClassLoader over the rebel directory then defines that
 * class.
 */
package org.zeroturnaround.javarebel.integration.openejb;

import static org.junit.Assert.assertEquals;

import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.ProtectionDomain;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.openejb.persistence.PersistenceClassLoaderHandler;
import org.junit.Test;
import org.zeroturnaround.javarebel.integration.RebelDir;

public class PersistenceClassLoaderHandlerImplCBPTest {
  @Test
  public void transformerRunsOnce() throws Exception {
    RebelDir dir = new RebelDir();
    dir.addClass("ejb.Fresh");
    final AtomicInteger seen = new AtomicInteger();
    Constructor<?> c = Class.forName("org.apache.openejb.assembler.classic.Assembler$PersistenceClassLoaderHandlerImpl").getDeclaredConstructor();
    c.setAccessible(true);
    ((PersistenceClassLoaderHandler) c.newInstance()).addTransformer("unit", getClass().getClassLoader(), new ClassFileTransformer() {
      public byte[] transform(ClassLoader l, String name, Class<?> k, ProtectionDomain d, byte[] b) {
        // Transformers get names in internal form with slashes, so they are turned into dotted
        // form before comparing.
        if ("ejb.Fresh".equals(name.replace('/', '.')))
          seen.incrementAndGet();
        // Null leaves the bytes unchanged.
        return null;
      }
    });
    // A null parent means only the bootstrap loader is asked first, so this loader defines
    // ejb.Fresh from the folder.
    new URLClassLoader(new URL[] {dir.dir.toURI().toURL()}, null).loadClass("ejb.Fresh");
    // A count of 2 would mean the transformer ran twice for one definition.
    assertEquals(1, seen.get());
  }
}

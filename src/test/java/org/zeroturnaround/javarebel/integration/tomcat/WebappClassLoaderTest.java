/*
 * Checks that Tomcat's WebappClassLoader takes classes and resources from the rebel directory
 * before WEB-INF/classes and runs each class through its transformers once. The app folder holds
 * its own tc.Own and a tc/res.txt reading "own". The rebel directory holds tc.Rebel and a
 * tc/res.txt reading "rebel". The loader is pointed at the app, given the classes repository and a
 * recording transformer, then started.
 */
package org.zeroturnaround.javarebel.integration.tomcat;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.catalina.loader.WebappClassLoader;
import org.apache.catalina.loader.WebappClassLoaderBase;
import org.apache.naming.resources.FileDirContext;
import org.junit.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.javarebel.integration.RebelDir;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

public class WebappClassLoaderTest {
  @Test
  public void asksJRebelFirstAndTransformsOnce() throws Exception {
    RebelDir rebel = new RebelDir();
    rebel.addClass("tc.Rebel");
    File res = rebel.write("tc/res.txt", "rebel");
    File app = Files.createTempDirectory("app").toFile();
    File classes = new File(app, "WEB-INF/classes");
    new File(classes, "tc").mkdirs();
    Files.write(new File(classes, "tc/Own.class").toPath(), ClassPool.getDefault().makeClass("tc.Own").toBytecode());
    Files.write(new File(classes, "tc/res.txt").toPath(), "own".getBytes());
    WebappClassLoader loader = new WebappClassLoader(getClass().getClassLoader());
    FileDirContext dir = new FileDirContext();
    dir.setDocBase(app.getPath());
    loader.setResources(dir);
    // addRepository is declared on WebappClassLoaderBase but not callable from here, so it is
    // reached by reflection with setAccessible.
    Method add = WebappClassLoaderBase.class.getDeclaredMethod("addRepository", String.class, File.class);
    add.setAccessible(true);
    add.invoke(loader, "/WEB-INF/classes/", classes);
    final List<String> seen = new ArrayList<String>();
    loader.addTransformer(new ClassFileTransformer() {
      public byte[] transform(ClassLoader l, String name, Class<?> c, ProtectionDomain d, byte[] b) {
        seen.add(name);
        return null;
      }
    });
    loader.start();
    assertEquals(loader, loader.loadClass("tc.Rebel").getClassLoader());
    assertEquals(loader, loader.loadClass("tc.Own").getClassLoader());
    // Internal names with slashes, one per class in load order; a second pass over either class
    // would add a duplicate.
    assertEquals(Arrays.asList("tc/Rebel", "tc/Own"), seen);
    // Both folders hold tc/res.txt; the rebel copy must win, both for the URL and for the content
    // read from the stream.
    assertEquals(res.toURI().toURL(), loader.getResource("tc/res.txt"));
    assertEquals("rebel", new String(IoUtil.getBytesAndClose(loader.getResourceAsStream("tc/res.txt"))));
  }
}

/*
 * Starts the framework over its own temporary storage, then installs a host bundle and two
 * fragments from temporary directories and checks what the host's class loader does. The loader
 * must register itself with Agent, both as its own resource source and as a modular loader. It
 * must serve class and resource bytes from the host and from both fragments, and it must define a
 * class that exists only in the last rebel directory. Shutting the framework down must remove the
 * loader from both Agent collections.
 */
package org.zeroturnaround.javarebel.integration.eclipse301;

import static org.junit.Assert.*;

import java.nio.file.Files;

import org.eclipse.osgi.framework.internal.core.OSGi;
import org.eclipse.osgi.framework.internal.defaultadaptor.DefaultAdaptor;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.RebelDir;
import org.zeroturnaround.javarebel.stub.Agent;

public class Eclipse301DefaultClassLoaderTest {
  @Test
  public void bundleLoaderServesJRebelAndItsEntries() throws Exception {
    RebelDir bundleDir = new RebelDir();
    // The host's symbolic name b is what each fragment's Fragment-Host header points at.
    bundleDir.write("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: b\n");
    // Keeps the exact bytes written so the loader's class resource can be compared byte for byte.
    byte[] classBytes = Files.readAllBytes(bundleDir.addClass("b.B").toPath());
    bundleDir.write("b/r.txt", "hello");
    RebelDir[] fragments = {new RebelDir(), new RebelDir()};
    for (int n = 0; n < fragments.length; n++) {
      fragments[n].write("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: f" + n + "\nFragment-Host: b\n");
      fragments[n].write("b/f" + n + ".txt", "fragment " + n);
      fragments[n].addClass("b.F" + n);
    }
    // Each RebelDir sets rebel.dirs to its own path, so from here the property names only this
    // directory, which holds b.Rebel and none of the bundle's files.
    new RebelDir().addClass("b.Rebel");
    // The framework's storage goes to a fresh temporary directory, apart from the bundle
    // directories.
    OSGi osgi = new OSGi(new DefaultAdaptor(new String[] {"bundledir=" + Files.createTempDirectory("store")}));
    osgi.launch();
    Bundle bundle = osgi.getBundleContext().installBundle("reference:" + bundleDir.dir.toURI());
    for (RebelDir fragment : fragments) {
      osgi.getBundleContext().installBundle("reference:" + fragment.dir.toURI());
    }
    // Loading a class of the host yields its bundle class loader, which is the object under test.
    ClassLoader loader = bundle.loadClass("b.B").getClassLoader();
    ClassResourceSource source = Agent.registeredLoaders.get(loader);
    // The loader must be registered as its own ClassResourceSource, so the very same object is
    // expected.
    assertSame(loader, source);
    assertTrue(Agent.modularLoaders.contains(loader));
    assertArrayEquals(classBytes, source.getClassResource("b.B").getBytes());
    assertEquals("hello", new String(source.getLocalResource("b/r.txt").getBytes()));
    Resource[] all = source.getLocalResources("b/r.txt");
    // r.txt exists once, in the host only, so the local lookup must return exactly one resource,
    // the same one findResource gives.
    assertEquals(1, all.length);
    assertEquals(source.getLocalResource("b/r.txt").getURL(), all[0].getURL());
    // Fragment files and classes must resolve through the host loader.
    for (int n = 0; n < fragments.length; n++) {
      assertEquals("fragment " + n, new String(source.getLocalResource("b/f" + n + ".txt").getBytes()));
      assertNotNull("class in fragment " + n, source.getClassResource("b.F" + n));
    }
    // b.Rebel lives only in the rebel directory, yet the bundle loader itself must define it.
    assertSame(loader, bundle.loadClass("b.Rebel").getClassLoader());
    osgi.shutdown();
    assertFalse(Agent.registeredLoaders.containsKey(loader));
    assertFalse(Agent.modularLoaders.contains(loader));
  }
}

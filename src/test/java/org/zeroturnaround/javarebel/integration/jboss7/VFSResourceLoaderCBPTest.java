/*
 * Checks that a JBoss VFSResourceLoader, taken as a RefreshableModule, lists the rebel directory's
 * folders among its paths and reports a refresh only when the deployment folder changed since the
 * previous refresh.
 */
package org.zeroturnaround.javarebel.integration.jboss7;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.jboss.as.server.deployment.module.VFSResourceLoader;
import org.jboss.vfs.VFS;
import org.junit.Test;
import org.zeroturnaround.javarebel.integration.RebelDir;

public class VFSResourceLoaderCBPTest {
  @Test
  public void listsRebelPackagesAndRefreshesOnChange() throws Exception {
    new RebelDir().write("a/b/x.txt", "x");
    File dep = Files.createTempDirectory("dep").toFile();
    // The cast throws ClassCastException unless the VFSResourceLoader class in use implements
    // RefreshableModule.
    RefreshableModule loader = (RefreshableModule) new VFSResourceLoader("dep", VFS.getChild(dep.getPath()));
    assertTrue(((VFSResourceLoader) loader).getPaths().contains("a/b"));
    assertTrue(loader.jrCanRefresh());
    // The first refresh reports true even though nothing changed yet.
    assertTrue(loader.jrDoRefresh());
    Files.write(new File(dep, "y.txt").toPath(), new byte[1]);
    assertTrue(loader.jrDoRefresh());
    // No change since the previous call, so false.
    assertFalse(loader.jrDoRefresh());
  }
}

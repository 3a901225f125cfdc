/*
 * Checks that a SAP ResourceClassLoader with no folders of its own serves a rebel class and
 * resource through its local lookups. It must also register itself with the agent, so the rebel
 * class's bytes can be read back from the source the agent holds for it.
 */
package org.zeroturnaround.javarebel.integration.sap;

import static org.junit.Assert.*;

import com.sap.engine.loader.ResourceClassLoader;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.zeroturnaround.javarebel.integration.RebelDir;
import org.zeroturnaround.javarebel.stub.Agent;

public class SapResourceLoaderCBPTest {
  @Test
  public void servesRebelClassesAndResources() throws Exception {
    RebelDir dir = new RebelDir();
    File klass = dir.addClass("sap.Rebel");
    File res = dir.write("sap/a.txt", "new");
    // An empty folder list means anything found must come from the rebel directory.
    ResourceClassLoader loader = new ResourceClassLoader(null, new File[0]);
    assertSame(loader, loader.loadLocalClass("sap.Rebel").getClassLoader());
    assertEquals(res.toURI().toURL(), loader.getLocalResource("sap/a.txt"));
    assertEquals('n', loader.getLocalResourceAsStream("sap/a.txt").read());
    // Bytes come from the ClassResourceSource registered in Agent.registeredLoaders and must match
    // the file on disk.
    assertArrayEquals(Files.readAllBytes(klass.toPath()), Agent.registeredLoaders.get(loader).getClassResource("sap.Rebel").getBytes());
  }
}

/*
 * Checks that building a WildFly ServerEnvironment hands its server temp directory to the agent. A
 * home folder holding standalone/configuration and a separate temp folder are named through
 * jboss.home.dir and jboss.server.temp.dir. After the constructor runs, the temp folder must be in
 * Agent.containerTempDirs.
 */
package org.zeroturnaround.javarebel.integration.wildfly.cbp;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import org.jboss.as.controller.RunningMode;
import org.jboss.as.server.ServerEnvironment;
import org.jboss.as.version.ProductConfig;
import org.junit.Test;
import org.zeroturnaround.javarebel.stub.Agent;

public class ServerEnvironmentCBPTest {
  @Test
  public void registersServerTempDir() throws Exception {
    File home = Files.createTempDirectory("home").toFile(), tmp = Files.createTempDirectory("tmp").toFile();
    new File(home, "standalone/configuration").mkdirs();
    Properties props = new Properties();
    props.setProperty("jboss.home.dir", home.getPath());
    props.setProperty("jboss.server.temp.dir", tmp.getPath());
    // The object itself is dropped; only the constructor's effect on the agent is checked.
    new ServerEnvironment(null, props, Collections.<String, String>emptyMap(), null, null,
        ServerEnvironment.LaunchType.STANDALONE, RunningMode.NORMAL, new ProductConfig(null, null, null), false);
    assertTrue(Agent.containerTempDirs.contains(tmp));
  }
}

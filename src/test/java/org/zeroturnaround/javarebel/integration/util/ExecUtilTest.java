/*
 * Checks ExecUtil against the operating system: setExecutable must make a temp file executable,
 * and getFileHandlersLimit must equal what bash prints for ulimit -n.
 */
package org.zeroturnaround.javarebel.integration.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class ExecUtilTest {

  @Test
  public void setExecutableLeavesTheFileExecutable() throws Exception {
    File file = File.createTempFile("exec", ".sh");
    // Clears execute for all users, so the later assertion shows a real change.
    file.setExecutable(false, false);
    assertFalse(file.canExecute());
    ExecUtil.setExecutable(file);
    assertTrue(file.canExecute());
  }

  @Test
  public void fileHandlersLimitIsWhatUlimitPrints() throws Exception {
    Process p = new ProcessBuilder("bash", "-c", "ulimit -n").start();
    String printed = new String(p.getInputStream().readAllBytes()).trim();
    // Output that is not all digits, such as "unlimited", is expected to map to Integer.MAX_VALUE.
    int expected = printed.matches("\\d+") ? Integer.parseInt(printed) : Integer.MAX_VALUE;
    assertEquals(expected, ExecUtil.getFileHandlersLimit());
    // A second call must give the same value as the first.
    assertEquals(expected, ExecUtil.getFileHandlersLimit());
  }
}

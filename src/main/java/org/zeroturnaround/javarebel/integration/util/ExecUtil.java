/*
 * Makes a file executable and reads the per-process open file limit. Each first tries an
 * in-process route and otherwise runs an external command, logging that command's error and output
 * lines. setExecutable looks up File's canExecute and setExecutable by reflection and, when they
 * are absent, runs chmod u+x on hosts other than Windows. getFileHandlersLimit runs ulimit -n
 * through bash on hosts that are neither Windows nor Mac, and caches the parsed number in static
 * state shared across calls.
 */
package org.zeroturnaround.javarebel.integration.util;

import com.zeroturnaround.jrebelbase.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class ExecUtil extends Context {

  public ExecUtil() {}

  private static final Logger log = LoggerFactory.getLogger("Exec");

  /**
   * Set before the ulimit command runs, so even a failed attempt is not repeated; later calls
   * return the cached limit instead.
   */
  private static boolean onceDone = false;

  /**
   * Cached result of getFileHandlersLimit; stays Integer.MAX_VALUE until a query parses a number.
   */
  private static int fileHandlersLimit = Integer.MAX_VALUE;

  public static void setExecutable(File file) {
    Boolean can;
    try {
      // Looking the methods up by reflection means a File class without them ends in the
      // NoSuchMethodException branch below, which falls back to chmod.
      Method canExecuteMethod = File.class.getDeclaredMethod("canExecute", new Class[0]);
      canExecuteMethod.setAccessible(true);
      can = (Boolean)canExecuteMethod.invoke(file);
      log.log("Can execute on '" + file.getAbsolutePath() + "' is " + can);
      if (!can) {
        Class[] argTypes = new Class[1];
        argTypes[0] = boolean.class;
        Method setExecutableMethod = File.class.getDeclaredMethod("setExecutable", argTypes);
        setExecutableMethod.setAccessible(true);
        Object[] args = new Object[1];
        args[0] = Boolean.TRUE;
        setExecutableMethod.invoke(file, args);
        // Re-reads the flag so the log shows whether setExecutable actually took effect.
        can = (Boolean)canExecuteMethod.invoke(file);
        log.log("Can now execute " + can);
      }
    } catch (NoSuchMethodException e) {
      log.log("Can't set executable for " + file);
      if (!EnvironmentUtil.isWindows()) {
        try {
          String path = file.getCanonicalPath();
          String cmd = "chmod u+x " + path;
          log.log("exec: " + cmd);
          // Passing the arguments as an array keeps a path containing spaces as one argument; the
          // joined cmd string above is only logged.
          Process p = Runtime.getRuntime().exec(new String[] {"chmod", "u+x", path});
          InputStream es = p.getErrorStream();
          InputStreamReader esr = new InputStreamReader(es);
          BufferedReader ebr = new BufferedReader(esr);
          String line = null;
          // Error output is drained before waitFor; standard output is read afterwards and only
          // logged.
          while ((line = ebr.readLine()) != null) {
            log.log("Error: " + line);
          }
          int result = p.waitFor(); // should be 0
          log.log("Result: " + result);
          InputStream is = p.getInputStream();
          InputStreamReader isr = new InputStreamReader(is);
          BufferedReader br = new BufferedReader(isr);
          while ((line = br.readLine()) != null) {
            log.log("Message: " + line);
          }
          close(es);
          close(esr);
          close(ebr);
          close(is);
          close(isr);
          close(br);
          destroy(p);
        } catch (Throwable t) {
          log.log("Problem with chmod: " + t.getMessage());
        }
      }
    } catch (Throwable t) {
      log.log("Problem with executable for " + file + " " + t.getMessage());
    }
  }

  public static int getFileHandlersLimit() {
    int result = Integer.MAX_VALUE;
    if (!EnvironmentUtil.isWindows() && !EnvironmentUtil.isMac()) {
      // With logging disabled the command is never run, and the cached value is returned:
      // Integer.MAX_VALUE unless an earlier call parsed one.
      if (onceDone || !log.isEnabled()) {
        return fileHandlersLimit;
      }
      onceDone = true;
      try {
        String[] cmdarray = {"/bin/bash","-c","ulimit -n"};
        log.log("exec: " + cmdarray[0] + " " + cmdarray[1] + " " + cmdarray[2]);
        Process p = Runtime.getRuntime().exec(cmdarray);
        InputStream es = p.getErrorStream();
        InputStreamReader esr = new InputStreamReader(es);
        BufferedReader ebr = new BufferedReader(esr);
        String line = null;
        while ((line = ebr.readLine()) != null) {
          log.log("Error: " + line);
        }
        int res = p.waitFor(); // should be 0

        log.log("Result: " + res);
        InputStream is = p.getInputStream();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        while ((line = br.readLine()) != null) {
          log.log("Message: " + line);
          // The last line that parses as an integer wins: output 1024 yields 1024, while output
          // such as unlimited fails to parse and leaves result at Integer.MAX_VALUE.
          try { result = Integer.parseInt(line.trim()); } catch (NumberFormatException e) {}
        }
        close(es);
        close(esr);
        close(ebr);
        close(is);
        close(isr);
        close(br);
        destroy(p);
      } catch (Throwable t) {
        log.log("Problem with ulimit: " + t.getMessage());
      }
    }
    // On Windows and Mac, and after a failed command, this caches and returns Integer.MAX_VALUE.
    return fileHandlersLimit = result;
  }

  /**
   * The close and destroy helpers swallow exceptions so cleanup failures never propagate to the
   * callers.
   */
  private static void close(InputStream is) {
    try { is.close(); } catch (Exception e) {}
  }

  private static void close(Reader r) {
    try { r.close(); } catch (Exception e) {}
  }

  private static void destroy(Process process) {
    try { process.destroy(); } catch (Exception e) {}
  }

  public ExecUtil(Context base) {
    super(base);
  }
}

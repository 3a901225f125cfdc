/* Stand-in for the JRebel SDK type of this name (the real one ships with the JRebel agent); see README.md. */
package org.zeroturnaround.javarebel;

public class LoggerFactory {
  private static final Logger INSTANCE = new Logger("JRebel");

  public static Logger getInstance() {
    return INSTANCE;
  }

  public static Logger getLogger(String name) {
    return new Logger(name);
  }
}

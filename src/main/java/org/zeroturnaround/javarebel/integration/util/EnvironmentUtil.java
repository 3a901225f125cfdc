/*
 * Answers questions about the running platform: the operating system family from os.name, read
 * once when the class loads, and the Java level from whether a method exists.
 */
package org.zeroturnaround.javarebel.integration.util;

public class EnvironmentUtil {
  /**
   * Defaults to an empty string, so when the property is missing both system checks return false.
   */
  private static final String OS_NAME = System.getProperty("os.name", "");

  public static boolean isWindows() {
    return OS_NAME.startsWith("Windows");
  }

  public static boolean isMac() {
    return OS_NAME.startsWith("Mac");
  }

  /** Java 7 and later have parallel capable class loaders with ClassLoader.getClassLoadingLock(). */
  public static boolean hasJava7() {
    try {
      ClassLoader.class.getDeclaredMethod("getClassLoadingLock", new Class[] { String.class });
      return true;
    }
    catch (NoSuchMethodException e) {
      return false;
    }
  }
}

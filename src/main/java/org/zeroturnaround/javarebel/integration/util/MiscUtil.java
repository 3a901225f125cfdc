/*
 * Formats an object as its runtime class name and its identity hash in hex, whatever toString
 * does; null gives the text null.
 */
package org.zeroturnaround.javarebel.integration.util;

public class MiscUtil {

  public static String identityToString(Object o) {
    if (o == null)
      return "null";
    return o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }
}

/* Stand-in for the JRebel agent facade type of this name (the real one ships with the JRebel agent); see README.md. */
package com.zeroturnaround.jrebelbase.facade;

public class Casts {
  /** Checks that value can be cast to type and returns it. */
  public static Object convertForCast(Object value, Class type) {
    return type.cast(value);
  }
}

/* Stand-in for the JRebel agent facade type of this name (the real one ships with the JRebel agent); see README.md. */
package com.zeroturnaround.jrebelbase.facade;

public class Arrays {
  public static int arrayLength(Object[] array) {
    return array.length;
  }

  public static Object arrayLoad(Object[] array, int index) {
    return array[index];
  }

  public static void arrayStore(Object[] array, int index, Object value) {
    array[index] = value;
  }
}

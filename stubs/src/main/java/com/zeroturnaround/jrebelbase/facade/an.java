/* Stand-in for the JRebel agent facade type of this name (the real one ships with the JRebel agent); see README.md. */
package com.zeroturnaround.jrebelbase.facade;

/** A method reference: its class, name and argument types. */
public class an {
  public Class clazz;
  public String name;
  public Class[] args;
}

package org.zeroturnaround.javarebel.integration.jboss7;

/** A module resource loader that can tell whether its files changed since it was last asked. */
public interface RefreshableModule {
  boolean jrCanRefresh();

  boolean jrDoRefresh();
}

package org.zeroturnaround.javarebel.integration.sap;

import org.zeroturnaround.javarebel.Resource;

/** The local resources of a patched SAP resource class loader. */
public interface SapResourceSource {
  /**
   * resourcePath is slash separated, for example a/b/C.class.
   */
  Resource getRebelLocalResource(String resourcePath);

  Resource[] getRebelLocalResources(String resourcePath);
}

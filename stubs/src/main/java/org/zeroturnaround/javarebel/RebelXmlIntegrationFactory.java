/* Stand-in for the JRebel SDK type of this name (the real one ships with the JRebel agent); see README.md. */
package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.stub.Agent;

public class RebelXmlIntegrationFactory {
  public static RebelXmlIntegration getInstance() {
    return Agent.INSTANCE;
  }
}

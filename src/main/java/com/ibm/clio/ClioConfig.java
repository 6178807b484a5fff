package com.ibm.clio;

/**
 * Configuration of a Clio model. It holds no settings yet; the options are in ClioOptions.
 */
public class ClioConfig {
  public ClioConfig() {
  }
}

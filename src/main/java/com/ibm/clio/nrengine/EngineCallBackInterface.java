package com.ibm.clio.nrengine;

/**
 * Receives progress reports while the engine loads and compiles a schema.
 */
public interface EngineCallBackInterface
{
  public void progressReport(String message);
}

// EOF

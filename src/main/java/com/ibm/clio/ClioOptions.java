package com.ibm.clio;

/**
 * The user's options. The values are static, so every ClioOptions object (the model's and the
 * engine's) reads and writes the same ones. They are not saved.
 */
public class ClioOptions {
  private static final String ENV_QUIP = "com.ibm.clio.quip";
  
  static int maxRecursiveDepth = 1;
  static float acceptanceRate = 0.5f;
  static boolean automaticMatching = false;
  static int desiredSampleSize = 100;
  static boolean enableHelp = true;
  // An empty command lets QuipWrapper use its own default.
  static String quipCommand = "";
  static {
    String quip = System.getProperty(ENV_QUIP);
    if(quip!=null)
      quipCommand = quip;
  }
  public ClioOptions() {
  }
  /** Bound on the unfolding of recursive types */
  public int getMaxRecursiveDepth() {
    return maxRecursiveDepth;
  }
  public void setMaxRecursiveDepth(int depth) {
    maxRecursiveDepth = depth;
  }
  /** Suggested matches must score above this rate (0..1) */
  public float getAcceptanceRate() {
    return acceptanceRate;
  }
  public void setAcceptanceRate(float rate) {
    acceptanceRate = rate;
  }
  /** Whether further matches are suggested after each new correspondence */
  public boolean getAutomaticMatching() {
    return automaticMatching;
  }
  public void setAutomaticMatching(boolean on) {
    automaticMatching = on;
  }
  /** Rows per table for data samples */
  public int getDesiredSampleSize() {
    return desiredSampleSize;
  }
  public void setDesiredSampleSize(int size) {
    desiredSampleSize = size;
  }
  /** Whether the Help menu is built (read at start) */
  public boolean getEnableHelp() {
    return enableHelp;
  }
  /** The command that runs QuiP */
  public String getQuipCommand() {
    return quipCommand;
  }
  public void setQuipCommand(String command) {
    quipCommand = command;
  }
}

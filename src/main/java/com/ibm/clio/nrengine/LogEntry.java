package com.ibm.clio.nrengine;

/**
 * One entry of the EventManager log: its ID and the event.
 */
public class LogEntry
{
  public int logID;
  public EngineException event;
  
  public LogEntry(int logID, EngineException event)
  {
    this.logID = logID;
    this.event = event;
  }
  
  /**
   * "[id] KIND: text (detail)" and a line break, where KIND follows the severity.
   */
  public String toString()
  {
    String kind;
    if (event.severity == 1)
      kind = "ERROR";
    else if (event.severity == 2)
      kind = "WARNING";
    else
      kind = "MESSAGE";
    return new StringBuffer("[").append(logID).append("] ").append(kind).append(": ").append(event.toString()).append("\n").toString();
  }
}

// EOF

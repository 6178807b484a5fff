package com.ibm.clio.nrengine;

/**
 * An event raised by the engine: a message (severity 0), an error (1) or a warning (2), with a
 * short text and a detail.
 */
public class EngineException extends Exception
{
  public int severity;
  String _detail;
  
  public EngineException(String msg, String detail, int severity)
  {
    super(msg);
    _detail = detail;
    this.severity = severity;
  }
  
  public static EngineException fatalError(String msg, String detail)
  {
    return new EngineException(msg, detail, 1);
  }
  
  public static EngineException warning(String msg, String detail)
  {
    return new EngineException(msg, detail, 2);
  }
  
  public String getDetail()
  {
    return _detail;
  }
  
  public String toString()
  {
    StringBuffer sb = new StringBuffer(String.valueOf(getMessage()));
    if (_detail != null && _detail.length() > 0)
      sb.append(" (").append(_detail).append(")");
    return sb.toString();
  }
}

// EOF

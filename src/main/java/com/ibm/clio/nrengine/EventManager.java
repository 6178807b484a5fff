/*
 * Records engine exceptions in an in-memory log, echoes each one to an optional output stream, and
 * tracks which entries are still unhandled. As the getUnhandled callers show, severity 1 counts as
 * an error, 2 as a warning and 0 as a message. An entry is new when its ID is at least the value
 * that markAllHandled last copied from the shared counter.
 */
package com.ibm.clio.nrengine;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Vector;

public class EventManager 
{
  /**
   * Static, so log IDs are shared by every EventManager.
   */
  public static int eventCount = 0;
  OutputStream _logStream;
  Vector _log = new Vector();
  int _lastHandled;
  boolean _hasUnhandledError;
  
  public EventManager(OutputStream out)
  {
    _logStream = out;
    _hasUnhandledError = false;
  }
  
  public void add (EngineException event)
  {
    LogEntry entry = new LogEntry(eventCount++, event);
    _log.add(entry);
    // The error flag is sticky: once set, it is cleared only by markAllHandled or clearLog.
    _hasUnhandledError = _hasUnhandledError || (event.severity == 1);
    
    if (_logStream != null)
    {
      try
      {
        // An IOException while writing is printed to standard error and not rethrown, so a broken
        // stream does not stop the event from being logged.
        _logStream.write(entry.toString().getBytes());
        _logStream.flush();
      }
      catch (IOException io)
      {
        System.err.println(io);
      }
    }
  }
  
  public void clearLog()
  {
    _log = new Vector();
    markAllHandled();
  }
  
  public Collection getEvents()
  {
    Vector allEvents = new Vector(_log.size());
    int count = _log.size();
    
    for (int i=0; i<count; i++)
    {
      LogEntry le = (LogEntry) _log.elementAt(i);
      allEvents.add(le.event);
    }
    return allEvents;
  }
  
  public boolean hasUnhandledEvents()
  {
    return (getNewEvents().size() > 0);
  }
  
  public boolean hasUnhandledErrors()
  {
    return _hasUnhandledError;
  }
  
  protected Collection getUnhandled(int type)
  {
    // getNewEvents builds a fresh vector, so removing entries from it leaves the log untouched.
    Vector unhandled = (Vector)getNewEvents();
    
    for (int i=0; i<unhandled.size(); i++)
    {
      EngineException exception = (EngineException) unhandled.elementAt(i);
      if (exception.severity != type)
      {
        unhandled.remove(i);
        i--; // very important as size will retract by one element...
      }
    }
    return unhandled;
  }
  
  public Collection getUnhandledErrors()
  {
    return getUnhandled(1);
  }
  
  public Collection getUnhandledWarnings()
  {
    return getUnhandled(2);
  }
  
  public Collection getUnhandledMessages()
  {
    return getUnhandled(0); 
  }
  
  public void markAllHandled()
  {
    // Example: events logged with IDs 0, 1 and 2 leave eventCount at 3. After this call, only an
    // entry with ID 3 or higher counts as new.
    _lastHandled = eventCount;
    _hasUnhandledError = false;
  }
  
  public Collection getNewEvents()
  {
    Vector unhandled = new Vector();
    int count = _log.size();
    
    for (int i=0; i<count; i++)
    {
      LogEntry le = (LogEntry) _log.elementAt(i);
      
      if (le.logID>=_lastHandled)
        unhandled.add(le.event);
    }
    return unhandled;
  }
  
  public void close()
  {
    if (_logStream != null)
    {
      try
      {
        _logStream.close();
      }
      catch (IOException ioe)
      {
        // do nothing
      }
    }
  }
  
}

// EOF

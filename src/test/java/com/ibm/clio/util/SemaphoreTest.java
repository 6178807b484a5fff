/*
 * Checks the Semaphore used as a model lock. couldShare, asked from another thread through
 * sharedElsewhere, must answer within a second and be false while the lock is held exclusively,
 * while the owner itself still gets true. The owner may acquire again, releasing null or an
 * already released token changes nothing, and a second thread's acquireExclusive waits until the
 * owner releases.
 */
package com.ibm.clio.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of the model lock that the GUI relies on. */
public class SemaphoreTest {

  /** couldShare, asked from another thread, within a second */
  static boolean sharedElsewhere(final Semaphore s) throws Exception {
    // The one-element array lets the anonymous thread pass its answer back.
    final boolean[] r = new boolean[1];
    Thread t = new Thread() {
      public void run() {
        r[0] = s.couldShare();
      }
    };
    t.start();
    // join waits at most a second; a thread still alive after that means couldShare blocked.
    t.join(1000);
    assertFalse("couldShare blocked", t.isAlive());
    return r[0];
  }

  @Test
  public void couldShareNeverBlocks() throws Exception {
    Semaphore s = new Semaphore("test");
    assertTrue(sharedElsewhere(s));
    Object token = s.acquireExclusive();
    assertTrue(s.couldShare());
    assertFalse(sharedElsewhere(s));
    s.release(token);
    assertTrue(sharedElsewhere(s));
  }

  @Test
  public void releaseOfNullOrReleasedTokenIsHarmless() throws Exception {
    Semaphore s = new Semaphore("test");
    s.release(null);
    Object first = s.acquireExclusive();
    Object second = s.acquireExclusive(); // the owner may acquire again
    s.release(second);
    s.release(second);
    // first is still outstanding, so the lock stays held even after second is released twice.
    assertFalse("a token released twice freed the lock", sharedElsewhere(s));
    s.release(first);
    assertTrue(sharedElsewhere(s));
    s.release(first);
    assertTrue(sharedElsewhere(s));
  }

  @Test(timeout = 5000)
  public void anotherThreadWaitsForTheRelease() throws Exception {
    final Semaphore s = new Semaphore("test");
    final Object token = s.acquireExclusive();
    Thread t = new Thread() {
      public void run() {
        try {
          s.release(s.acquireExclusive());
        } catch (InterruptedException e) {
        }
      }
    };
    t.start();
    // After 200 ms the other thread should still be waiting inside acquireExclusive.
    t.join(200);
    assertTrue("acquired while held", t.isAlive());
    s.release(token);
    t.join();
  }
}

package com.ibm.clio.nrengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

/** The program builds a new engine at start and again after New or Load. */
public class EngineCreationTest {

  @Test
  public void aSecondEngineAfterTheFirstIsEmptyAndWorking() {
    Engine first = Engine.createEngine();
    Engine second = Engine.createEngine();
    assertNotSame(first.getInternalEngine(), second.getInternalEngine());
    assertNotNull(second.getCoverManager());
    assertEquals(0, second.getQueryCount());
    assertEquals(0, second.getValueCorrespondences().size());
  }
}

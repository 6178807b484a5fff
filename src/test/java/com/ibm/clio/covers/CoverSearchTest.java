/*
 * Builds a CoverManager by hand, setting each query's correspondence bits directly, and tests it
 * without an engine. The checks cover nextCover, Cover equality, PrioritySet ordering and repeated
 * calls to search on the manager's CoverSearch. The manager helper fills the per-query arrays
 * first and then creates the search, passing the manager itself into the initial state. Every test
 * then works only through that manager or through states built against it.
 */
package com.ibm.clio.covers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.clio.covers.search.HeuristicComparator;
import com.ibm.clio.covers.search.HeuristicSearchNode;
import com.ibm.clio.covers.search.PrioritySet;
import com.ibm.clio.covers.search.SearchNode;

import java.util.BitSet;
import java.util.Vector;

import org.junit.Test;

/** The cover search on query/correspondence maps set by hand, without an engine. */
public class CoverSearchTest {

  /** A manager over the given queries: query i holds the correspondences in maps[i]. */
  static CoverManager manager(final int[][] maps, int numOfVCs) {
    // The anonymous subclass makes getNumOfQueries follow maps.length. The constructor gets null
    // because no engine takes part.
    CoverManager m = new CoverManager(null) {
      public int getNumOfQueries() { return maps.length; }
    };
    m._vcMap = new BitSet[maps.length];
    m._sourceEQAttrs = new Vector[maps.length];
    m._targetEQAttrs = new Vector[maps.length];
    for (int i = 0; i < maps.length; i++) {
      // Query i's correspondences become the set bits of _vcMap[i]; for example, {0, 1} sets bits
      // 0 and 1.
      m._vcMap[i] = bits(maps[i]);
      m._sourceEQAttrs[i] = new Vector();
      m._targetEQAttrs[i] = new Vector();
    }
    m._numOfVCs = numOfVCs;
    m._covers = new Vector();
    // The initial state has an empty cover map and -1 as its second argument. The goal-repeat test
    // adds this same pair again later.
    m._search = new CoverSearch(new CoverSearchState(new BitSet(), -1, m));
    return m;
  }

  static BitSet bits(int[] set) {
    BitSet b = new BitSet();
    for (int i = 0; i < set.length; i++) b.set(set[i]);
    return b;
  }

  @Test
  public void successiveCoversAreDistinctAndBestFirst() {
    // q2 alone holds both correspondences; q0 and q1 hold one each
    CoverManager m = manager(new int[][] {{0}, {1}, {0, 1}}, 2);
    // fewest queries first, then those keeping the previous cover's query, which comes first in
    // the cover; a goal is not grown, so {0,1,2} is never reached
    int[][] expected = {{2}, {2, 0}, {2, 1}, {1, 0}};
    for (int k = 0; k < expected.length; k++) {
      assertArrayEquals(expected[k], m.nextCover().getIndex());
    }
    // After the four expected covers the search is exhausted and returns null. The current index
    // stays at 3, the fourth cover counted from 0.
    assertNull(m.nextCover());
    assertEquals(3, m.getCurrentCoverIndex());
  }

  @Test
  public void coversAreEqualOverTheirQuerySet() {
    Cover c = new Cover(null, bits(new int[] {3, 1}));
    // The query set {3, 1} comes back from getIndex in ascending order, so the first entry is 1.
    assertEquals(1, c.getIndex()[0]);
    Cover d = new Cover(null, bits(new int[] {1, 3}));
    // replaceIndex reorders d's index to {3, 1}. Equality and hashCode still agree with c, so both
    // depend on the query set and not on the index order.
    d.replaceIndex(new int[] {3, 1});
    assertEquals(c, d);
    assertEquals(c.hashCode(), d.hashCode());
    assertFalse(c.equals(new Cover(null, bits(new int[] {1, 2}))));
  }

  @Test
  public void aQueuedStateIsReplacedOnlyByACheaperNodeAndEqualNodesLeaveInOrder() {
    CoverManager m = manager(new int[][] {{0}, {1}}, 2);
    SearchNode root = new HeuristicSearchNode(new CoverSearchState(new BitSet(), -1, m));
    SearchNode zero = new HeuristicSearchNode(new CoverSearchState(bits(new int[] {0}), 0, m), root, null);
    SearchNode one = new HeuristicSearchNode(new CoverSearchState(bits(new int[] {1}), 1, m), root, null);
    // far and near hold the same cover map {0, 1}. far is reached through zero, one step deeper;
    // near is reached straight from root.
    SearchNode far = new HeuristicSearchNode(new CoverSearchState(bits(new int[] {0, 1}), 1, m), zero, null);
    SearchNode near = new HeuristicSearchNode(new CoverSearchState(bits(new int[] {0, 1}), 1, m), root, null);

    PrioritySet q = new PrioritySet(new HeuristicComparator());
    q.add(far);
    q.add(zero);
    q.add(one);
    q.add(near);
    // Adding far again after near does not replace near, so the set keeps one node per state and
    // its size is 3.
    q.add(far);
    assertEquals(3, q.size());
    // The single-query states leave before near, and zero leaves before one.
    assertSame(zero, q.removeFirst());
    assertSame(one, q.removeFirst());
    assertSame(near, q.removeFirst());
    assertTrue(q.isEmpty());
  }

  @Test
  public void aGoalReturnedOnceIsNotReturnedAgain() {
    CoverManager m = manager(new int[][] {{0}, {1}, {0, 1}}, 2);
    BitSet first = ((CoverSearchState)m._search.search().getState()).getCoverMap();
    // a state added later leads to the same goal again
    m._search.addInitialState(new CoverSearchState(new BitSet(), -1, m));
    BitSet second = ((CoverSearchState)m._search.search().getState()).getCoverMap();
    assertEquals(bits(new int[] {2}), first);
    // The search that starts from the re-added empty state must not give {2} a second time.
    assertFalse(first.equals(second));
  }
}

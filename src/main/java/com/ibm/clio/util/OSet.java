package com.ibm.clio.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Ordered set: a Vector that keeps insertion order and skips, in add and
 * addAll, elements already present (compared with equals).
 */
public class OSet extends Vector {

    public OSet(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Appends o unless it is already present; returns true if it was appended.
     */
    public synchronized boolean add(Object o) {
        if (contains(o))
            return false;
        return super.add(o);
    }

    /**
     * Appends, in the collection's order, each element not yet present.
     */
    public synchronized boolean addAll(Collection c) {
        boolean changed = false;
        for (Iterator i = c.iterator(); i.hasNext();) {
            if (add(i.next()))
                changed = true;
        }
        return changed;
    }
}

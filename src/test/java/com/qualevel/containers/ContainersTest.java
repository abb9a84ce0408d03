/*
 * Checks three behaviours of this package's Vector, Queue and PriorityQueue. The first is ordering
 * under comparators that return magnitudes other than 1. The second is insertion by index after
 * the head has moved, and the third is to_array on a queue whose first element was popped. Each
 * test builds its own containers from a few strings.
 */
package com.qualevel.containers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Vector, Queue and PriorityQueue on plain strings. */
class ContainersTest {

    @Test
    void comparatorsReturningAnyPositiveValueOrderElements() {
        // String.compareTo gives "e" against "a" as 4, not 1.
        Vector<String> v = new Vector<>();
        v.push_back("a");
        v.push_back("e");
        v.push_back("c");
        // Under String.compareTo this sort leaves the largest string first, so the expected order
        // is descending: e, c, a.
        v.sort(String::compareTo);
        assertArrayEquals(new String[] {"e", "c", "a"}, v.to_array());

        PriorityQueue<String> q = new PriorityQueue<>(String::compareTo);
        q.push_back("e");
        q.push_back("a");
        q.push_back("c");
        // The priority queue yields the smallest string first under the same comparator.
        assertEquals("a", q.pop_front());
    }

    @Test
    void queueInsertAfterPopFrontKeepsTheElements() {
        Queue<String> q = new Queue<>();
        q.push_back("a");
        q.push_back("b");
        q.push_back("c");
        assertEquals("a", q.pop_front());
        // Index 0 counts from the live elements after the pop, so x goes before b, not before the
        // popped a.
        q.insert("x", 0);
        assertEquals(3, q.size());
        assertEquals("x", q.get(0));
        assertEquals("b", q.get(1));
        assertEquals("c", q.get(2));
    }

    @Test
    void toArrayGivesAnArrayOfTheElementType() {
        Vector<String> v = new Vector<>();
        v.push_back("a");
        v.push_back("b");
        String[] fromVector = v.to_array();
        assertArrayEquals(new String[] {"a", "b"}, fromVector);

        Queue<String> q = new Queue<>();
        q.push_back("a");
        q.push_back("b");
        q.push_back("c");
        q.pop_front();
        String[] fromQueue = q.to_array();
        // Only the two live elements are in the array; the popped a is not copied.
        assertArrayEquals(new String[] {"b", "c"}, fromQueue);
    }
}

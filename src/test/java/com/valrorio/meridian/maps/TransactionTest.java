/*
 * Plain JUnit tests for Transaction and its Builder. The first test expects the builder defaults
 * (UPDATE, 500 ms, animated, no listener or markers). It also expects a second build to return the
 * same Transaction with later builder changes applied, getMarkers to return an array the caller
 * cannot use to change the stored markers, and ids to increase with each new transaction. The
 * second test covers how setAnimated and setAnimationDuration combine.
 */
package com.valrorio.meridian.maps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class TransactionTest {

    @Test
    public void defaultsAndMarkers() {
        Transaction.Builder builder = new Transaction.Builder();
        Transaction transaction = builder.build();
        assertEquals(Transaction.Type.UPDATE, transaction.getType());
        assertEquals(500, transaction.getAnimationDuration());
        assertTrue(transaction.isAnimated());
        assertNull(transaction.getListener());
        assertNull(transaction.getMarkers());

        Marker a = new Marker(1, 2, "a"), b = new Marker(3, 4, "b");
        // Markers accumulate in call order, duplicates kept: a, then b and a, gives {a, b, a}.
        builder.addMarker(a).addMarkers(Arrays.asList(b, a)).setType(Transaction.Type.REMOVE);
        // The builder keeps changing the transaction it already built instead of making a new one.
        assertSame(transaction, builder.build());
        assertArrayEquals(new Marker[]{a, b, a}, transaction.getMarkers());
        assertEquals(Transaction.Type.REMOVE, transaction.getType());
        // Writing into the returned array must leave the stored marker in place.
        transaction.getMarkers()[0] = null;
        assertSame(a, transaction.getMarkers()[0]);
        // A transaction built later has a higher id.
        assertTrue(new Transaction.Builder().build().getId() > transaction.getId());
    }

    @Test
    public void animationRules() {
        assertEquals(300, new Transaction.Builder().setAnimationDuration(300).setAnimated(true).build().getAnimationDuration());
        // Turning animation off and on again with no duration set brings back the 500 ms default.
        assertEquals(500, new Transaction.Builder().setAnimated(false).setAnimated(true).build().getAnimationDuration());
        Transaction off = new Transaction.Builder().setAnimationDuration(300).setAnimated(false).build();
        // Turning animation off forces the duration to 0, even after 300 was set.
        assertEquals(0, off.getAnimationDuration());
        assertFalse(off.isAnimated());
        Transaction negative = new Transaction.Builder().setAnimationDuration(-5).build();
        // A negative duration alone switches animation off.
        assertFalse(negative.isAnimated());
        // setAnimated(true) after a negative duration resets it to 500 rather than keeping -5.
        assertEquals(500, new Transaction.Builder().setAnimationDuration(-5).setAnimated(true).build().getAnimationDuration());
    }
}

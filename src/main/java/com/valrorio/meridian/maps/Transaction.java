package com.valrorio.meridian.maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds markers to process as one batch that shares a type, an animation duration and a listener.
 * By default the type is UPDATE, the animation lasts 500 ms and there is no listener.
 */
public class Transaction {
    // Identifier used to keep transaction ids unique.
    private static AtomicLong idCounter = new AtomicLong(0);

    //region Types
    /**
     * listener to be informed of various Transaction events.
     */
    public interface Listener {
        /**
         * called when complete.
         */
        void onTransactionComplete();

        /**
         * called when animations are complete.
         */
        void onTransactionAnimationComplete();

        /**
         * called when canceled.
         */
        void onTransactionCanceled();

        /**
         * called when failed.
         */
        void onTransactionFailed();
    }

    /**
     * Builds a transaction.
     */
    public static class Builder {
        /**
         * The builder changes this single instance directly. build() hands out the same object, so
         * any later builder call still changes it.
         */
        private final Transaction transaction;

        public Builder() {
            transaction = new Transaction();
        }

        /**
         * Adds a marker to this transaction to be processed.
         *
         * @param marker marker to be added to this transaction.
         * @return Builder for chaining method calls.
         */
        public Builder addMarker(Marker marker) {
            transaction.markers.add(marker);
            return this;
        }

        /**
         * Adds a collection of markers to this transaction to be processed.
         *
         * @param markers collection of markers to add to this transaction.
         * @return Builder for chaining method calls.
         */
        public Builder addMarkers(Collection<Marker> markers) {
            // Markers are appended in the collection's order and duplicates are kept. A null
            // collection throws.
            transaction.markers.addAll(markers);
            return this;
        }

        /**
         * Creates the transaction with all given input.
         *
         * @return Transaction for processing.
         */
        public Transaction build() {
            return transaction;
        }

        /**
         * Specify whether the transaction should be animated or not. If a positive
         * duration has already been set, that value will be used on the transaction
         * instead.
         *
         * @param animated whether the transaction should be animated or not.
         * @return Builder for chaining method calls.
         */
        public Builder setAnimated(boolean animated) {
            // A positive duration that is already set is kept; otherwise the duration becomes 500
            // ms. Passing false forces 0. For example, setAnimationDuration(300) then
            // setAnimated(true) gives 300, but setAnimated(false) then setAnimated(true) gives
            // 500.
            transaction.animationDuration = animated
                    ? (transaction.animationDuration <= 0) ? 500 : transaction.animationDuration
                    : 0;
            return this;
        }

        /**
         * Set an explicit duration for the transaction.
         *
         * @param duration length of the animation duration in milliseconds.
         * @return Builder for chaining method calls.
         */
        public Builder setAnimationDuration(long duration) {
            // There is no range check here. A zero or negative value makes isAnimated() return
            // false.
            transaction.animationDuration = duration;
            return this;
        }

        /**
         * Specifies a listener in which to notify the client about the status of the transaction.
         *
         * @param listener listener to be notified of the transaction's status.
         * @return Builder for chaining method calls.
         */
        public Builder setListener(Listener listener) {
            transaction.listener = listener;
            return this;
        }

        /**
         * Specify the transaction's functionality.
         *
         * @param type transaction type.
         * @return Builder for chaining method calls.
         */
        public Builder setType(Type type) {
            transaction.type = type;
            return this;
        }
    }

    /**
     * Specifies how the markers of a transaction are processed.
     */
    public enum Type {
        /**
         * A transaction meant to handle Additions and Updates.
         */
        UPDATE,

        /**
         * A transaction meant to handle Removals.
         */
        REMOVE,

        /**
         * A transaction meant to handle Invalidations.
         */
        INVALIDATE,
    }
    //endregion

    private long animationDuration = 500;

    private final long id;
    private final List<Marker> markers = new ArrayList<>();

    private Listener listener;
    private Type type = Type.UPDATE;

    private Transaction() {
        // The id is assigned only here, and only the builder can construct a transaction, so every
        // transaction gets a fresh id.
        id = idCounter.incrementAndGet();
    }

    /**
     * Returns the transaction's animation duration in milliseconds.
     * @return animation duration in milliseconds.
     */
    public long getAnimationDuration() {
        return animationDuration;
    }

    /**
     * Returns the ID of this transaction.
     * @return transaction ID.
     */
    public long getId() {
        return id;
    }

    /**
     * Returns this transaction's specified listener.
     * @return listener in which to notify the client on the state of the transaction.
     */
    public Listener getListener() {
        return listener;
    }

    /**
     * Returns an array consisting of all markers in the transaction.
     *
     * @return Marker array
     */
    public Marker[] getMarkers() {
        Marker[] markers;
        // Returns a copy of the markers. When none were added it returns null rather than an empty
        // array, so callers must check for null.
        if (this.markers.size() > 0) {
            markers = new Marker[this.markers.size()];
            this.markers.toArray(markers);
        } else {
            markers = null;
        }
        return markers;
    }

    /**
     * Returns this transaction's type which specifies how markers are to be processed.
     * @return transaction type.
     */
    public Type getType() {
        return type;
    }

    public boolean isAnimated() {
        // Zero and negative durations both count as not animated.
        return animationDuration > 0;
    }
}

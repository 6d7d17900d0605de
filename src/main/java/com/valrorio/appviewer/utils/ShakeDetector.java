/*
 * Detects shakes from accelerometer events. Each event is classed as accelerating or not and
 * appended to a time-ordered sample window, which drops samples older than about half a second.
 * When the window spans at least a quarter second and roughly three quarters of its samples are
 * accelerating, it is cleared and the listener's onShake runs. Window nodes are reused through a
 * free-list pool, so a steady event stream allocates little once warmed up. register must be
 * called before any events arrive.
 */
package com.valrorio.appviewer.utils;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {
    /**
     * 250 ms expressed in nanoseconds, the unit of SensorEvent.timestamp. The window keeps samples
     * for twice this span.
     */
    static final int THRESHOLD_IN_NS = 250 * 1000 * 1000;
    private final SampleWindow window = new SampleWindow();

    private SensorManager sensorManager;
    private Sensor sensor;
    private Listener listener;

    public ShakeDetector(Listener listener) {
        super();
        this.listener = listener;
    }

    // squared acceleration magnitude above 13 * 13
    private boolean exceedsThreshold(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Comparing squares avoids a square root. Gravity alone, about 9.8 m/s² squared to roughly
        // 96, stays below the limit.
        return x * x + y * y + z * z > 169.0;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean register(SensorManager manager) {
        // Only the first call that finds an accelerometer registers the listener. Later calls just
        // report whether a sensor is held.
        if (sensor == null) {
            sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null) {
                sensorManager = manager;
                manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
            }
        }

        return sensor != null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // ignore
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean accelerating = exceedsThreshold(event);
        long timeInNS = event.timestamp;
        window.add(timeInNS, accelerating);

        if (window.isShaking()) {
            // The window is cleared before notifying, so the same samples cannot trigger again on
            // the next event and a new shake must refill the window.
            window.clear();

            if (listener != null) {
                listener.onShake();
            }
        }
    }

    /**
     * Singly linked free list of spent nodes: obtain pops one or allocates a new node when the
     * list is empty, and recycle pushes a node back.
     */
    static class NodePool {
        private Node free;

        Node obtain() {
            Node node;
            if (free == null) {
                node = new Node();
            } else {
                node = free;
                free = node.next;
            }
            return node;
        }

        void recycle(Node node) {
            node.next = free;
            free = node;
        }
    }

    static class Node {
        boolean accelerating;
        long timestamp;
        Node next;
    }

    static class SampleWindow {
        private final NodePool nodePool = new NodePool();
        /**
         * Singly linked from oldest to newest. count and acceleratingCount must always match the list
         * contents.
         */
        private Node newest;
        private Node oldest;
        private int count;
        private int acceleratingCount;

        void clear() {
            while (oldest != null) {
                final Node oldest = this.oldest;
                this.oldest = oldest.next;
                nodePool.recycle(oldest);
            }

            newest = null;
            count = acceleratingCount = 0;
        }

        void trimOlderThan(long endTime) {
            while (true) {
                // Trimming stops when fewer than 4 samples remain or the oldest sample is at or
                // after endTime. A window of 3 or more samples therefore never drops below 3,
                // however old they are.
                if (count < 4
                        || oldest == null
                        || endTime - oldest.timestamp <= 0) {
                    break;
                }

                Node oldest = this.oldest;

                if (oldest.accelerating) {
                    --acceleratingCount;
                }

                --count;
                this.oldest = oldest.next;
                if (this.oldest == null) {
                    newest = null;
                }
                nodePool.recycle(oldest);
            }
        }

        void add(long timeInNS, boolean accelerating) {
            // throw away old data that we no longer care about
            trimOlderThan(timeInNS - THRESHOLD_IN_NS * 2);

            // add new data
            final Node node = nodePool.obtain();
            node.timestamp = timeInNS;
            node.accelerating = accelerating;
            node.next = null;

            // Appending at newest keeps the list ordered oldest to newest, provided timestamps
            // arrive in increasing order.
            if (newest != null) newest.next = node;
            newest = node;

            if (oldest == null) oldest = node;
            ++count;

            if (accelerating) ++acceleratingCount;
        }

        /**
         * (count>>1)+(count>>2) is about three quarters of count, with each term rounded down. For
         * example, 10 samples need 5+2 = 7 accelerating, and 4 samples need 3.
         */
        boolean isShaking() {
            return
                    newest != null
                            && oldest != null
                            && newest.timestamp - oldest.timestamp >= THRESHOLD_IN_NS
                            && (acceleratingCount >= (count >> 1) + (count >> 2));
        }
    }

    public interface Listener {
        void onShake();
    }
}

package unnamed;

import java.util.ArrayDeque;

/** A first-in first-out queue of URLs, safe to share between threads. */
public final class ArrayQueue {
    private final ArrayDeque<String> items = new ArrayDeque<>();

    public synchronized boolean contains(Object item) {
        return items.contains(item);
    }

    public synchronized void addLast(String item) {
        items.addLast(item);
    }

    /** Takes the first item out, or null when the queue is empty. */
    public synchronized String pollFirst() {
        return items.pollFirst();
    }
}

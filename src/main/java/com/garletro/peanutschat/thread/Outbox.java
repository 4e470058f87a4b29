package com.garletro.peanutschat.thread;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

/**
 * FIFO of sealed-but-not-yet-delivered messages, drained in insertion order.
 */
public class Outbox {

    /** A sealed message waiting for flush. ciphertext is ready to send. */
    public record Pending(UUID threadId, long seq, byte[] ciphertext, byte[] nonce, byte[] sig) {
        /**
         * Clones every array so that later changes to the caller's buffers cannot alter a queued
         * message.
         */
        public Pending {
            ciphertext = ciphertext.clone();
            nonce = nonce.clone();
            sig = sig.clone();
        }
    }

    private final Deque<Pending> queue = new ArrayDeque<>();

    public synchronized void add(Pending p) {
        queue.addLast(p);
    }

    public synchronized boolean isEmpty() {
        return queue.isEmpty();
    }

    /** Drain the queue in FIFO order and return entries. */
    public synchronized List<Pending> drain() {
        // Returns a shared immutable empty list, so callers must not mutate the result of an empty
        // drain.
        if (queue.isEmpty()) return List.of();
        // Copy then clear under one lock, so entries added concurrently land either in this batch
        // or the next, never lost.
        List<Pending> out = new ArrayList<>(queue);
        queue.clear();
        return out;
    }
}

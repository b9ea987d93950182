package com.meldevel.cbs.sms;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Message queues shared by threads, one for each service code and SMSC id, first in first out.
 */
public class MessageQueueEx {

    private final Map<String, LinkedList<Object>> queues = new HashMap<>();

    public synchronized void attach(String serviceCode, String smscId, Object message) {
        queues.computeIfAbsent(serviceCode + "|" + smscId, key -> new LinkedList<>()).add(message);
    }

    /**
     * The oldest message of the queue, taken out of it, or null when it is empty.
     */
    public synchronized Object detach(String serviceCode, String smscId) {
        LinkedList<Object> queue = queues.get(serviceCode + "|" + smscId);
        return queue == null ? null : queue.poll();
    }

    public synchronized int size(String serviceCode, String smscId) {
        LinkedList<Object> queue = queues.get(serviceCode + "|" + smscId);
        return queue == null ? 0 : queue.size();
    }
}

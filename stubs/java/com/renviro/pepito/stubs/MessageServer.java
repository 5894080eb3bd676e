package com.renviro.pepito.stubs;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the messaging server, which is not available here: an in-process registry of the
 * registered numbers and of what was delivered to each. It refuses any number that is not
 * registered. ApplicationContext holds one per process.
 */
public class MessageServer {

    public static class Delivery {
        public final String source;
        public final String body;
        public final List<Part> parts;

        Delivery(String source, String body, List<Part> parts) {
            this.source = source;
            this.body = body;
            this.parts = parts;
        }
    }

    /** An attachment as delivered: its content type and its bytes. */
    public static class Part {
        public final String contentType;
        public final byte[] data;

        public Part(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    private final Set<String> registered = new HashSet<>();
    private final Map<String, List<Delivery>> delivered = new HashMap<>();

    public synchronized void register(String number) {
        registered.add(number);
    }

    /** Answers which of the numbers are registered; only a registered caller is answered. */
    public synchronized Set<String> retrieveRegistered(String caller, Collection<String> numbers) throws IOException {
        refuseUnregistered(caller);
        Set<String> result = new HashSet<>(numbers);
        result.retainAll(registered);
        return result;
    }

    public synchronized void deliver(String source, String destination, String body, List<Part> parts) throws IOException {
        refuseUnregistered(source);
        refuseUnregistered(destination);
        if (!delivered.containsKey(destination)) {
            delivered.put(destination, new LinkedList<>());
        }
        delivered.get(destination).add(new Delivery(source, body, parts));
    }

    public synchronized List<Delivery> getDelivered(String destination) {
        return delivered.containsKey(destination) ? new LinkedList<>(delivered.get(destination)) : new LinkedList<>();
    }

    private void refuseUnregistered(String number) throws IOException {
        if (number == null || !registered.contains(number)) {
            throw new IOException("Not registered: " + number);
        }
    }
}

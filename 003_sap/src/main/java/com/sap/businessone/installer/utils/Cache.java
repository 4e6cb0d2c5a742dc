/*
 * Keeps key-value pairs in memory, each with an absolute expiry moment held in a parallel map that
 * put and remove always update together. Expiry is checked lazily: containsKey drops a stale entry
 * before answering, and get, removeIf and getOrUpdate all go through it, so an expired value is
 * never returned.
 */
package com.sap.businessone.installer.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class Cache<K, V> {

    private final Map<K, V> data;
    /**
     * Holds the expiry moment in epoch milliseconds for each key, not the time the entry was
     * inserted.
     */
    private final Map<K, Long> timestamp;
    private final long expiration;

    public Cache(long expiration) {
        this.expiration = expiration;
        this.data = new HashMap<>();
        this.timestamp = new HashMap<>();
    }

    public Cache() {
        this(0);
    }

    private long expirationTime() {
        // With expiration 5000 at now=1000 this gives 6000; a zero or negative lifetime gives
        // Long.MAX_VALUE, which the < test in containsKey can never pass.
        return (this.expiration > 0) ? System.currentTimeMillis() + this.expiration : Long.MAX_VALUE;
    }

    public void put(K key, V value) {
        this.data.put(key, value);
        this.timestamp.put(key, expirationTime());
    }

    public void remove(K key) {
        this.data.remove(key);
        this.timestamp.remove(key);
    }

    public void removeIf(K key, Predicate<V> valuePredicate) {
        this.get(key)
            .filter(valuePredicate)
            .ifPresent(value -> remove(key));
    }

    private boolean containsKey(K key) {
        if (this.timestamp.getOrDefault(key, Long.MAX_VALUE) < System.currentTimeMillis()) {
            remove(key);
        }
        return this.data.containsKey(key);
    }

    public Optional<V> get(K key) {
        return this.containsKey(key) ? Optional.of(this.data.get(key)) : Optional.empty();
    }

    public V getOrUpdate(K key, Supplier<? extends V> function) {
        if (!containsKey(key)) {
            put(key, function.get());
        }
        return this.data.get(key);
    }

}

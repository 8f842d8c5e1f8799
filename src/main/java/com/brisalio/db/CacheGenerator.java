/*
 * Rebuilds caches only when needed: generate calls open on every generator and keeps those
 * returning false, walks the iterator once while handing each item to every kept generator, then
 * calls endWrite on each. A generator must be opened before it receives addItem or endWrite.
 */
package com.brisalio.db;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class CacheGenerator<T> {
    public abstract boolean open();
    public abstract void endWrite();
    public abstract void addItem(T item);

    /**
     * Iterates the provided values only if the cache generator needed to be re-generated.
     */
    public static <T> void generate(Iterator<T> iter, CacheGenerator<T>... generators) {
        ArrayList<CacheGenerator<T>> generatorsToWrite = new ArrayList<CacheGenerator<T>>(generators.length);
        for(CacheGenerator<T> generator : generators) {
            // A generator whose open returns true has its data already and receives no items.
            if(!generator.open()) {
                generatorsToWrite.add(generator);
            }
        }

        // When every generator opened, the iterator is never advanced.
        if(generatorsToWrite.size() > 0) {
            while(iter.hasNext()) {
                T item = iter.next();
                for(CacheGenerator<T> generator : generatorsToWrite) {
                    generator.addItem(item);
                }
            }
            for(CacheGenerator<T> generator : generatorsToWrite) {
                generator.endWrite();
            }

        }

    }

    /**
     * Creates and stores an empty list the first time a key appears, so put(m, 5, a) then put(m,
     * 5, b) leaves m as {5=[a, b]}.
     */
    public static <K, V> void put(Map<K, List<V>> map, K key, V value) {
        List<V> list = map.get(key);
        if (list == null) {
            list = new ArrayList<V>();
            map.put(key, list);
        }
        list.add(value);
    }
}

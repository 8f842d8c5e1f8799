/*
 * Exposes any collection as a List whose size is always the source's size; set and add come from
 * AbstractList and throw UnsupportedOperationException. Reads go through a softly referenced list
 * that the garbage collector may drop, and getCache creates a new empty one when that happens.
 * Iteration serves cached entries first, then continues in the source from the position reached,
 * and get either indexes the cached list or walks a fresh iterator.
 */
package com.brisalio.util;

import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterators;

import java.lang.ref.SoftReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A list wrapper over a collection that reads entries from a softly referenced
 * cache first and falls back to the underlying source.
 * 
 * CachingList is not thread-safe.
 * 
 * @param <T> The type of the list's entries.
 */
public class CachingList<T> extends AbstractList<T> {
    
    private SoftReference<List<T>> cacheRef;
    private final Collection<T> source;
    
    public CachingList(final Collection<T> source) {
        this.source = source;
    }
    
    @Override
    public int size() {
        return source.size();
    }
    
    private List<T> getCache() {
        List<T> cache = null;
        
        if (cacheRef != null)
            cache = cacheRef.get();
        
        if (cache == null) {
            // The source size is only an initial capacity; the new list starts empty.
            cache = new ArrayList<T>(size());
            cacheRef = new SoftReference<List<T>>(cache);
        }
        
        return cache;
    }
    
    @Override
    public Iterator<T> iterator() {
        return
            new AbstractIterator<T>() {
                // Counts the elements handed out so far, cached ones included, so the source
                // iterator can skip that many when it takes over.
                private int offset = 0;
                private Iterator<T> cacheIterator = getCache().iterator();
                private Iterator<T> sourceIterator;
                
                @Override 
                protected T computeNext() {
                    try {
                        if (cacheIterator != null && cacheIterator.hasNext())
                            return cacheIterator.next();
                        
                        if (sourceIterator == null) {
                            cacheIterator = null;
                            sourceIterator = source.iterator();
                            // E.g. after 3 cached entries offset is 3, so the source iterator
                            // skips its first 3 elements and resumes at index 3.
                            Iterators.advance(sourceIterator, offset);
                        }
                        
                        return (sourceIterator.hasNext()) ? sourceIterator.next() : endOfData();
                    }
                    finally {
                        // Runs on every call, including the one that returns endOfData.
                        offset++;
                    }
                }
            };
    }
    
    @Override
    public T get(final int location) {
        final List<T> cache = getCache();
        // Positions past the cached part cost a walk of location steps; Iterators.get throws
        // IndexOutOfBoundsException when location is negative or not below the element count.
        return (location < cache.size()) ? cache.get(location) : Iterators.get(iterator(), location);
    }
}

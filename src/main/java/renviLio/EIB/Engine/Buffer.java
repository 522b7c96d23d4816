/*
 * Synchronized map in which take blocks until its key is present and then removes it, and put
 * wakes every waiter.
 */
package renviLio.EIB.Engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * 线程安全的键值缓存，take方法阻塞等待键出现
 */
public class Buffer<K, V> {
    private Map<K, V> storage = new HashMap<K, V>();

    public synchronized void put(K key, V value) {
        storage.put(key, value);
        notifyAll();
    }

    public synchronized V get(K key) {
        return storage.get(key);
    }

    public synchronized V take(K key) {
        // Rechecks in a loop because notifyAll wakes all takers and another taker may remove the
        // key first; an interrupt becomes a RuntimeException.
        while (!storage.containsKey(key)) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new RuntimeException("缓存的读操作被中断", e);
            }
        }
        return storage.remove(key);
    }

    public synchronized V remove(K key) {
        return storage.remove(key);
    }

    public synchronized Collection<V> values() {
        // Returns a snapshot list, so later puts do not change it.
        return new ArrayList<V>(storage.values());
    }

    public synchronized void clear() {
        storage.clear();
    }
}

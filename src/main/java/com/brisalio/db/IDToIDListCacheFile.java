/*
 * Persists a map from long keys to lists of longs: an int key count, then for each key its long,
 * an int list size and the list's longs. Reading follows the same layout and rebuilds the map as a
 * TreeMap with ArrayList values.
 */
package com.brisalio.db;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Caches a map of Long keys to List of Long values.
 */
public class IDToIDListCacheFile extends CacheFile<Map<Long, List<Long>>> {
    public IDToIDListCacheFile(File file) {
        super(file);
    }

    @Override
    public Map<Long, List<Long>> emptyValue() {
        return new TreeMap<Long, List<Long>>();
    }

    @Override
    protected void doWrite(DataOutputStream writer, Map<Long, List<Long>> value) throws Exception {
        writer.writeInt(value.size());
        for (Map.Entry<Long, List<Long>> entry : value.entrySet()) {
            writer.writeLong(entry.getKey());
            // The per-key size tells doRead where each list ends; for example {7=[1, 2]} writes
            // count 1, key 7, size 2, then 1 and 2, for 4 + 8 + 4 + 16 = 32 bytes.
            writer.writeInt(entry.getValue().size());
            for (long val : entry.getValue()) {
                writer.writeLong(val);
            }
        }
    }

    @Override
    protected Map<Long, List<Long>> doRead(DataInputStream reader) throws Exception {
        int count = reader.readInt();
        Map<Long, List<Long>> result = new TreeMap<Long, List<Long>>();
        for (int i = 0; i < count; ++i) {
            long key = reader.readLong();
            int listCount = reader.readInt();
            List<Long> list = new ArrayList<Long>(listCount);
            for (int j = 0; j < listCount; j++) {
                list.add(reader.readLong());
            }
            result.put(key, list);
        }
        return result;
    }
}

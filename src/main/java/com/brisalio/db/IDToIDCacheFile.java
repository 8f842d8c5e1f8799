/*
 * Persists a map from long to long as an int entry count followed by key and value longs in pairs;
 * reading rebuilds it as a TreeMap, so keys come back in ascending order.
 */
package com.brisalio.db;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.Map;
import java.util.TreeMap;

public class IDToIDCacheFile extends CacheFile<Map<Long, Long>> {
    public IDToIDCacheFile(File file) {
        super(file);
    }

    @Override
    public Map<Long, Long> emptyValue() {
        return new TreeMap<Long, Long>();
    }

    @Override
    protected void doWrite(DataOutputStream writer, Map<Long, Long> value) throws Exception {
        writer.writeInt(value.size());
        // Each entry takes 16 bytes, so two entries write 4 + 2 * 16 = 36 bytes.
        for (Map.Entry<Long, Long> entry : value.entrySet()) {
            writer.writeLong(entry.getKey());
            writer.writeLong(entry.getValue());
        }
    }

    @Override
    protected Map<Long, Long> doRead(DataInputStream reader) throws Exception {
        int count = reader.readInt();
        Map<Long, Long> result = new TreeMap<Long, Long>();
        for (int i = 0; i < count; ++i) {
            long key = reader.readLong();
            long val = reader.readLong();
            // If a key appears twice in the file, the later value replaces the earlier.
            result.put(key, val);
        }
        return result;
    }
}

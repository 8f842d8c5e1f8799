/*
 * Persists a map from strings to longs as an int entry count, then each key via writeUTF followed
 * by its value as a long; reading rebuilds a HashMap, so entry order is not kept.
 */
package com.brisalio.db;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class StringToIDCacheFile extends CacheFile<Map<String, Long>> {
    public StringToIDCacheFile(File file) {
        super(file);
    }

    @Override
    public Map<String, Long> emptyValue() {
        return new HashMap<String, Long>();
    }

    @Override
    protected void doWrite(DataOutputStream writer, Map<String, Long> value) throws Exception {
        writer.writeInt(value.size());
        for (Map.Entry<String, Long> entry : value.entrySet()) {
            // writeUTF prefixes each key with a 2-byte length, so key "ab" takes 4 bytes and its
            // whole entry 12.
            writer.writeUTF(entry.getKey());
            writer.writeLong(entry.getValue());
        }
    }

    @Override
    protected Map<String, Long> doRead(DataInputStream reader) throws Exception {
        int count = reader.readInt();
        Map<String, Long> result = new HashMap<String, Long>();
        for (int i = 0; i < count; ++i) {
            String key = reader.readUTF();
            long val = reader.readLong();
            result.put(key, val);
        }
        return result;
    }
}

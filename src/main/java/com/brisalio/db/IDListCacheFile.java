/*
 * Stores a list of longs as an int count followed by each value as an 8-byte long, so a three-item
 * list takes 4 + 3 * 8 = 28 bytes.
 */
package com.brisalio.db;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Caches a list of Long items to {@link CacheFile}.
 */
public class IDListCacheFile extends CacheFile<List<Long>> {

    public IDListCacheFile(File file) {
        super(file);
    }

    @Override
    public List<Long> emptyValue() {
        return new ArrayList<Long>();
    }

    @Override
    protected void doWrite(DataOutputStream writer, List<Long> value) throws Exception {
        writer.writeInt(value.size());
        for (long uid : value) {
            writer.writeLong(uid);
        }
    }

    @Override
    protected List<Long> doRead(DataInputStream reader) throws Exception {
        // The count read first sizes the list and bounds the loop; a file cut short makes readLong
        // throw, and read then returns null.
        int count = reader.readInt();
        List<Long> result = new ArrayList<Long>(count);
        for (int i = 0; i < count; ++i) {
            result.add(reader.readLong());
        }
        return result;
    }
}

/*
 * Adapts any StreamValType codec to CacheFile by passing reading, writing and the empty value to
 * it, so a nested type such as a map of string lists needs no dedicated subclass.
 */
package com.brisalio.db;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;

public class ValCacheFile<T> extends CacheFile<T> {

    private StreamValType.IStreamValType<T> valType;

    public ValCacheFile(File file, StreamValType.IStreamValType<T> valType) {
        super(file);
        this.valType = valType;
    }

    @Override
    protected void doWrite(DataOutputStream writer, T value) throws Exception {
        valType.writeValue(writer, value);
    }

    @Override
    protected T doRead(DataInputStream reader) throws Exception {
        return valType.readValue(reader);
    }

    @Override
    public T emptyValue() {
        return valType.emptyValue();
    }
}

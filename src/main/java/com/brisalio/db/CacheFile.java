package com.brisalio.db;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Simple utility class to manage a cache file and read/write strongly typed values (preferable an object).
 *
 * @param <T> The value type to be read and written.
 */
public abstract class CacheFile<T> {
    //region private properties
    private File file;
    //endregion

    //region constructors
    public CacheFile(File file) {
        this.file = file;
    }
    //endregion

    //region abstract methods
    protected abstract void doWrite(DataOutputStream writer, T value) throws Exception;
    /**
     * Must read the same fields in the same order and types as doWrite wrote them, because this
     * class adds no header or version to the file.
     */
    protected abstract T doRead(DataInputStream reader) throws Exception;

    /**
     * The value to be used when no cached value can be read.
     * @return The default value.
     */
    public abstract T emptyValue();
    //endregion

    //region public methods

    /**
     * Converts the provided value to bytes and writes them to the file.
     *
     * @param value The value to be written.
     */
    public void write(T value) {
        DataOutputStream writer = null;
        try {
            // FileOutputStream truncates an existing file, so the previous cached value is gone
            // from this point on.
            writer = new DataOutputStream(new FileOutputStream(file));
            doWrite(writer, value);
        } catch (Exception e) {
            e.printStackTrace();
            // Removing the partly written file makes the next read fail and return null rather
            // than parse truncated data.
            file.delete();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Reads the bytes from the file and converts them to a cached value.
     *
     * @return The cached value, if it exists; <code>null</code> otherwise.
     */
    public T read() {
        DataInputStream reader = null;
        try {
            reader = new DataInputStream(new FileInputStream(file));
            // Any exception, including a missing file, end of stream on short data or a subclass
            // failure, is logged and turned into null.
            return doRead(reader);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    //endregion
}

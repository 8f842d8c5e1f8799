/*
 * Composable codecs for data streams: each IStreamValType supplies an empty value and reads and
 * writes one value. ID and StringVal handle single longs and strings, while List and Map wrap
 * element codecs so types can nest, each writing an int count before its elements. Reading must
 * use the same codec structure as writing, since the stream records no type information.
 */
package com.brisalio.db;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Classes to facilitate reading and writing typed streams.
 */
public final class StreamValType {

    /**
     * readValue must consume exactly the bytes writeValue produced, so that values following it in
     * the stream still line up.
     */
    public interface IStreamValType<T> {
        T emptyValue();
        T readValue(DataInputStream reader) throws IOException;
        void writeValue(DataOutputStream writer, T value) throws IOException;
    }

    public static class ID implements IStreamValType<Long> {

        @Override
        public Long emptyValue() {
            return 0L;
        }

        @Override
        public Long readValue(DataInputStream reader) throws IOException {
            return reader.readLong();
        }

        @Override
        public void writeValue(DataOutputStream writer, Long value) throws IOException {
            writer.writeLong(value);
        }

    }

    public static class StringVal implements IStreamValType<String> {

        @Override
        public String emptyValue() {
            return "";
        }

        @Override
        public String readValue(DataInputStream reader) throws IOException {
            // readUTF and writeUTF use modified UTF-8 behind a 2-byte length, so an encoded string
            // is limited to 65535 bytes and writeUTF throws beyond that.
            return reader.readUTF();
        }

        @Override
        public void writeValue(DataOutputStream writer, String value) throws IOException {
            writer.writeUTF(value);
        }
    }

    /**
     * The name shadows java.util.List inside this class, which is why the library type is written
     * fully qualified.
     */
    public static class List<T> implements IStreamValType<java.util.List<T>> {
        private IStreamValType<T> typeChildren;

        @Override
        public java.util.List<T> emptyValue() {
            return new ArrayList<T>();
        }

        public List(IStreamValType<T> typeChildren) {
            this.typeChildren = typeChildren;
        }

        @Override
        public java.util.List<T> readValue(DataInputStream reader) throws IOException {
            int count = reader.readInt();
            // emptyValue returns a new ArrayList each call, which is then filled with count
            // children decoded by the child codec.
            java.util.List<T> result = emptyValue();

            for(int i = 0; i < count; ++i) {
                result.add(typeChildren.readValue(reader));
            }
            return result;
        }

        @Override
        public void writeValue(DataOutputStream writer, java.util.List<T> value) throws IOException {
            writer.writeInt(value.size());
            for(T childVal : value) {
                typeChildren.writeValue(writer, childVal);
            }
        }
    }


    /**
     * For example, new Map(new StringVal(), new List(new ID())) encodes {"a"=[1, 2]} as count 1,
     * the UTF string "a", list count 2, then two longs.
     */
    public static class Map<K, V> implements IStreamValType<java.util.Map<K, V>> {
        private IStreamValType<K> typeKey;
        private IStreamValType<V> typeValue;

        public Map(IStreamValType<K> typeKey, IStreamValType<V> typeValue) {
            this.typeKey = typeKey;
            this.typeValue = typeValue;
        }

        @Override
        public java.util.Map<K, V> emptyValue() {
            // Decoded maps are TreeMaps, so keys come back sorted and must be Comparable, or put
            // throws ClassCastException.
            return new TreeMap<K, V>();
        }

        @Override
        public java.util.Map<K, V> readValue(DataInputStream reader) throws IOException {
            int count = reader.readInt();
            java.util.Map<K,V> result = emptyValue();

            for(int i = 0; i < count; ++i) {
                K readKey = typeKey.readValue(reader);
                V readVal = typeValue.readValue(reader);
                result.put(readKey, readVal);
            }
            return result;
        }

        @Override
        public void writeValue(DataOutputStream writer, java.util.Map<K, V> value) throws IOException {
            writer.writeInt(value.size());
            for(java.util.Map.Entry<K,V> entry : value.entrySet()) {
                typeKey.writeValue(writer, entry.getKey());
                typeValue.writeValue(writer, entry.getValue());
            }
        }
    }
}

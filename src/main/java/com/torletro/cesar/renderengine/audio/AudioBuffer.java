package com.torletro.cesar.renderengine.audio;

import java.nio.ByteBuffer;

/**
 * PCM bytes with a cursor. capacity is the count of valid bytes in data, position the cursor
 * (where the next bytes are read or written), remaining() what lies between them. A buffer made
 * without a size holds no data: with mode 4 it marks the end of the stream.
 */
public final class AudioBuffer {
    public ByteBuffer data;
    public int capacity;
    public int position;
    public boolean padded;
    public boolean filled;
    public long presentationTimeUs;
    /** 4 marks the end of the stream. */
    public int mode;

    public AudioBuffer() {
        this.data = null;
        this.capacity = 0;
    }

    /** Zeroed bytes. */
    public AudioBuffer(int capacityBytes) {
        this.data = ByteBuffer.allocate(capacityBytes);
        this.capacity = capacityBytes;
    }

    public int remaining() {
        return capacity - position;
    }

    /** Index in data.array() of the cursor. */
    public int writeOffset() {
        return data.arrayOffset() + position;
    }

    /** Makes at least size bytes valid; bytes added are zeros. */
    public void ensureCapacity(int size) {
        if (data == null || data.capacity() < size) {
            ByteBuffer grown = ByteBuffer.allocate(size);
            if (data != null) {
                System.arraycopy(data.array(), data.arrayOffset(), grown.array(), 0, capacity);
            }
            data = grown;
        }
        if (capacity < size) {
            capacity = size;
        }
    }

    /**
     * Copies n bytes of src from its cursor to this one and moves this cursor past them. The
     * caller moves src's cursor.
     */
    public void append(AudioBuffer src, int n) {
        ensureCapacity(position + n);
        System.arraycopy(src.data.array(), src.writeOffset(), data.array(), writeOffset(), n);
        position += n;
    }

    /** Writes len bytes at the cursor and moves it past them; they end the valid bytes. */
    public void append(byte[] src, int off, int len) {
        ensureCapacity(position + len);
        System.arraycopy(src, off, data.array(), writeOffset(), len);
        position += len;
        capacity = position;
    }
}

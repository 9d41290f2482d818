package com.garnolix.speedtest.ping;

import java.io.Closeable;

import okio.Buffer;
import okio.Timeout;

/**
 * Byte source that reads into a Buffer and exposes its own Timeout.
 */
public interface StreamSource extends Closeable {

    long read(Buffer sink, long byteCount);

    Timeout timeout();

    @Override
    void close();
}

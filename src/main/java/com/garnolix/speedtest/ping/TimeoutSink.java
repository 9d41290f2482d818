package com.garnolix.speedtest.ping;

import java.io.IOException;

/**
 * A sink that applies an asynchronous timeout to each operation on the wrapped sink.
 */
public class TimeoutSink implements Sink {
  /**
   * Wraps each write, flush and close in its own enter/exit, so the deadline applies to each
   * operation separately.
   */
  public final Sink sink;
  public final AsyncTimeout timeout;
  /** Wraps {@code sink} to apply this timeout. */
  public TimeoutSink(AsyncTimeout timeout, Sink sink) {
    this.timeout = timeout;
    this.sink = sink;
  }

  @Override public void write(Buffer source, long byteCount) throws IOException {
    Util.checkOffsetAndCount(source.size, 0, byteCount);

    while (byteCount > 0L) {
      // Count how many bytes to write. This loop guarantees we split on a segment boundary.
      long toWrite = 0L;
      // Takes whole segments until at least 0x10000 (65536) bytes or byteCount is reached. With
      // 8192-byte segments that is 8 per write.
      for (Segment s = source.head; toWrite < 0x10000; s = s.next) {
        int segmentSize = s.limit - s.pos;
        toWrite += segmentSize;
        if (toWrite >= byteCount) {
          toWrite = byteCount;
          break;
        }
      }

      // Emit one write. Only this section is subject to the timeout.
      timeout.enter();
      boolean written = false;
      try {
        sink.write(source, toWrite);
        byteCount -= toWrite;
        written = true;
      } catch (IOException e) {
        // A true exit() means the deadline had passed, so the I/O error is reported as a timeout
        // wrapping e.
        throw timeout.exit() ? timeout.newTimeoutException(e) : e;
      } finally {
        // written tells exitOrThrow whether the operation completed. On the failure path, exit()
        // already ran in the catch block.
        timeout.exitOrThrow(written);
      }
    }
  }

  @Override public void flush() throws IOException {
    timeout.enter();
    boolean flushed = false;
    try {
      sink.flush();
      flushed = true;
    } catch (IOException e) {
      throw timeout.exit() ? timeout.newTimeoutException(e) : e;
    } finally {
      timeout.exitOrThrow(flushed);
    }
  }

  @Override public void close() throws IOException {
    timeout.enter();
    boolean closed = false;
    try {
      sink.close();
      closed = true;
    } catch (IOException e) {
      throw timeout.exit() ? timeout.newTimeoutException(e) : e;
    } finally {
      timeout.exitOrThrow(closed);
    }
  }

  @Override public Timeout timeout() {
    return timeout;
  }

  @Override public String toString() {
    return "AsyncTimeout.sink(" + sink + ")";
  }
}

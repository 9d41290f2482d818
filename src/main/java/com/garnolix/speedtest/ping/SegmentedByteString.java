package com.garnolix.speedtest.ping;

import java.util.Arrays;

/**
 * An immutable sequence of bytes formed by concatenating the contents of one or more byte arrays.
 */
public final class SegmentedByteString extends ByteString {
  /**
   * These are the source buffer's segment arrays themselves, not copies. This is why each source
   * segment is marked shared.
   */
  public final transient byte[][] segments;
  // First half: cumulative end offsets; second half: start positions within each segment's array.
  public final transient int[] segmentEnds;

  /**
   * Uses two passes: the first counts segments, the second fills the directory. byteCount must not
   * exceed buffer.size.
   */
  public SegmentedByteString(Buffer buffer, int byteCount) {
    super(null);
    Util.checkOffsetAndCount(buffer.size, 0, byteCount);

    // Walk through the buffer to count how many segments we'll need.
    int offset = 0;
    int segmentCount = 0;
    // Stops once byteCount bytes are covered, so the last segment may be only partly included.
    for (Segment s = buffer.head; offset < byteCount; s = s.next) {
      if (s.limit == s.pos) {
        throw new AssertionError("s.limit == s.pos"); // Empty segment. Should never occur.
      }
      offset += (s.limit - s.pos);
      segmentCount++;
    }

    // Walk through the buffer again to assign segments and build the directory.
    this.segments = new byte[segmentCount][];
    this.segmentEnds = new int[segmentCount * 2];
    offset = 0;
    segmentCount = 0;
    for (Segment s = buffer.head; offset < byteCount; s = s.next) {
      segments[segmentCount] = s.data;
      offset += (s.limit - s.pos);
      // Clamp example: two 8192-byte segments with byteCount 10000 give ends [8192, 10000].
      if (offset > byteCount) {
        offset = byteCount;
      }
      segmentEnds[segmentCount] = offset;
      // With two segments the layout is [end0, end1, pos0, pos1].
      segmentEnds[segments.length + segmentCount] = s.pos;
      s.shared = true;
      segmentCount++;
    }
  }

  /**
   * Each of these copies all bytes into one flat ByteString first, which costs O(size) per call.
   */
  @Override
  public
  String utf8() {
    return toByteString().utf8();
  }

  @Override
  public
  String base64() {
    return toByteString().base64();
  }

  @Override
  public
  String hex() {
    return toByteString().hex();
  }

  @Override
  public
  ByteString toAsciiLowercase() {
    return toByteString().toAsciiLowercase();
  }

  @Override
  public
  ByteString toAsciiUppercase() {
    return toByteString().toAsciiUppercase();
  }

  @Override
  public
  ByteString substring(int beginIndex, int endIndex) {
    return toByteString().substring(beginIndex, endIndex);
  }

  @Override
  public byte getByte(int pos) {
    Util.checkOffsetAndCount(segmentEnds[segments.length - 1], pos, 1);
    int segment = segmentIndex(pos);
    int segmentOffset = segment == 0 ? 0 : segmentEnds[segment - 1];
    int segmentPos = segmentEnds[segments.length + segment];
    // Example: with ends [8192, 10000], pos 9000 is in segment 1 at offset 808 from its start, so
    // the index is 808 + segmentPos.
    return segments[segment][pos - segmentOffset + segmentPos];
  }

  @Override
  public
  int size() {
    return segmentEnds[segments.length - 1];
  }

  @Override
  public
  byte[] toByteArray() {
    byte[] result = new byte[segmentEnds[segments.length - 1]];
    int segmentOffset = 0;
    for (int s = 0, segmentCount = segments.length; s < segmentCount; s++) {
      int segmentPos = segmentEnds[segmentCount + s];
      int segmentSize = segmentEnds[s] - segmentOffset;
      System.arraycopy(segments[s], segmentPos, result, segmentOffset, segmentSize);
      segmentOffset += segmentSize;
    }
    return result;
  }

  /**
   * Appends segments that share the arrays without copying. They are marked shared and not owned,
   * so the buffer does not write into them.
   */
  @Override
  public void write(Buffer buffer) {
    int s = 0;
    int pos = 0;
    for (int segmentCount = segments.length; s < segmentCount; pos = segmentEnds[s], s++) {
      int segmentPos = segmentEnds[segmentCount + s];
      int segmentSize = segmentEnds[s] - pos;

      Segment segment = new Segment(segments[s], segmentPos,
          segmentPos + segmentSize, true, false);
      if (buffer.head == null) {
        segment.prev = segment;
        segment.next = segment;
        buffer.head = segment;
      } else {
        // head.prev is the tail, so push appends at the end of the circular list.
        buffer.head.prev.push(segment);
      }
    }
    buffer.size += (long) pos;
  }

  @Override
  public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
    // An out-of-range request returns false instead of throwing.
    if (offset < 0 || offset > size() - byteCount) return false;
    for (int s = segmentIndex(offset); byteCount > 0; s++) {
      int segmentOffset = s == 0 ? 0 : segmentEnds[s - 1];
      int segmentSize = Math.min(byteCount, segmentEnds[s] - offset);
      int segmentPos = segmentEnds[segments.length + s];
      if (!other.rangeEqualsArray(otherOffset, segments[s], offset - segmentOffset + segmentPos, segmentSize)) {
        return false;
      }
      offset += segmentSize;
      otherOffset += segmentSize;
      byteCount -= segmentSize;
    }
    return true;
  }

  @Override public boolean rangeEqualsArray(int offset, byte[] other, int otherOffset, int byteCount) {
    if (offset < 0 || offset > size() - byteCount
        || otherOffset < 0 || otherOffset > other.length - byteCount) {
      return false;
    }
    for (int s = segmentIndex(offset); byteCount > 0; s++) {
      int segmentOffset = s == 0 ? 0 : segmentEnds[s - 1];
      int segmentSize = Math.min(byteCount, segmentEnds[s] - offset);
      int segmentPos = segmentEnds[segments.length + s];
      if (!Util.arrayRangeEquals(segments[s], offset - segmentOffset + segmentPos, other, otherOffset,
          segmentSize)) {
        return false;
      }
      offset += segmentSize;
      otherOffset += segmentSize;
      byteCount -= segmentSize;
    }
    return true;
  }

  @Override public boolean equals(Object o) {
    if (o == this) {
      return true;
    } else if (o instanceof ByteString) {
      ByteString that = (ByteString) o;
      return that.size() == size() && rangeEquals(/* offset= */ 0, that, /* offset= */ 0, size());
    } else {
      return false;
    }
  }

  @Override public int hashCode() {
    int result = hash;
    // 0 means not yet computed, so content that hashes to 0 is rehashed on every call.
    if (result != 0) return result;

    result = 1;
    // Folds in bytes in order with factor 31, so the result does not depend on where the segment
    // boundaries fall.
    for (int s = 0, segmentCount = segments.length, pos = 0; s < segmentCount; s++) {
      byte[] segment = segments[s];
      int segmentPos = segmentEnds[segmentCount + s];
      int segmentSize = segmentEnds[s] - pos;
      int limit = segmentPos + segmentSize;
      for (int i = segmentPos; i < limit; i++) {
        result = 31 * result + segment[i];
      }
      pos = segmentEnds[s];
    }
    hash = result;
    return result;
  }

  @Override public String toString() {
    return toByteString().toString();
  }

  /**
   * Returns the index of the segment that contains the byte at {@code pos}. Requires that {@code 0 <= pos <
   * size()}.
   */
  public final int segmentIndex(int pos) {
    // Finds the first cumulative end greater than pos. With ends [8192, 10000], pos 8191 finds
    // 8192 at index 0, and pos 8192 gets insertion point 1.
    int i = Arrays.binarySearch(segmentEnds, 0, segments.length, pos + 1);
    return i >= 0 ? i : ~i;
  }

  public final ByteString toByteString() {
    return new ByteString(toByteArray());
  }
}

/*
 * Encodes sequences of one or more characters into byte sequences. add stores each key with its
 * bytes, and every shorter prefix of the key with an empty buffer. getBytes reads characters one
 * at a time and keeps going while the text read so far is a stored key. It returns the first
 * non-empty buffer it reaches; otherwise it restores the input position and returns an empty
 * buffer.
 */
package com.wm.g11n.io.charset;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Hashtable;

public class NtoMMap implements Cloneable {

  Hashtable<String, ByteBuffer> m_mapEncode;

  boolean                       m_hasMappings = false;

  public boolean add(final String key, final byte[] value) {
    if (m_mapEncode == null) {
      m_mapEncode = new Hashtable<String, ByteBuffer>();
    }
    // For key "abc" this stores "a" and "ab" as empty prefix markers.
    for (int i = 1; i < key.length(); ++i) {
      m_mapEncode.put(key.substring(0, i), ByteBuffer.allocate(0));
    }
    this.m_mapEncode.put(key, ByteBuffer.wrap(value));
    return true;
  }

  public ByteBuffer getBytes(final CharInput in) throws BufferUnderflowException {
    if (m_mapEncode == null) {
      return ByteBuffer.allocate(0);
    }
    in.savePosition();
    String wrk = "";
    try {
      while (true) {
        wrk += in.getNextChar16();
        if (!this.m_mapEncode.containsKey(wrk)) {
          in.restorePosition();
          return ByteBuffer.allocate(0);
        }
        else {
          final ByteBuffer result = m_mapEncode.get(wrk);
          // Zero capacity marks a prefix only, so another character is read.
          if (result.capacity() != 0) {
            return result;
          }
        }
      }
    }
    catch (final BufferUnderflowException e) {
      // Running out mid-sequence rethrows while more input may follow, with the position restored
      // so the caller can retry.
      if (!in.isEndOfInput()) {
        in.restorePosition();
        throw e;
      }
      else {
        in.restorePosition();
        return ByteBuffer.allocate(0);
      }
    }
  }

  /**
   * Return a clone of this map.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    final NtoMMap copy = (NtoMMap) super.clone();
    if (m_mapEncode != null) {
      // The table is copied so later adds on either map stay separate, while the ByteBuffer values
      // are shared.
      copy.m_mapEncode = new Hashtable<String, ByteBuffer>(m_mapEncode);
    }
    return copy;
  }

}

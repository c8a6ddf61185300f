/*
 * Encodes objects into a tagged byte format and decodes them back, writing into an in-memory
 * buffer and reading from one input stream. Each value starts with a byte: below 0x80 it begins a
 * packed integer, otherwise it is a type tag followed by that type's body, and containers recurse
 * through writeObject and readObject. serialize and deserialize swap in a private stream for one
 * nested call, which lets EncryptedBlock encode its value separately and embed the bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class BlockSerializer {

  /**
   * output writes into buffer; resetOutput replaces both together, and toByteArray reads buffer
   * back.
   */
  private DataOutputStream output = null;
  private DataInputStream input = null;
  private ByteArrayOutputStream buffer = null;

  /**
   * Closes any previous output, ignoring errors, then starts an empty buffer; this must run before
   * the first write, since output starts null.
   */
  public void resetOutput(DataOutputStream dataOutputStream) {
    if (output != null) {
      try {
        output.close();
      } catch (Exception e) {
      }

      output = null;
    }

    buffer = new ByteArrayOutputStream();
    output = new DataOutputStream(buffer);
  }

  public void setInput(DataInputStream dataInputStream) {
    closeInput();
    input = dataInputStream;
  }

  public void setInputBytes(byte[] bytes) {
    setInput(new DataInputStream(new ByteArrayInputStream(bytes)));
  }

  public void closeInput() {
    if (input != null) {
      try {
        input.close();
      } catch (Exception e) {
      }

      input = null;
    }
  }

  public byte[] toByteArray() {
    if (buffer != null) {
      return buffer.toByteArray();
    }

    return null;
  }

  public byte[] serialize(Object object) {
    try {
      DataOutputStream savedOutput = output;
      ByteArrayOutputStream savedBuffer = buffer;
      try {
        // Cleared so resetOutput does not close the caller's stream, which the finally block
        // restores along with its buffer.
        output = null;
        resetOutput(null);
        writeObject(object);
        output.flush();
        return buffer.toByteArray();
      } finally {
        output = savedOutput;
        buffer = savedBuffer;
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public Object deserialize(byte[] bytes) {
    DataInputStream savedInput = input;
    try {
      // Cleared so setInput does not close the caller's stream; readObject then consumes only the
      // given bytes before the old input is restored.
      input = null;
      setInputBytes(bytes);
      return readObject();
    } finally {
      input = savedInput;
    }
  }

  // Small integers are packed into 1, 2 or 4 bytes; a set high bit marks a tagged type.
  public Object readObject() {
    try {
      int type = input.readUnsignedByte();
      // Packed forms: 0x00-0x3F holds value+0x20 in one byte, 0x40-0x5F starts two bytes holding
      // value+0x1000, and 0x60-0x7F starts four bytes holding value+0x10000000.
      if ((type & 0x80) == 0) {
        if ((type & 0x40) == 0) {
          // One byte: 0x25 decodes to 5 and 0x1F to -1, covering -32 to 31.
          type -= 0x20;
          return new Integer(type);
        } else if ((type & 0x60) == 0x40) {
          // Two bytes: 0x50 0x64 gives (0x10<<8)+0x64 = 0x1064, minus 0x1000 is 100; range -4096
          // to 4095.
          type = (type & 0x1F) << 8;
          type += input.readUnsignedByte();
          type -= 0x1000;
          return new Integer(type);
        } else {
          // Four bytes: 0x70 0x01 0x86 0xA0 gives 0x100186A0, minus 0x10000000 is 100000; range
          // -2^28 to 2^28-1.
          type = (type & 0x1F) << 24;
          type += input.readUnsignedByte() << 16;
          type += input.readUnsignedByte() << 8;
          type += input.readUnsignedByte();
          type -= 0x10000000;
          return new Integer(type);
        }
      } else {
        return readTagged(type);
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  private Object readTagged(int type) throws IOException, IslException {
    switch (type) {
      case TAG_VOID:
        return null;
      case TAG_LONG:
        return new Long(input.readLong());
      case TAG_STRING:
        return input.readUTF();
      case TAG_BYTEARRAY: {
        byte bytes[] = new byte[input.readUnsignedShort()];
        input.readFully(bytes);
        return bytes;
      }
      case TAG_GENERICOBJARRAY: {
        int len = readLength();
        // Capacity is capped at 16, so a corrupt huge length allocates nothing up front and the
        // Vector grows only as elements are actually read.
        Vector items = new Vector(Math.min(len, 16));
        for (int index = 0; index < len; index++) {
          items.addElement(readObject());
        }
        Object values[] = new Object[items.size()];
        items.copyInto(values);
        return values;
      }
      case TAG_INTARRAY:
        return readIntArrayBody();
      case TAG_ENCRYPTEDBLOCK:
        return new EncryptedBlock(this);
      case TAG_STRINGVECTOR: {
        // The element count is one unsigned byte, matching writeObject's limit of 255.
        int size = input.readUnsignedByte();
        Vector vector = new Vector(size);
        for (int i = 0; i < size; i++) {
          vector.addElement(readObject());
        }

        return vector;
      }

      // An exception record written in place of a failed element is raised here as IslException,
      // so reading the enclosing container fails too.
      case TAG_BSEXCEPTION:
        int code = (int) readLong();
        Object detail = readObject();
        throw new IslException(code, detail);
      default:
        throw new IOException("Streamer unsupported object type: " + type);
    }
  }

  public String readString() {
    try {
      expectTag(TAG_STRING);
      return input.readUTF();
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public int[] readIntArray() {
    expectTag(TAG_INTARRAY);
    return readIntArrayBody();
  }

  private int[] readIntArrayBody() {
    int len = readLength();
    // Starts with at most 16 slots and doubles up to len as values arrive, e.g. len 40 grows 16,
    // 32, 40, so a bogus length fails at end of stream rather than on allocation.
    int ints[] = new int[Math.min(len, 16)];
    for (int i = 0; i < len; i++) {
      if (i == ints.length) {
        int grown[] = new int[(int) Math.min((long) len, ints.length * 2L)];
        System.arraycopy(ints, 0, grown, 0, ints.length);
        ints = grown;
      }
      ints[i] = (int) readLong();
    }

    return ints;
  }

  private int readLength() {
    long count = readLong();
    // A length may arrive as Integer or Long; negatives and values beyond int range are treated as
    // corruption.
    if (count < 0 || count > Integer.MAX_VALUE) {
      throw rethrow(new IOException("Stream corrupt"));
    }
    return (int) count;
  }

  public int readInt() {
    return (int) readLong();
  }

  public long readLong() {
    try {
      Object value = readObject();
      if (value instanceof Integer) {
        return ((Integer) value).intValue();
      }

      if (value instanceof Long) {
        return ((Long) value).longValue();
      }

      throw new IOException("Stream corrupt");
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  private void expectTag(int tag) {
    try {
      if (input.readUnsignedByte() != tag) {
        throw new IOException("Stream corrupt");
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  private void writeException(Throwable e) {
    writeTag(TAG_BSEXCEPTION);
    IslException exception;
    // Anything other than IslException is printed and wrapped with code 3003, keeping the
    // throwable as its detail.
    if (e instanceof IslException) {
      exception = (IslException) e;
    } else {
      e.printStackTrace();
      exception = new IslException(3003, e);
    }
    writeLong(exception.getCode());
    Object detail = exception.getDetail();
    // A null detail is sent as an empty string, so the reader never gets null here.
    writeObject(detail == null ? "" : detail);
  }

  public void writeObject(Object object) {
    try {
      if (object == null) {
        writeTag(TAG_VOID);
      } else {
        if (object instanceof Byte) {
          writeLong(((Byte) object).byteValue());
        } else if (object instanceof Short) {
          writeLong(((Short) object).shortValue());
        } else if (object instanceof Integer) {
          writeLong(((Integer) object).intValue());
        } else if (object instanceof Long) {
          writeLong(((Long) object).longValue());
        } else if (object instanceof Storable) {
          ((Storable) object).writeTo(this);
        } else if (object instanceof byte[]) {
          byte bytes[] = (byte[]) object;
          // The length travels as an unsigned short, so 65535 bytes is the largest array.
          if (bytes.length > 65535) {
            throw new IOException("Object too large to stream");
          }

          writeTag(TAG_BYTEARRAY);
          output.writeShort(bytes.length);
          output.write(bytes);
        } else if (object instanceof int[]) {
          writeIntArray((int[]) object);
        } else if (object instanceof Object[]) {
          writeTag(TAG_GENERICOBJARRAY);
          Object[] objects = (Object[]) object;
          writeLong(objects.length);
          for (int i = 0; i < objects.length; i++) {
            // A failing element is replaced by an exception record so the remaining elements still
            // follow; if even that fails, its text is written as a string.
            try {
              writeObject(objects[i]);
            } catch (Exception e) {
              try {
                writeException(e);
              } catch (Exception ee) {
                writeString(ee.toString());
              }
            }
          }
        } else if (object instanceof Vector) {
          writeTag(TAG_STRINGVECTOR);
          Vector vector = (Vector) object;
          int size = vector.size();
          if (size > 255) {
            throw new IOException("Too many objects to stream");
          }

          writeTag(size);
          for (int i = 0; i < size; i++) {
            try {
              writeObject(vector.elementAt(i));
            } catch (Exception e) {
              try {
                writeException(e);
              } catch (Exception e2) {
                writeString(e2.toString());
              }
            }
          }
        } else if (object instanceof EncryptedBlock) {
          writeTag(TAG_ENCRYPTEDBLOCK);
          EncryptedBlock encryptedBlock = (EncryptedBlock) object;
          encryptedBlock.writeTo(this);
        } else {
          // Unhandled types fall back to their toString text and come back as String, not as the
          // original class.
          writeString(object.toString());
          if (!(object instanceof String)) {
            System.out.println("ObjectStreamer using String for class " + object.getClass().getName());
          }
        }
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public void writeLong(long longValue) {
    try {
      // Picks the shortest form that holds the value; outside -2^28 to 2^28-1 it uses TAG_LONG
      // plus eight bytes.
      if (longValue >= -32 && longValue < 0x20) {
        writeTag((int) (longValue + 0x20));
      } else if (longValue >= -0x1000 && longValue < 0x1000) {
        longValue += 0x1000;
        writeTag((byte) ((longValue >> 8) + 0x40));
        writeTag((byte) (longValue & 255));
      } else if (longValue >= -0x10000000 && longValue < 0x10000000) {
        longValue += 0x10000000;
        writeTag((byte) ((longValue >> 24) + 0x60));
        writeTag((byte) ((longValue >> 16) & 255));
        writeTag((byte) ((longValue >> 8) & 255));
        writeTag((byte) (longValue & 255));
      } else {
        writeTag(TAG_LONG);
        output.writeLong(longValue);
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public void writeString(String string) {
    try {
      writeTag(TAG_STRING);
      output.writeUTF(string);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public void writeIntArray(int[] ints) {
    writeTag(TAG_INTARRAY);
    writeLong(ints.length);
    for (int i = 0; i < ints.length; i++) {
      writeLong(ints[i]);
    }
  }

  private void writeTag(int value) {
    try {
      output.writeByte(value);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  // Rethrows any throwable, checked ones included, without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The unchecked cast lets a checked throwable pass as T; the RuntimeException return type only
    // lets callers write throw rethrow(x).
    throw (T) thrown;
  }

  /**
   * Every tag has the high bit set, which keeps tags apart from packed integers, whose first byte
   * is below 0x80.
   */
  private final static int TAG_LONG = 0x85;
  private final static int TAG_STRING = 0x84;
  private final static int TAG_VOID = 0x80;
  private final static int TAG_ENCRYPTEDBLOCK = 0x88;
  private final static int TAG_BYTEARRAY = 0x81;
  private final static int TAG_INTARRAY = 0x87;
  private final static int TAG_STRINGVECTOR = 0x82;
  private final static int TAG_GENERICOBJARRAY = 0x89;
  private final static int TAG_BSEXCEPTION = 0x83;
}

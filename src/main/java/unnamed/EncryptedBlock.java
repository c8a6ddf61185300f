/*
 * Holds a value under a 64-bit key and streams it as a version, the key, and the value's
 * serialized bytes XORed with a key-derived sequence; the same XOR restores them.
 */
package unnamed;

public final class EncryptedBlock {

  private long key;
  private Object value;
  private byte[] keyBytes;
  private int offset;
  private int keyHigh;

  public EncryptedBlock(long key, Object object) {
    this.key = key;
    this.value = object;
  }

  public Object getValue() {
    return value;
  }

  /**
   * Runs after the serializer has consumed the tag, reading fields in the order writeTo writes
   * them.
   */
  public EncryptedBlock(BlockSerializer dataStream) {
    int version = dataStream.readInt();
    this.key = dataStream.readLong();
    byte bytes[] = (byte[]) dataStream.readObject();
    this.value = dataStream.deserialize(xorEncrypt(bytes));
  }

  private byte[] xorEncrypt(byte[] source) {
    keyBytes = new byte[8];
    long actualKey = this.key;
    for (int i = 0; i < 8; i++) {
      keyBytes[i] = (byte) (actualKey & 255);
      actualKey = actualKey >> 8; // drop the bottom 8
    }

    keyHigh = (int) (key >> 32); // last 4 bytes (high dword)

    offset = 0;
    byte dest[] = new byte[source.length];
    for (int i = 0; i < source.length; i++) {
      // offset is incremented before the multiply, so byte 0 uses keyBytes[0]+keyHigh*1 and byte 8
      // uses keyBytes[0]+keyHigh*9.
      int keyByte = keyBytes[offset++ % 8] + keyHigh * offset;
      dest[i] = (byte) ((source[i] & 255) ^ (keyByte & 255));
    }

    return dest;
  }

  public void writeTo(BlockSerializer dataStream) {
    dataStream.writeLong(1); // Version
    dataStream.writeLong(key);
    dataStream.writeObject(xorEncrypt(dataStream.serialize(value)));
  }

}

package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A Vector of packed records that can be written out for storage.
 */
public class RecordList extends Vector implements Storable {

    /**
     * When set, the name of the file that holds the record strings, written in their place.
     */
    protected String fileName;
    /**
     * Shared by every list, so toByteArray holds its lock for the whole write and read back.
     */
    protected static final BlockSerializer serializer = new BlockSerializer();
    private String name;
    private int recordType;
    /**
     * True when the contents have changed since they were last stored.
     */
    private boolean dirty = false;

    public RecordList(String name, int type) {
        init(name, type);
    }

    protected RecordList() {
    }

    protected final void init(String name, int type) {
        this.name = name;
        recordType = type;
    }

    /**
     *
     * @return true if the contents do not yet match the record in
     * persistent storage.
     */
    public final boolean isDirty() {
        return dirty;
    }

    public final void setDirty(boolean isDirty) {
        this.dirty = isDirty;
    }

    /**
     * Only setSize and addElement mark the list dirty; other Vector changes do not.
     */
    public void setSize(int size) {
        super.setSize(size);
        dirty = true;
    }

    public void addElement(Object obj) {
        super.addElement(obj);
        dirty = true;
    }

    /**
     * Writes this list to the given serializer.
     */
    public final void writeTo(BlockSerializer writer) {

        // Write order: the 7L marker, name, count, units per record, type, string offsets, all
        // shorts, then the batches or the note. A reader must follow the same order.
        writer.writeLong(7L);

        // write the values.
        writer.writeString(name);
        int count = this.size();
        writer.writeLong(count);
        writer.writeLong(PackedValues.unitCount);
        writer.writeLong(recordType);

        Vector batches = new Vector();
        StringBuffer batch = new StringBuffer();
        int totalLength = 0;

        int[] stringOffset = new int[count];
        // Flattened by record: unit u of record r is at r * unitCount + u.
        short[] shorts = new short[count * PackedValues.unitCount];
        int rec = 0;

        try {

            int shortIndex = 0;
            Enumeration elements = elements();
            while (elements.hasMoreElements()) {
                byte[] stored = (byte[]) elements.nextElement();
                PackedValues data = new PackedValues(stored);

                // Offset into the joined strings of all records: strings "ab" and "cde" get
                // offsets 0 and 2.
                stringOffset[rec] = totalLength + batch.length();
                batch.append(PackedValues.stringFrom(stored));

                short[] recordShorts = data.toShorts();
                for (int n = 0; n < PackedValues.unitCount; ++n) {
                    shorts[shortIndex++] = recordShorts[n];
                }
                // Cuts the strings into batches of 100 records; totalLength keeps the offsets
                // running across batches.
                if (rec % 100 == 99) {
                    totalLength += batch.length();
                    batches.addElement(batch.toString());
                    batch.setLength(0);
                }

                ++rec;
            }

            // Writes any final partial batch. An empty list writes no batches.
            if (batch.length() > 0) {
                batches.addElement(batch.toString());
            }

        } finally {
        }

        writer.writeIntArray(stringOffset);
        for (int s = 0; s < shorts.length; ++s) {
            writer.writeLong(shorts[s]);
        }
        if (fileName == null) {
            writer.writeObject(batches);
        } else {
            writer.writeString(fileName);
        }
    }

    /**
     * Creates a byte array containing this list as packaged for storage.
     *
     * @return the groups data as packaged for storage.
     */
    public final byte[] toByteArray() {
        byte[] data = null;
        synchronized (serializer) {
            serializer.resetOutput(null);
            writeTo(serializer);
            data = serializer.toByteArray();
        }
        return data;
    }

    /**
     * writeTo goes through here too, so the warning also prints when a list with a note is
     * written.
     */
    public java.util.Enumeration elements() {
        if (fileName != null) {
            System.out.println("WARNING Cannot enumerate through this type of FoodItem " + fileName);
        }
        // the elements enumerator also handles an empty list.
        return super.elements();
    }

    public static Vector decodeAll(Vector data) {
        Enumeration e = data.elements();
        Vector decoded = new Vector();
        while (e.hasMoreElements()) {
            byte[] next = (byte[]) e.nextElement();
            decoded.addElement(PackedValues.stringFrom(next));
        }
        return decoded;
    }

    /**
     * Insertion sort from the end: equal strings go after earlier ones, so their input order is
     * kept.
     */
    public static Vector sortedDecodeAll(Vector data) {
        Enumeration e = data.elements();
        Vector sorted = new Vector();
        while (e.hasMoreElements()) {

            byte[] next = (byte[]) e.nextElement();
            String value = PackedValues.stringFrom(next);

            int sz = sorted.size();

            int index = 0;
            for (int s = sz - 1; s >= 0; --s) {
                int comp = value.compareTo((String) sorted.elementAt(s));
                if (comp >= 0) {
                    index = s + 1;
                    break;
                }
            }

            // insert keeping the list sorted
            sorted.insertElementAt(value, index);
        }
        return sorted;
    }

    public final void addEncoded(String key, Decimal[] data) {
        addPacked(key, PackedValues.encodeValues(data));
    }

    public final void addPacked(String key, short[] shorts) {
        addElement(new PackedValues(key.getBytes(), shorts).toByteArray());
        dirty = true;
    }
}

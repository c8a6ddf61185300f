package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
* HamperStore is a specialised RecordList which includes the functions
* necessary to perform searches on its data records.
*/
public final class HamperStore extends RecordList implements Runnable {
	/**
	 * Start offset of each record's name within the concatenated name strings; index i also
	 * selects values[i] when searching a hamper file.
	 */
	private int[] offsets;
	private short[][] values;
	private String query;
	private boolean partialMatch;
	private Object output;
	private Vector results;
	// Records found by the last search, keyed by name:
	private Hashtable cache = new Hashtable();
	private Throwable error;
	
	/**
	 * Creates an empty store; records are added later.
	 */
	public HamperStore(String name, int index) {
		super(name, index);
	}

	/**
	 * Reads a store written in record format 6 or later; format 7 also stores the index, which
	 * must equal the index it is loaded under.
	 */
	public HamperStore(LicenceManager host, int index, BlockSerializer serializer) throws Exception {
		super();
		this.host = host;
		int recordFormat = (int)serializer.readLong();
		if (recordFormat >= 6) {
			String name = serializer.readString();
			int recordCount = (int)serializer.readLong();
			int columnCount = (int)serializer.readLong();
			int actualIndex = index;
			if (recordFormat >= 7) actualIndex = (int)serializer.readLong();
			if (actualIndex != index)
					throw new Exception(Resources.hamperName(index) + " is corrupt");
			init(name, index);
			ensureCapacity(recordCount);
			
			offsets = serializer.readIntArray();

			values = new short[recordCount][columnCount];
			for (int i=0; i<recordCount; i++) {
				for (int k=0; k<columnCount; k++) {
					values[i][k] = (short)serializer.readLong();
				}
			}
			// A String here names a hamper file: names stay in that file, and offsets and values
			// are kept for searching it.
			Object strings = serializer.readObject();
			if (strings instanceof String) {
				fileName = (String)strings;
			} else {
				// Unpack the record names from the returned Vector of strings
				Vector strs = (Vector)strings;
				// A name never spans two strings. For example, strings "AppleBanana" and "Cherry"
				// with offsets 0, 5, 11 give "Apple", "Banana", then pos becomes 11 and "Cherry"
				// runs to the end.
				int pos = 0, len=0, nextStr=0;
				String str = "";
				for (int rec=0; rec < recordCount; rec++) {
					int offset = offsets[rec];
					if (offset >= pos + len) {
						pos += len; 
						str = (String)strs.elementAt(nextStr++);
						len = str.length();
					}
					String nextname = str.substring(offset - pos, rec+1 < recordCount ? offsets[rec+1] - pos : len);
					try {
						addPacked(nextname, values[rec]);
					} catch (OutOfMemoryError e) {
						// Out of memory: the records not yet added are dropped.
						break;
					}
				}
				// Only the file-backed form needs values after loading.
				values = null;
			}
			setDirty(false);
		} else {
			throw new Exception("Cannot read old recordFormat: " + recordFormat);
		}
	}
	
	/**
	* Begins searching this hamper for the given string query.
	* @param  query The String to find.
	* @param	partialMatch True allows the query to match inside a word; otherwise
	*           it must not be joined to neighbouring upper-case letters.
	* @param  output Form to which a progress line is added, or null.
	*/
	public final synchronized void startSearch(String query, boolean partialMatch, Object output) {
		// Setting worker before start lets a later startSearch or stop end this search, because
		// the loop only runs while worker is the current thread.
		worker = new Thread(this);
		this.query = query;
		this.partialMatch = partialMatch;
		this.output = output;
		// Cleared so that getResults returns null until this search completes.
		results = null;
		error = null;
		worker.start();
	}
	
	private Thread worker;
	private LicenceManager host;
	private byte[] rawData;
	private boolean loaded = false;
	
	/**
	 * Collects the matching records, then rebuilds cache and results from them, even after an
	 * error.
	 */
	public final void run() {
		Vector found = new Vector();
		
		String qnorm = query.toUpperCase();
		int qlen = qnorm.length();
		InputStream in = null;
		int count = 0;
		StringItem status = null;
		try {
			if (fileName == null) {
				// Records are held in memory: match against the packed names
				byte[] bquery = qnorm.getBytes();
				Enumeration e = elements();
				while (e.hasMoreElements() && worker == Thread.currentThread()) {
					System.out.print("s");
					byte[] next = (byte[])e.nextElement();
					int nlen = next.length;
					// Number of query characters matched so far
					int left = 0;
					// Set once the whole query has matched
					boolean matched = false;
					byte prev = 0;
					for (int right = PackedValues.dataOffset; right<nlen; right++) {
						byte b = next[right];
						if (!matched) {
							if (b==bquery[left]) {
								// Unless partial matches are allowed, a match may not start after an upper-case letter
								if (partialMatch || left>0 || prev<'A' || prev>'Z') {
									left++;
								}
								if (left == qlen) {
									matched = true;
								}
							} else {
								// Mismatch: retry from the character after the start of this attempt
								right -= left;
								left = 0;
							}
						} else {
							// With whole-word matching, a following upper-case letter cancels the
							// match.
							if (partialMatch || b<'A' || b>'Z') {
								break;
							}
							// The match runs on into a longer word: keep looking
							matched = false;
							right -= left;
							left = 0;
						}
						prev = b;
					}

					if (matched) {
						found.addElement(next);
						if (output instanceof Form) {
							// Update counter
							count++;
							if (status==null) {
								// Status line showing how many items were found
								status = new StringItem(null, "");
								status.setLayout(Item.LAYOUT_CENTER);
								((Form)output).append(status);
							}
							status.setText("\n" + count + " item" + (count==1 ? "" : "s") + " found");
						}
					}
				}
			} else {
				// Records are held in a hamper file
				if (rawData==null && !loaded) {
					InputStream rawIn = openStream(host, fileName);
					if (rawIn!=null) {
						// Only one attempt is made to keep the file in memory
						loaded = true;
						ByteArrayOutputStream bout = null;
						try {
							final int chunkSize = 10000;
							byte[] chunk = new byte[chunkSize];
							bout = new ByteArrayOutputStream(chunkSize);
							for (;;) {
								int bytesRead = rawIn.read(chunk, 0, chunkSize);
								if (bytesRead != -1)
									bout.write(chunk, 0, bytesRead);
								else break;
							}
							bout.flush();
							rawData = bout.toByteArray();
						} catch (Throwable t) {
							// The file is read directly below instead
						} finally {
							// Also swallows the exception when bout was never created.
							try { bout.close(); } catch (Exception ioe) {}
							try { rawIn.close(); } catch (Exception ioe) {}
						}
					}
				}
				if(rawData != null) {
					in = new ByteArrayInputStream(rawData);
				} else {
					in = openStream(host, fileName);
				}

				if (in == null) throw new Exception(fileName + " missing");
				// Right is the offset of the next byte to be read.
				int right = 0;
				StringBuffer line = new StringBuffer();
				// Each record's name runs from its offset to the next offset; the last one runs to
				// the end of the stream.
				for (int i=0; i<offsets.length; i++) {
					if (worker != Thread.currentThread()) {
						// Stop
						break;
					}
					// The skip method call may not fully skip the required amount
					right += in.skip(offsets[i] - right);
					line.setLength(0);
					int left = 0;
					int prev = 0;
					// -1 while matching, 0 just after a full match, 1 once the match is accepted
					int state = -1;
					int next;

					int end = i+1 < offsets.length ? offsets[i+1] : Integer.MAX_VALUE;
					while (right < end
							&& (next=in.read()) != -1) {
						right++;
						// The whole name is collected even after a match, so the full record name
						// is returned.
						line.append((char)next);
						if (state < 0) {
							if (next==qnorm.charAt(left)) {
								if (partialMatch || left>0 || prev<'A' || prev>'Z') {
									if (left == 0) {
										// Marks just after the first matched character; readlimit
										// qlen covers the bytes read before any reset.
										in.mark(qlen);
									}
									left++;
								}
								if (left == qlen) {
									state = 0;
								}
							} else {
								if (left > 0) {
									// Rewind to just after the first matched character
									line.setLength(line.length() - left);
									in.reset();
									// Keeps right equal to the stream position after the reset.
									right -= left;
								}
								left = 0;
							}
						} else if (state == 0) {
							if (partialMatch) {
								state = 1;
							} else if (next >= 'A' && next <= 'Z') {
								// The match runs on into a longer word: rewind and keep looking
								state = -1;
								if (left > 0) {
									line.setLength(line.length() - left);
									in.reset();
									right -= left;
								}
								left = 0;
							} else {
								state = 1;
							}
						}
						prev = next;
					}

					// State 0 also counts: a match that ends exactly at the end of the name has no
					// following letter to check.
					if (state >= 0) {
						String nextname = line.toString();
						byte[] packed = new PackedValues(nextname.getBytes(), values[i]).toByteArray();
						found.addElement(packed);
						if (output instanceof Form) {
							// Update counter
							count++;
							if (status==null) {
								// Status line showing how many items were found
								status = new StringItem(null, "");
								status.setLayout(Item.LAYOUT_CENTER);
								((Form)output).append(status);
							}
							status.setText("\n" + count + " item" + (count==1 ? "" : "s") + " found");
						}
					}
				}
			}
		} catch (Throwable t) {
			error = t;
		} finally {
			if (in != null) try {
				in.close();
			} catch (Exception ioe) {}
		}

		synchronized (this) {
			// A search that a newer one has replaced leaves its results alone; a stopped one keeps
			// what it found.
			if (worker != null && worker != Thread.currentThread()) return;
			// Add to internal Hashtable cache
			cache = new Hashtable();
			for (int i=0; i<found.size(); i++) {
				byte[] next = (byte[])found.elementAt(i);
				cache.put(PackedValues.stringFrom(next), next);
			}
			
			results = sortedDecodeAll(found);
		}
	}

	/**
	 * Makes the running search stop at its next check of worker.
	 */
	public final void stop() {
		worker = null;
	}


	public final Exception getError() {
		if (error != null && !(error instanceof Exception)) {
			// Wrap other throwables so that callers always get an Exception
			error = new Exception(error.toString());
		}
		return (Exception)error;
	}

	/**
	* The result of the last completed search, or null while none has completed.
	*/
	public final Vector getResults() {
		return results;
	}
	
	/**
	 * The cache is tried first. In memory, the name must equal the stored bytes exactly. From a
	 * file, the upper-cased text is scanned for without the word check run() uses, and the first
	 * matching record is returned.
	 */
	public final byte[] find(String substring) {
		Object result;
		if ( (result=cache.get(substring)) != null) {
			return (byte[])result;
		} if (fileName == null) {
			byte[] bsubstring = substring.getBytes();
			Enumeration e = elements();
			while (e.hasMoreElements()) {
				byte[] next = (byte[])e.nextElement();
				if ((next.length - PackedValues.dataOffset) == bsubstring.length) {
					boolean found = true;
					for (int i=0; i<bsubstring.length; i++) {
						if (next[PackedValues.dataOffset + i] != bsubstring[i]) {
							found = false;
							break;
						}
					}
					if (found) return next;
				}
			}
			return null;
		} else {
			String qnorm = substring.toUpperCase();
			int qlen = qnorm.length();
			MarkableInputStream in = null;
			try {
				in = openStream(host, fileName);

				int right = 0;
				StringBuffer line = new StringBuffer();
				byte[] found = null;
				// Right is the offset of the first byte not tested.
				for (int i=0; i<offsets.length; i++) {
					// The skip method call may not fully skip the required amount
					right += in.skip(offsets[i] - right);
					line.setLength(0);
					int left = 0;
					
					boolean matched = false;
					int next;
					int end = i+1 < offsets.length ? offsets[i+1] : Integer.MAX_VALUE;
					while (right < end
							&& (next=in.read()) != -1) {
						right++;
						line.append((char)next);
						if (!matched) {
							if (next==qnorm.charAt(left)) {
								left++;
								if (left == qlen) {
									matched = true;
								}
							} else {
								left = 0;
							}
						}
					}

					if (matched) {
						String nextname = line.toString();
						found = new PackedValues(nextname.getBytes(), values[i]).toByteArray();
						break;	
					}
				}

				return found;
			} catch (Throwable t) {
				// A missing file or read failure is stored in error and gives null.
				error = t;
				return null;
			} finally {
				if (in != null) try {
					in.close();
				} catch (Exception ioe) {}
			}
		}
		
	}

	
	public static HamperStore fromBytes(LicenceManager host, int index, byte[] bytes) throws Exception {
		// The serializer is shared, so only one store is read from it at a time.
		synchronized (serializer) {
			try {
				serializer.setInputBytes(bytes);
				return new HamperStore(host, index, serializer);
			} catch (Exception e) {
				throw e;
			}
		}
	}


	
	/**
	 * The host's hamper files are tried first, then the application resource /hampers/ with the
	 * same name; null if neither exists.
	 */
	public static MarkableInputStream openStream(LicenceManager host,
			String fileName) {
		InputStream in = null;
		if (host instanceof CalorieCounter) {
			in = ((CalorieCounter)host).openHamperFile(fileName);
		}
		if (in==null) {
			String path = "/hampers/" + fileName;
			in = host.getClass().getResourceAsStream(path);
		}
		if (in==null) {
			return null;
		}
		// Wrapped so that run() can mark and reset while matching.
		return new MarkableInputStream(in, 10000);
	}
	
	public final void removeEntry(String name) {
		byte[] old = find(name);
		// For in-memory records find returns the list's own element, which removeElement removes.
		if (old != null) removeElement(old);
		if (results != null) results.removeElement(name);
		if (cache != null) cache.remove(name);
		setDirty(true);
	}
	
	/**
	* Change amounts, and whatever else, of an existing element.
	*/
	public final void updateEntry(String name, Decimal[] values) {
		byte[] old = find(name);
		// A record from a hamper file, or one the list no longer holds, is added anew.
		if (old != null && super.indexOf(old) != -1) {
			// Update
			PackedValues.packInto(old, values);
		} else {
			// Insert
			cache.remove(name);
			addEncoded(name, values);
		}
		setDirty(true);
	}
	
	/**
	* Change values, and whatever else, of an existing element. Also changes name.
	*/
	public final void replaceEntry(String oldName, String newName, Decimal[] values) {
		byte[] old = find(oldName);
		int toSet = -1;
		if (old != null) {
			// Gives -1 when the record came from a hamper file, in which case the new entry is
			// added instead.
			toSet = super.indexOf(old);
			cache.remove(oldName);
		}
		if (toSet != -1)	{
			super.setElementAt(
				new PackedValues(newName.getBytes(), values).toByteArray()
				, toSet);
		} else {
			addEncoded(newName, values);
		}
		setDirty(true);
	}
}

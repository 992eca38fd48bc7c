/*
 * A growable byte array for building and taking apart binary and text data. Bytes, big- and
 * little-endian ints and longs, strings, files and streams are appended or inserted. Results come
 * back as copied arrays, strings or a stream. The array buffer keeps spare capacity beyond the
 * logical size, and every write checks for room and calls expandCapacity before it shifts or
 * stores bytes. Each method that touches state is synchronized on the instance, so one call is
 * atomic but a sequence of calls is not. Text written by appendAutoCharset carries a byte order
 * mark that toStringAutoCharset can recognise.
 */
package dk.talrozo.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class ByteBuffer {
	/**
	 * The capacity is buffer.length and only the first size bytes are content; bytes past size may
	 * be stale leftovers from delete, clear or removal.
	 */
	protected byte[] buffer;
	private int size;

	public ByteBuffer() {
		this(100);
	}

	public ByteBuffer(int initialSize) {
		buffer = new byte[initialSize];
		size = 0;
	}

	/**
	 * Capacity becomes twice the old length plus two, or minimumCapacity if that is larger. For
	 * example, length 100 asked for 101 becomes 202, and asked for 500 becomes 500. A doubling
	 * that overflows int is capped at Integer.MAX_VALUE, and Arrays.copyOf pads the new room with
	 * zeros.
	 */
	public synchronized void expandCapacity(int minimumCapacity) {
		int newCapacity = ((buffer.length + 1) * 2);
		if (newCapacity < 0)
			newCapacity = Integer.MAX_VALUE;
		else if (minimumCapacity > newCapacity)
			newCapacity = minimumCapacity;
		buffer = Arrays.copyOf(buffer, newCapacity);
	}

	public synchronized void delete(int index, int length) {
		if (index < 0 || index >= size)
			return;
		// Clamps the run to the end of the content: with size 10, delete(8, 5) removes 2 bytes and
		// leaves size 8.
		if (index + length > size)
			length = size - index;
		// Moves the tail left over the gap, front to back, so each byte is read before its slot is
		// overwritten.
		for (int i = index + length; i < size; i++)
			buffer[i - length] = buffer[i];
		size -= length;
	}

	public synchronized void delete(int index) {
		if (index < 0 || index >= size)
			return;
		for (int i = (index + 1); i < size; i++)
			buffer[i - 1] = buffer[i];
		size--;
	}

	public synchronized void insert(int index, byte b) {
		int newSize = size + 1;
		// Writers grow the array when the new size would reach or pass the capacity.
		if (newSize >= buffer.length)
			expandCapacity(newSize);
		// Shifts back to front so bytes are not overwritten before they move; an index equal to
		// size just places the byte at the end.
		for (int i = size - 1; i >= index; i--) {
			buffer[i + 1] = buffer[i];
		}
		buffer[index] = b;
		size++;
	}


	public synchronized void insertMsbFirst(int index, int i) {
		int newSize = size + 4;
		if (newSize >= buffer.length)
			expandCapacity(newSize);
		for (int j = size - 1; j >= index; j--) {
			buffer[j + 4] = buffer[j];
		}
		// Most significant byte first: 0x12345678 is stored as 12 34 56 78 starting at index.
		buffer[index++] = (byte) ((i >> 24) & 0xFF);
		buffer[index++] = (byte) ((i >> 16) & 0xFF);
		buffer[index++] = (byte) ((i >> 8) & 0xFF);
		buffer[index++] = (byte) (i & 0x000000FF);
		size += 4;
	}

	public synchronized void insertLsbFirst(int index, int i) {
		int newSize = size + 4;
		if (newSize >= buffer.length)
			expandCapacity(newSize);
		for (int j = size - 1; j >= index; j--) {
			buffer[j + 4] = buffer[j];
		}
		// Least significant byte first: 0x12345678 is stored as 78 56 34 12.
		buffer[index++] = (byte) (i & 0x000000FF);
		buffer[index++] = (byte) ((i >> 8) & 0xFF);
		buffer[index++] = (byte) ((i >> 16) & 0xFF);
		buffer[index++] = (byte) ((i >> 24) & 0xFF);
		size += 4;
	}

	public synchronized ByteBuffer append(byte b) {
		int newSize = size + 1;
		if (newSize >= buffer.length)
			expandCapacity(newSize);
		buffer[size++] = b;
		return this;
	}

	public synchronized ByteBuffer appendMsbFirst(int i) {
		int newSize = size + 4;
		if (newSize >= buffer.length)
			expandCapacity(newSize);
		buffer[size++] = (byte) ((i >> 24) & 0xFF);
		buffer[size++] = (byte) ((i >> 16) & 0xFF);
		buffer[size++] = (byte) ((i >> 8) & 0xFF);
		buffer[size++] = (byte) (i & 0x000000FF);
		return this;
	}

	public synchronized ByteBuffer appendLsbFirst(int i) {
		int newSize = size + 4;
		if (newSize >= buffer.length)
			expandCapacity(newSize);
		buffer[size++] = (byte) (i & 0x000000FF);
		buffer[size++] = (byte) ((i >> 8) & 0xFF);
		buffer[size++] = (byte) ((i >> 16) & 0xFF);
		buffer[size++] = (byte) ((i >> 24) & 0xFF);
		return this;
	}

	public synchronized ByteBuffer appendMsbFirst(long i) {
		int newSize = size + 8;
		if (newSize >= buffer.length)
			expandCapacity(newSize);
		// Eight bytes, starting with the highest shift of 56 and ending with the low byte.
		buffer[size++] = (byte) ((i >> 56) & 0xFF);
		buffer[size++] = (byte) ((i >> 48) & 0xFF);
		buffer[size++] = (byte) ((i >> 40) & 0xFF);
		buffer[size++] = (byte) ((i >> 32) & 0xFF);
		buffer[size++] = (byte) ((i >> 24) & 0xFF);
		buffer[size++] = (byte) ((i >> 16) & 0xFF);
		buffer[size++] = (byte) ((i >> 8) & 0xFF);
		buffer[size++] = (byte) (i & 0x000000FF);
		return this;
	}

	public synchronized ByteBuffer appendLsbFirst(long i) {
		int newSize = size + 8;
		if (newSize >= buffer.length)
			expandCapacity(newSize);
		buffer[size++] = (byte) (i & 0x000000FF);
		buffer[size++] = (byte) ((i >> 8) & 0xFF);
		buffer[size++] = (byte) ((i >> 16) & 0xFF);
		buffer[size++] = (byte) ((i >> 24) & 0xFF);
		buffer[size++] = (byte) ((i >> 32) & 0xFF);
		buffer[size++] = (byte) ((i >> 40) & 0xFF);
		buffer[size++] = (byte) ((i >> 48) & 0xFF);
		buffer[size++] = (byte) ((i >> 56) & 0xFF);
		return this;
	}

	
	public ByteBuffer append(char b) {
		// Only the low 8 bits of the char are kept, so characters above 255 do not round-trip.
		return append((byte) b);
	}

	public ByteBuffer append(String s) {
		// Encodes with the platform default charset.
		return append(s.getBytes());
	}
	
	public ByteBuffer append(String s, String charset) {
		try {
			return append(s.getBytes(charset));
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name falls back to the platform default encoding instead of
			// throwing.
			return append(s.getBytes());
		}
	}



	public ByteBuffer appendAscii(String s) {
		try {
			// ISO-8859-1 maps each char up to 255 to exactly one byte.
			return append(s.getBytes("ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
			return append(s.getBytes());
		}
	}

	public synchronized ByteBuffer append(byte b[]) {
		// A null or empty array adds nothing.
		if (b == null || b.length <= 0)
			return this;
		int newSize = size + b.length;
		if (newSize >= buffer.length)
			expandCapacity(newSize);
		for (byte v : b) {
			buffer[size++] = v;
		}
		return this;
	}

	public synchronized ByteBuffer append(byte b[], int offset, int length) {
		if (b == null || b.length <= 0)
			return this;
		if (length < 0)
			return this;
		length = Math.min(length, b.length - offset);
		int newSize = size + length;
		if (newSize >= buffer.length)
			expandCapacity(newSize);
		for (int i = offset; i < offset + length; i++) {
			buffer[size++] = b[i];
		}
		return this;
	}

	public ByteBuffer append(File f) throws IOException {
		// Opens the file and reads it to the end; appendClose then closes the stream.
		return appendClose(new FileInputStream(f));
	}

	public ByteBuffer append(InputStream is) throws IOException {
		if (is == null)
			return this;
		// Reads in 32 KB chunks until read returns -1; a read of 0 bytes appends nothing and the
		// loop goes on.
		byte b[] = new byte[32768];
		int n = 0;
		while (n >= 0) {
			n = is.read(b);
			if (n < 0)
				break;
			append(b, 0, n);
		}
		return this;
	}

	public ByteBuffer appendClose(InputStream is) throws IOException {
		append(is);
		is.close();
		return this;
	}

	public synchronized void setLength(int length) {
		// Only moves size. Growing exposes zero padding or old bytes left in the array, and
		// shrinking leaves the cut bytes in place.
		if (length >= buffer.length)
			expandCapacity(length);
		this.size = length;
	}

	/**
	 * Brute-force search that returns the first matching offset or -1; an empty pattern matches at
	 * 0.
	 */
	public synchronized int indexOf(byte b[]) {
		if (b.length > size)
			return -1;
		for (int i = 0; i <= size - b.length; i++) {
			boolean fail = false;
			for (int j = 0; j < b.length; j++) {
				if (buffer[i + j] != b[j]) {
					fail = true;
					break;
				}
			}
			if(!fail)
				return i;
		}
		return -1;
	}

	public synchronized byte[] getAsArray(int index, int length) {
		// Copies length bytes from index; Arrays.copyOfRange pads with zeros where the range runs
		// past the array.
		return Arrays.copyOfRange(buffer, index, index + length);
	}

	public synchronized byte[] getAsArray() {
		return Arrays.copyOf(buffer, size);
	}

	public synchronized byte[] getAsArrayAndClear() {
		byte b[] = Arrays.copyOf(buffer, size);
		size = 0;
		return b;
	}
	
	public synchronized byte[] getAsArrayAndRemove(int count) {
		// count is clamped to size. The first count bytes are returned, and the array is replaced
		// by the rest trimmed to its exact length, so the next write grows it again.
		if (count > size)
			count = size;
		byte b[] = Arrays.copyOf(buffer, count);
		buffer = Arrays.copyOfRange(buffer, count, size);
		size -= count;
		return b;
	}

	public synchronized InputStream getAsInputStream() {
		// ByteArrayInputStream reads this internal array directly, limited to the current size.
		return new ByteArrayInputStream(buffer, 0, size);
	}

	public synchronized int indexOf(int start, byte b) {
		for (int i = start; i < size; i++)
			if (buffer[i] == b)
				return i;
		return -1;
	}


	public synchronized byte byteAt(int index) {
		return buffer[index];
	}

	public synchronized void change(int index, byte b) {
		// An index outside the content is ignored.
		if (index < 0 || index >= size)
			return;
		buffer[index] = b;
	}

	public synchronized int unsignedByteAt(int index) {
		// The mask maps the signed byte to 0..255, so a stored -1 reads as 255.
		return ((int) buffer[index]) & 0xFF;
	}

	@Override
	public synchronized String toString() {
		// Decodes with the platform default charset.
		return new String(buffer, 0, size);
	}
	
	public synchronized String toString(int first, int length) {
		byte b[] = Arrays.copyOfRange(buffer, first, first + length);
		return new String(b, 0, length);
	}

	public synchronized String toString(String charsetName) throws UnsupportedEncodingException {
		return new String(buffer, 0, size, charsetName);
	}

	public synchronized int getSize() {
		return size;
	}

	public synchronized ByteBuffer appendAutoCharset(String str)  {
		try {
			// A round-trip test: encoding to windows-1252 replaces characters it cannot represent,
			// so a changed decode means the text does not fit.
			byte b[] = str.getBytes("cp1252");
			String s = new String(b, "cp1252");
			if (!s.equals(str)) {
				//Use UTF-16LE with a byte order mark, unless the text fits windows 1252
				append((byte)0xFF);
				append((byte)0xFE);
				append(str.getBytes("UTF-16LE"));
			} 
			else 
				append(b);
		} catch (UnsupportedEncodingException e) {
		}
		return this;
	}

	public synchronized String toStringAutoCharset() throws UnsupportedEncodingException {
		String charset = "CP1252";
		int ofs = 0;
		// Checks byte order marks in turn: three-byte UTF-8, then FF FE for UTF-16LE as written by
		// appendAutoCharset, then FE FF for UTF-16BE. Without a mark the whole content is read as
		// CP1252, and ofs skips the mark.
		if (size >= 3 && buffer[0] == (byte)0xEF && buffer[1] == (byte)0xBB && buffer[2] == (byte)0xBF) {
			charset = "UTF8";
			ofs = 3;
		} else if (size >= 2 && buffer[0] == (byte)0xFF && buffer[1] == (byte)0xFE) {
			charset = "UTF-16LE";
			ofs = 2;
        } else if (size >= 2 && buffer[0] == (byte)0xFE && buffer[1] == (byte)0xFF) {
        	charset = "UTF-16BE";
        	ofs = 2;
        }
		return new String(buffer, ofs, size - ofs, charset);			
	}

	public synchronized byte lastByte() {
		// An empty buffer yields 0, the same as a real zero byte.
		return size > 0 ? buffer[size-1] : 0;
	}

	public synchronized void clear() {
		// Resets only the size; the capacity and old bytes stay.
		size = 0;
		
	}

}

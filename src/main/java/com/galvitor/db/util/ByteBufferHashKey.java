/*
 * Hash-map key over a run of bytes, held either as a byte array or as a position and length inside
 * a ByteBuffer. The wrap methods keep a reference to the caller's data, while the set methods copy
 * the bytes into an array the key owns. Every wrap, set or reset recomputes and caches the hash.
 * Both hash routines fold bytes the same way, so equal content gives an equal hash in either form,
 * and equals compares content across the two forms. This lets a key that wraps a buffer find an
 * entry stored under an array copy.
 */
package com.galvitor.db.util;

import java.nio.ByteBuffer;

public class ByteBufferHashKey {
	/**
	 * Starting value of the hash fold, so an empty or unset key hashes to exactly this value.
	 */
	static final int HASH_OF_EMPTY_BYTES = 0x43214321;
	static final int HASH_PRIME = 37;

	private byte[] bArray_;
	private ByteBuffer bBuffer_;
	private int bPosition_;
	private int bLength_;
	private int hascode_;

	ByteBufferHashKey() {
		this.reset();
	}

	void reset() {
		this.bArray_ = null;
		this.bBuffer_ = null;
		this.bPosition_ = 0;
		this.bLength_ = 0;
		this.hascode_ = HASH_OF_EMPTY_BYTES;
	}

	/**
	 * A held array is judged by its own length and a buffer view by bLength_; with neither held,
	 * the key is empty.
	 */
	boolean isEmpty() {
		if (this.bArray_ == null && this.bBuffer_ == null) {
			return true;
		}

		if (this.bArray_ != null) {
			return (this.bArray_.length == 0);
		}

		return (this.bLength_ == 0);
	}

	void wrap(byte[] inArray) {
		this.bArray_ = inArray;
		this.bBuffer_ = null;
		this.bPosition_ = 0;
		this.bLength_ = 0;
		this.hascode_ = computeHash(this.bArray_);
	}

	void wrap(ByteBuffer inBuffer, int position, int length) {
		this.bArray_ = null;
		this.bBuffer_ = inBuffer;
		this.bPosition_ = position;
		this.bLength_ = length;
		this.hascode_ = computeHash(inBuffer, position, length);
	}

	byte[] getByteArray() {
		return this.bArray_;
	}

	static int computeHash(byte[] inArray) {
		int result = HASH_OF_EMPTY_BYTES;

		for (byte ch : inArray) {
			// Each step multiplies by 37 and adds the signed byte, letting int overflow wrap; e.g.
			// bytes {1, 2} give (H*37 + 1)*37 + 2, where H is the empty-bytes hash.
			result = HASH_PRIME * result + ch;
		}

		return result;
	}

	static int computeHash(ByteBuffer inBuffer, int position, int length) {
		int result = HASH_OF_EMPTY_BYTES;
		int end = position + length;

		for (int i = position; i < end; i++) {
			// The absolute get leaves the buffer's position untouched, so hashing has no side
			// effect on the caller's buffer.
			int bvalue = (int) inBuffer.get(i);
			result = HASH_PRIME * result + bvalue;
		}

		return result;
	}

	void set(byte[] inArray) {
		this.bArray_ = new byte[inArray.length];
		System.arraycopy(inArray, 0, this.bArray_, 0, inArray.length);
		this.hascode_ = computeHash(this.bArray_);
		this.bBuffer_ = null;
		this.bPosition_ = 0;
		this.bLength_ = 0;
	}

	// it is copying
	void set(ByteBuffer inBuffer, int position, int length) {
		// Setting the position and then doing a relative get leaves the caller's buffer positioned
		// at position + length.
		this.bArray_ = new byte[length];
		inBuffer.position(position);
		inBuffer.get(this.bArray_);
		this.hascode_ = computeHash(this.bArray_);
		this.bBuffer_ = null;
		this.bPosition_ = 0;
		this.bLength_ = 0;
	}

	/**
	 * The result is always an owned copy, even when the source already holds an array.
	 */
	void set(ByteBufferHashKey inHashKey) {
		if (inHashKey.bArray_ != null) {
			set(inHashKey.bArray_);
		} else if (inHashKey.bBuffer_ != null) {
			set(inHashKey.bBuffer_, inHashKey.bPosition_, inHashKey.bLength_);
		} else {
			reset();
		}
	}

	@Override
	public int hashCode() {
		return this.hascode_;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		if (obj == this) {
			return true;
		}

		if (!(obj instanceof ByteBufferHashKey)) {
			return false;
		}

		ByteBufferHashKey bHaskKey2 = (ByteBufferHashKey) obj;

		// An empty key equals only another empty key, whether that key is unset, a zero-length
		// array or a zero-length view.
		if (isEmpty()) {
			return bHaskKey2.isEmpty();
		}

		if ((this.bArray_ != null) && (bHaskKey2.bArray_ != null)) {
			return compareHashKey(this.bArray_, bHaskKey2.bArray_);
		} else if ((this.bArray_ != null) && (bHaskKey2.bBuffer_ != null)) {
			return compareHashKey(this.bArray_, bHaskKey2.bBuffer_, bHaskKey2.bPosition_, bHaskKey2.bLength_);
		} else if (this.bArray_ != null) {
			return false;
		} else if ((this.bBuffer_ != null) && (bHaskKey2.bArray_ != null)) {
			return compareHashKey(bHaskKey2.bArray_, this.bBuffer_, this.bPosition_, this.bLength_);
		} else if ((this.bBuffer_ != null) && (bHaskKey2.bBuffer_ != null)) {
			return compareHashKey(this.bBuffer_, this.bPosition_, this.bLength_, bHaskKey2.bBuffer_,
					bHaskKey2.bPosition_, bHaskKey2.bLength_);
		} else if (this.bBuffer_ != null) {
			return false;
		} else {
			// Unreachable after the isEmpty check, since a non-empty key holds either an array or
			// a buffer.
			assert (false);
			return false;
		}
	}

	static boolean compareHashKey(byte[] bArray1, byte[] bArray2) {
		if (bArray1.length != bArray2.length) {
			return false;
		}

		for (int i = 0; i < bArray1.length; i++) {
			if (bArray1[i] != bArray2[i]) {
				return false;
			}
		}

		return true;
	}

	static boolean compareHashKey(byte[] bArray1, ByteBuffer bBuffer2, int position2, int length2) {
		if (bArray1.length != length2) {
			return false;
		}

		for (int i = 0; i < bArray1.length; i++) {
			if (bArray1[i] != bBuffer2.get(position2 + i)) {
				return false;
			}
		}

		return true;
	}

	static boolean compareHashKey(ByteBuffer bBuffer1, int position1, int length1, ByteBuffer bBuffer2, int position2,
			int length2) {
		if (length1 != length2) {
			return false;
		}

		for (int i = 0; i < length1; i++) {
			if (bBuffer1.get(position1 + i) != bBuffer2.get(position2 + i)) {
				return false;
			}
		}

		return true;
	}
}

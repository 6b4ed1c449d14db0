/*
 * Accumulates bytes in a buffer that grows in 1024-byte steps, and returns an exact-length copy of
 * everything appended so far.
 */
package unnamed;

public final class ByteArrayBuilder {

	private byte[] buffer;
	private int length;

	public final void append(byte value) {
		if (this.length >= this.buffer.length) {
			grow();
		}
		this.buffer[this.length] = value;
		this.length += 1;
	}

	public final void append(byte[] srcValue) {
		// Chunks must be 1 to 1023 bytes long; a null, empty or longer array throws.
		if ((null == srcValue) || (srcValue.length <= 0)
				|| (srcValue.length >= 1024)) {
			throw new IllegalArgumentException("srcValue");
		}
		// The buffer grows until at least one byte stays free past the chunk. For example, a
		// length of 1000 plus a 100-byte chunk needs 1100 bytes, so a 1024-byte buffer grows once,
		// to 2048.
		while (this.length + srcValue.length >= this.buffer.length) {
			grow();
		}
		System.arraycopy(srcValue, 0, this.buffer, this.length,
				srcValue.length);
		this.length += srcValue.length;
	}

	public final byte[] toByteArray() {
		byte[] result = new byte[this.length];
		System.arraycopy(this.buffer, 0, result, 0, this.length);
		return result;
	}

	private void grow() {
		byte[] result = new byte[this.buffer.length + 1024];
		System.arraycopy(this.buffer, 0, result, 0, this.length);
		this.buffer = result;
	}

	public ByteArrayBuilder() {
		this.buffer = new byte[1024];
		this.length = 0;
	}
}

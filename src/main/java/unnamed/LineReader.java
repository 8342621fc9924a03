package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Wrapper around stream to read only single line, up to \r, \n or \r\n delimiter.
 */
public final class LineReader {
	// Read buffer
	private char	buffer[] = new char[512];
	/**
	 * position is the next unread char in the buffer, and limit is the count from the last read.
	 * limit becomes -1 at end of stream.
	 */
	private int		position = 0;
	private int		limit = 0;

	private InputStreamReader source = null;

	/**
	 * Creates line reading from specified stream 
	 */
	public LineReader(InputStreamReader streamIn) {
		this.source = streamIn;
	}

	/**
	 * Returns true if all characters has been read from source. 
	 */
	public final boolean atEnd() throws IOException {
		this.fill();
		return (this.limit <= 0);
	}

	// Fills buffer.
	private void fill() throws IOException {
		// The buffer is refilled only when used up, so a "\r\n" split across two reads is still
		// joined.
		if (this.position >= this.limit) {
			this.limit = this.source.read(this.buffer);
			this.position = 0;
		}
	}

	// Returns first available character, but does NOT place pointer to next one.
	private char peek() throws IOException {
		this.fill();
		return this.buffer[this.position];
	}
	
	// Returns next character and places pointer to the following one.
	private char next() throws IOException {
		this.fill();
		return this.buffer[this.position++];
	}
	
	/**
	 * Reads and returns a line from source.
	 */
	public final String readLine() throws IOException {
		// This returns "" both for an empty line and at end of stream, never null. Callers check
		// atEnd() to tell them apart.
		StringBuffer result = new StringBuffer(this.buffer.length);
		while (!this.atEnd()) {
			char current = this.peek();
			if (current == '\r') {
				this.next();
				current = this.peek();
				if (current == '\n') {
					this.next();
				}
				break;
				
			} else if (current == '\n') {
				this.next();
				break;

			} else {
				result.append(this.next());
			}
		}
		return result.toString();
	}

}

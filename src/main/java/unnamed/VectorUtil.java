package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Additional vector methods. 
 */
public final class VectorUtil {
	// This class is not supposed to be instantiated.
	VectorUtil() {
	}
	
	/**
	 * Copies vector elements from <em>start</em> to <em>end</em>. Destination vector
	 * is always cleared before copying.
	 */
	public static final Vector copyRange(Vector source, Vector destination, int start, int end) {
		// Copying stops at end or at the source size, whichever comes first. start must not be
		// negative.
		destination.removeAllElements();
		for (int i = start; i < end && i < source.size(); i++) {
			destination.addElement(source.elementAt(i));
		}
		return destination;
	}

	/**
	 * Copies all elements of source into destination; destination is cleared first.
	 */
	public static final Vector copyVector(Vector source, Vector destination) {
		destination.removeAllElements();
		for (Enumeration elements = source.elements(); elements.hasMoreElements(); ) {
			destination.addElement(elements.nextElement());
		}
		// The destination ends with one copy of source, since copyEnumeration clears it again. If
		// source and destination are the same vector, it ends empty.
		return VectorUtil.copyEnumeration(source.elements(), destination);
	}

	public static final Vector copyEnumeration(Enumeration source, Vector destination) {
        destination.removeAllElements();
		for (Enumeration elements = source; elements.hasMoreElements(); ) {
			destination.addElement(elements.nextElement());
		}
		return destination;
	}
	
}

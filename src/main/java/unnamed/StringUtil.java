package unnamed;

public final class StringUtil {
	// This class is not supposed to be instantiated.
	StringUtil() {
	}

	/**
	 * Strips, for each symbol set in turn, the characters of that set from both edges of the value.
	 */
	public static final String trim(String value, String[] symbols) {
	    String result = value;
	    // The sets apply one after another, so order matters. With {" ", "\""}, `" x "` loses its
	    // quotes but keeps the inner spaces, giving " x ".
	    for (int s = 0; s < symbols.length; s++) {
			int leftEdge, rightEdge;
			String curSymbols = symbols[s];
			
			for (leftEdge = 0; (leftEdge < result.length()) && 
						(curSymbols.indexOf(result.charAt(leftEdge)) >= 0);
					leftEdge++) {
			}
	
			String curResult = result.substring(leftEdge);
			// If everything was trimmed, rightEdge ends at -1 and the result is "".
			for (rightEdge = curResult.length() - 1; (rightEdge >= 0) && 
						(curSymbols.indexOf(curResult.charAt(rightEdge)) >= 0);
					rightEdge--) {
			}
	
		    // cut off trimmed characters on the right
		    result = curResult.substring(0, (rightEdge + 1));
		}

	    return result;
	}

}

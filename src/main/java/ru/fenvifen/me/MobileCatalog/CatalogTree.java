package ru.fenvifen.me.MobileCatalog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import unnamed.LineReader;
import unnamed.StringUtil;
import unnamed.VectorUtil;

/***
 * Read-only tree of data rows, stored in external file.<br/><br/>
 * 
 * Line format is: [level]{delimiter}[name]{delimiter}[description]<br/>
 * Default delimiter is a semicolon.<br/><br/>
 * 
 * The first line of source stores a delimiter; the second one is charset used for reading file;
 * the third one is the name of the root node.
 */
public final class CatalogTree {
	// Name of text file (resource) which keeps textual information about data items.
	private String  resourcePath;
	// Vector [level, name, description, child nodes...]
	private Vector  nodes = null;
	// Charset (from the 2nd line of the text file)
	private String  charset = null;
	// Delimiter to separate fields in text file (from the 1st line of the text file)
	private String  delimiter = null;
	// Name of root node (from the 3rd line of the text file)
	private String  rootName = null;
	// Stack of nested nodes names/levels 
	private Stack   currentPath = new Stack();
	
	// Initializes tree from associated resource.
	public CatalogTree(String resource) throws IOException {
	    // The constructor loads eagerly, so a malformed resource fails here with the exception
	    // thrown by load().
	    this.resourcePath = resource;
		this.load();
	}

	// Reads delimiter (first line of source file)
	private String readDelimiter() throws IOException {
	    // The delimiter is cached after the first call. Reading it opens the file once more, with
	    // the platform default charset, because the charset line comes later.
	    if (this.delimiter == null) {
	        InputStream source = this.getClass().getResourceAsStream(this.resourcePath);
	        try {
	            // Line delimiter: semicolon by default
	            this.delimiter = new LineReader(new InputStreamReader(source)).readLine();
	            // Only the first character counts, so a delimiter is always one char. An empty
	            // first line falls back to ";", and so does an empty file, since readLine returns
	            // "" at the end.
	            if (this.delimiter.length() == 0) {
	                this.delimiter = ";";
	            } else {
	                this.delimiter = this.delimiter.substring(0, 1);
	            }
	        } finally {
	            source.close();
	        }
	    }
	    return this.delimiter;
	}
	
	// Reads charset (second line of source file)
	private String readCharset() throws IOException {
	    if (this.charset == null) {
	        // make sure the delimiter (line #1) is known before splitting line #2
	        readDelimiter();
	        
	        InputStream source = this.getClass().getResourceAsStream(this.resourcePath);
	        try {
	            LineReader reader = new LineReader(new InputStreamReader(source));
	            reader.readLine();
	            // Only the first field of line 2 is kept, e.g. "UTF-8;" gives "UTF-8".
	            this.charset = (String) this.splitLine(reader.readLine()).elementAt(0);
	        } finally {
	            source.close();
	        }
	    }
	    return this.charset;
	}

	/**
	 * Returns a stack of nested nodes (folders, files) names, which descrbe current level
	 * for extended data items (bookmarks). 
	 */
	public final Stack getCurrentPath() {
	    return this.currentPath;
	}

	/**
	 * Returns text representation of current path. 
	 */
	public final String getPathString() {
	    // The root name is returned only for an empty path. Otherwise the names are joined with
	    // ":" and the root is left out, e.g. [A, B] gives "A:B".
	    if (this.currentPath.empty()) {
	        return this.rootName;
	    }
	    
		StringBuffer result = new StringBuffer();
		Enumeration levels = this.currentPath.elements();
		while (levels.hasMoreElements()) {
		    if (result.length() > 0) {
		        result.append(":");
		    }
			result.append(levels.nextElement());
		}
		return result.toString();
	}
	
	private boolean searchPath(Stack levels, CatalogItem parent, CatalogItem node) {
	    // A match adds its own name only when it is not extended. Ancestors are prefixed while
	    // unwinding, so finding B under A gives [A, B].
	    if (parent.equals(node)) {
	        // found
	        if (!parent.isExtended()) {
	            levels.addElement(parent.getName());
	        }
	        return true;
	    }
	    
	    for (Enumeration all = parent.getChildren().elements(); all.hasMoreElements();) {
	        CatalogItem child = (CatalogItem) all.nextElement();
	        if (this.searchPath(levels, child, node)) {
	            // recurse result
	            levels.insertElementAt(parent.getName(), 0);
	            return true;
	        }
	    }
	    
	    // not found
	    return false;
	}

	/**
	 * Returns Stack holding <em>names</em> of nodes on the path from the root to given one.<br/>
	 * Path excludes root itself. 
	 */
	public final Stack getPathTo(CatalogItem node) {
	    Stack path = new Stack();
	    // The search starts at the root, whose name is then dropped from the front of the path.
	    if (this.searchPath(path, new CatalogItem(this.nodes), node)) {
	        path.removeElementAt(0);
	    }
	    return path;
	}
	
	/**
	 * Replaces current path with a copy of the given one. Content of the current
	 * path is cleared before copying.
	 */
	public final void copyPathInto(Stack path) {
	    // Passing getCurrentPath() itself leaves the path empty, because the destination is
	    // cleared before it is read.
	    VectorUtil.copyVector(path, this.currentPath);
	}
	
	/** Marks current path empty. Next call to getCurrentNode() will return the root of tree. */
	public final void clearPath() {
	    this.currentPath.removeAllElements();
	}
	
	// Adds item if it matches search value and recursively searches among
	// NON-extended children.
	private void collectMatches(String searchValue, CatalogItem source, Hashtable storage) {
        // The starting node is tested too. Extended children are skipped entirely, so an extended
        // item can only match when it is the starting node.
        if (source.matches(searchValue, true, true)) {
            // Put item reference: could be bookmark definition or normal catalog record
            storage.put(source, source);
        }
        
        Vector children = source.getChildren();
        for (Enumeration all = children.elements(); all.hasMoreElements();) {
            CatalogItem child = (CatalogItem) all.nextElement();
            if (!child.isExtended()) {
                collectMatches(searchValue, child, storage);
            }
        }
	}
	
	/**
	 * Returns a Vector holding list of matching data items; search is performed in current node.
	 * @param searchValue value to search/match against data item fields
	 * @return a new Vector of data items found
	 */
	public final Vector findMatches(String searchValue) {
        // Items are keyed by themselves, so items equal under CatalogItem.equals are reported
        // once. Result order follows Hashtable key order, not tree order.
        Hashtable matches = new Hashtable();
        this.collectMatches(searchValue, this.getCurrentNode(), matches);
                               
        Vector result = new Vector();
		return VectorUtil.copyEnumeration(matches.keys(), result);
	}
	
	// Follows the vector of current path, returns its internal representation.
	private Vector resolveNode(Stack path) {
	    Vector result = this.nodes;
	    
		for (Enumeration levels = path.elements(); levels.hasMoreElements();) {
		    String levelName = (String)levels.nextElement();
			// Children start at index 3, after level, name and description. The first child with
			// the name wins. An unknown name leaves the position unchanged, and the next name is
			// looked up from there.
			for (int i = 3; i < result.size(); i++) {
			    Vector child = (Vector)result.elementAt(i);
			    if (levelName.equals(child.elementAt(1))) {
			        result = child;
			        break;
			    }
			}
			// Once an extended item is reached, the remaining path names are ignored.
			if ("333".equals(result.elementAt(0))) {
			    // dead stop - extended data items are not descended further
			    break;
			}
		}

	    return result;
	}

	/** Returns object representation of tree node, which corresponds to current path. */
	public final CatalogItem getCurrentNode() {
	    return new CatalogItem(this.resolveNode(this.currentPath));
	}

	// Returns representation of a node, which parent to node of current location.
	private Vector getParentNode() {
	    // This works on a copy, so currentPath is untouched. An empty path resolves to the root.
	    Stack parentPath = (Stack) VectorUtil.copyVector(this.currentPath, new Stack());
	    if (!parentPath.empty()) {
	        parentPath.pop();
	    }
	    return this.resolveNode(parentPath);
	}

	/**
	 * Splits up a string to some string pieces, using delimiter declared in this class. 
	 */
	private Vector splitLine(String line) throws IOException {
	    String delimiter = this.readDelimiter();
	    // Chars ignored on data items edges (any number of them)
	    String chunkDelimiters[] = { " ", "\"" }; 
	    
	    Vector chunks = new Vector();
	    
	    int position, backtrack = 0;
	    position = line.indexOf(delimiter);
	    while (position >= 0) {
	        // Each field is trimmed of spaces, then of quotes: ` 1 ; "Name" ;x` gives [1, Name,
	        // x]. A trailing empty field is dropped ("1;A;" gives two fields), but a leading one
	        // is kept.
	        chunks.addElement(StringUtil.trim(line.substring(backtrack, position), chunkDelimiters));
	        backtrack = position + delimiter.length();
	        position = line.indexOf(delimiter, backtrack);
	    }
	    if (backtrack < line.length()) {
	        chunks.addElement(StringUtil.trim(line.substring(backtrack), chunkDelimiters));
	    }

	    return chunks;
	}
	

	// Compares two levels as numbers: the longer one is greater, so the root's "" is lowest.
	private static int compareLevels(String level, String other) {
	    return level.length() != other.length() ? level.length() - other.length() : level.compareTo(other);
	}

	/**
	 * Loads internal tree representation. 
	 */
	private void load() throws IOException {
	    String charset = this.readCharset();
	    InputStream source = this.getClass().getResourceAsStream(this.resourcePath);
	    
	    try {
		    // This is the first use of the declared charset; lines 1 and 2 were read earlier with
		    // the default one.
		    LineReader reader = new LineReader(new InputStreamReader(source, charset));
		    // line #1 (delimiter)
		    reader.readLine();
		    // line #2 (charset)
		    reader.readLine();
			// line #3 (root node name)
			this.rootName = (String) this.splitLine(reader.readLine()).elementAt(0);

			// construct root node and reset current node
			this.nodes = new Vector();
			// The root level is "", and every non-empty level compares greater, so the first data
			// line always nests under the root.
			this.nodes.addElement("");
			this.nodes.addElement(this.rootName);
			this.nodes.addElement(null);
			// While loading, currentPath is the parser cursor: the folder names leading to the
			// last non-extended line.
			this.currentPath.removeAllElements();
			while (!reader.atEnd()) {
			    Vector lineItems = this.splitLine(reader.readLine());
				// Lines with fewer than two fields or an empty level are skipped.
				if (lineItems.size() >= 2 &&
				    lineItems.elementAt(0) != null && 
				    ((String)lineItems.elementAt(0)).length() != 0) {
					
				    // re-take top nested folder
				    Vector current = this.resolveNode(this.currentPath);
					
					// Level "333" rows keep a fourth field, padded with null. Other rows are cut
					// to level, name and description, so their children start at index 3.
					if ("333".equals(lineItems.elementAt(0))) {
					    // pad up to 4; bookmarks directly under the root are skipped
						lineItems.setSize(4);
						if (current == this.nodes) {
						    continue;
						}
					} else {
						// strip to 3
						lineItems.setSize(3);
					}
					
					// Levels compare as numbers, so "10" sorts after "9" and "333" after "4".
					int compareResult = 
					        compareLevels((String)lineItems.elementAt(0),
							(String)current.elementAt(0));
					
					// Example: "1;A", "2;B", "2;C" gives path [A], then [A, B], then [A, C], with
					// B and C both children of A.
					if (compareResult > 0) {
						// go deeper - add nested folder
						current.addElement(lineItems);
						if (!"333".equals(lineItems.elementAt(0))) {
							// extended items are not entered into the current path
						    this.currentPath.push(lineItems.elementAt(1));
						}
					} else if (compareResult == 0) {
						// add 1 more title to current path
						this.getParentNode().addElement(lineItems);
						if (!this.currentPath.empty()){
						    this.currentPath.pop();
						}
						this.currentPath.push(lineItems.elementAt(1));
					} else {
						// go up to the nearest folder of a lower level (the root's "" is lowest)
						// and add nested folder there
						while (compareLevels((String)lineItems.elementAt(0),
						        (String)this.resolveNode(this.currentPath).elementAt(0)) <= 0) {
						    this.currentPath.pop();
						}
						this.resolveNode(this.currentPath).addElement(lineItems);
						if (!"333".equals(lineItems.elementAt(0))) {
						    this.currentPath.push(lineItems.elementAt(1));
						}
					}
				}
			}
		} finally {
			source.close();
			// The path is cleared even on failure, so getCurrentNode() starts at the root
			// afterwards.
			this.currentPath.removeAllElements();
			
			System.out.println("data= "+this.nodes);
		}		
	}

}

package ru.fenvifen.me.MobileCatalog;

import java.util.Enumeration;
import java.util.Vector;

import unnamed.VectorUtil;

/**
 * This class represents a Catalog Item. There are two types of items in the
 * catalog: product details items and catalog items. To distinguish between two
 * item types - use CatalogItem.getCode(). A product's details are kept as one
 * more child with code 333.
 */
public final class CatalogItem {
    /**
     * This field keeps raw catalog item data to parse.
     */
    private Vector data = null;

    /**
     * Constructs catalog item from raw data.
     * 
     * @param data
     *            raw catalog item data.
     */
    public CatalogItem(Vector data) {
        // Layout of data: element 0 is the code and 1 the name. A details item (code 333) holds
        // its description at 2 and its icon at 3. Any other item holds its icon at 2 and its child
        // rows from index 3 on, each a Vector of the same layout.
        this.data = data;
    }

    /**
     * Get the catalog item code.
     * 
     * <p>
     * The code 333 marks a product details item.
     * </p>
     * 
     * @return catalog item code - can be used to identify type of catalog item.
     */
    public final String getCode() {
        return (String) data.elementAt(0);
    }

    /**
     * Get the name of this particular item.
     * 
     * @return catalog item name.
     */
    public final String getName() {
        return (String) data.elementAt(1);
    }

    /**
     * Utility method
     * 
     * @return true if this item is a product details item.
     */
    public final boolean isExtended() {
        return "333".equals(getCode());
    }

    /**
     * Get details of product represented by this catalog item.
     * 
     * @return product details item or <code>null</code> if this item has no
     *         details child.
     */
    public final CatalogItem getDetails() {
        // A new wrapper is made on every call, and the first child with code 333 wins.
        Enumeration enumeration = getChildVectors().elements();

        while (enumeration.hasMoreElements()) {
            Vector vect = (Vector) enumeration.nextElement();
            if ("333".equals(vect.elementAt(0)))
                return new CatalogItem(vect);
        }
        return null;
    }

    /**
     * Utility method
     * 
     * @return true if this item has a details child.
     */
    public final boolean hasDetails() {
        if (getDetails() != null)
            return true;
        else
            return false;
    }

    /**
     * utility method
     * 
     * @param name
     *            search string
     * @param recursive
     *            whether the details child is searched as well
     * @param caseIgnore
     *            whether the comparison ignores case
     * @return whether the Item matches search string
     */
    final boolean matches(String name, boolean recursive, boolean caseIgnore) {
        // The query is upper-cased once here, and that form is passed on to the details child.
        if (caseIgnore)
            name = name.toUpperCase();

        String itemName = caseIgnore ? getName().toUpperCase() : getName();
        String itemDescription = caseIgnore ? getDescription().toUpperCase()
                : getDescription();

        // && binds tighter than ||, so the details child is searched only when recursive is set.
        // It is searched only one level deep, since it is called with false. For an item that is
        // not a details item the description is "", so only the name can match here.
        if (itemName.indexOf(name) >= 0 || itemDescription.indexOf(name) >= 0
                || (recursive && hasDetails())
                && getDetails().matches(name, false, caseIgnore))
            return true;
        else
            return false;
    }

    /**
     * Get the file name of catalog item icon.
     * 
     * @return icon image name associated with this catalog item.
     */
    public final String getIcon() {
        return (String) data.elementAt(isExtended() ? 3 : 2);
    }

    /**
     * Get the description text of this catalog item.
     * 
     * <p>
     * Only details items have a description; escaped "\n" sequences are turned
     * into line breaks.
     * </p>
     * 
     * @return the description text of this catalog item.
     */
    public final String getDescription() {
        // Only details items carry a description; all other items give "".
        String descr = isExtended() ? (String) data.elementAt(2) : "";
        if (descr == null)
            return "";

        final String newline = "\n";
        final String delimiter = "\\n";

        StringBuffer sb = new StringBuffer(descr.length());
        int s = 0;
        int e = 0;
        // Replaces each two-character sequence backslash-n with a real line break, e.g. "a\\nb"
        // gives "a", a newline, then "b". The loop ends when indexOf returns -1.
        while ((e = descr.indexOf(delimiter, s)) >= s) {
            sb.append(descr.substring(s, e));
            sb.append(newline);
            s = e + delimiter.length();
        }
        // Text after the last sequence is kept; a trailing sequence adds nothing after its
        // newline.
        if (s < descr.length()) {
            sb.append(descr.substring(s));
        }
        return sb.toString();
    }

    /**
     * Used for internal needs.
     * 
     * @return subset of data vector - which related to catalog children -
     *         compatible with data field format.
     */
    private Vector getChildVectors() {
        // Details items have no child rows. Any other item needs at least three elements, or the
        // negative initial capacity makes the Vector constructor throw.
        if (isExtended())
            return new Vector(0); // no children
        /*
         * Now we need to copy all data from the child fields...
         */
        return VectorUtil.copyRange(data, new Vector(data.size() - 3), 3,
                data.size());
    }

    /**
     * Utility method for traversing the catalog tree. Get all childs of this
     * particular catalog item.
     * 
     * @return the list of all childs of the given catalog item.
     */
    public final Vector getChildren() {
        Vector childVectors = getChildVectors();
        Vector result = new Vector(childVectors.size());

        Enumeration enumeration = childVectors.elements();

        while (enumeration.hasMoreElements()) {
            Vector vect = (Vector) enumeration.nextElement();
            result.addElement(new CatalogItem(vect));
        }

        return result;
    }

    /**
     * Equality and hash use the data vector. Two wrappers made for the same row, as getDetails and
     * getChildren create, therefore compare equal.
     */
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CatalogItem other = (CatalogItem) obj;
        if (data != other.data
                && (data == null || !data.equals(other.data))) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        int hash = 5;
        hash = 23 * hash + (data != null ? data.hashCode() : 0);
        return hash;
    }
}

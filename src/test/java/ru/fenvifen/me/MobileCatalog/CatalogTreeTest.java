/*
 * Checks how CatalogTree builds its folder tree from a CSV resource and how its path stack picks
 * the current node. Each test sets a position by calling clearPath and then pushing names onto the
 * stack from getCurrentPath, and reads getCurrentNode. A search result goes back into the tree
 * through getPathTo and copyPathInto.
 */
package ru.fenvifen.me.MobileCatalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import org.junit.Test;

/**
 * The catalog rules, through CatalogTree. rows.csv has an empty delimiter line, quoted and spaced
 * fields, and \r\n, \r and \n line ends.
 */
public class CatalogTreeTest {

    // Names of the children of the node at the given path, joined with ",".
    private static String children(CatalogTree tree, String[] path) {
        // Starts from the root each time, so the pushed names never follow those left by an
        // earlier call.
        tree.clearPath();
        for (int i = 0; i < path.length; i++) {
            tree.getCurrentPath().push(path[i]);
        }
        StringBuffer names = new StringBuffer();
        // Children come out in stored order, so at the root of rows.csv this yields
        // "Телефоны,Аксессуары".
        for (Enumeration all = tree.getCurrentNode().getChildren().elements(); all.hasMoreElements();) {
            names.append(names.length() > 0 ? "," : "").append(((CatalogItem) all.nextElement()).getName());
        }
        return names.toString();
    }

    @Test
    public void rowNestsUnderNearestEarlierFolderOfLowerLevel() throws Exception {
        CatalogTree tree = new CatalogTree("/rows.csv");
        assertEquals("Телефоны,Аксессуары", children(tree, new String[0]));
        assertEquals("Nokia,Samsung", children(tree, new String[] {"Телефоны"}));
        assertEquals("Nokia 6300", children(tree, new String[] {"Телефоны", "Nokia"}));
        assertEquals("Samsung E250", children(tree, new String[] {"Телефоны", "Samsung"}));
        assertEquals("Гарнитура", children(tree, new String[] {"Аксессуары"}));
        // The returned names are ignored; the call only moves the current node onto the product so
        // its details can be read.
        children(tree, new String[] {"Телефоны", "Nokia", "Nokia 6300"});
        assertEquals("Камера 2 Мп", tree.getCurrentNode().getDetails().getDescription());
        // Levels compare as numbers: a details row under a level-4 folder stays with that folder.
        children(tree, new String[] {"Аксессуары", "Гарнитура", "Bluetooth", "BH-208"});
        assertEquals("Синяя", tree.getCurrentNode().getDetails().getDescription());
    }

    @Test
    public void fieldsAreTrimmedAndEveryLineEndSplitsRows() throws Exception {
        CatalogTree tree = new CatalogTree("/rows.csv");
        // With nothing pushed, the path string is the root title "Каталог".
        assertEquals("Каталог", tree.getPathString());
        assertEquals("Nokia,Samsung", children(tree, new String[] {"Телефоны"}));
        // Index 0 is Nokia, as the previous assertion shows.
        CatalogItem nokia = (CatalogItem) tree.getCurrentNode().getChildren().elementAt(0);
        assertEquals("nokia.png", nokia.getIcon());
    }

    @Test
    public void pathToResultUnderSecondTopFolder() throws Exception {
        CatalogTree tree = new CatalogTree("/catalog.csv");
        Vector found = tree.findMatches("bh-208");
        assertEquals(1, found.size());
        // The stack holds names from the top folder down to the result, without the root title.
        Stack path = tree.getPathTo((CatalogItem) found.elementAt(0));
        assertEquals("[Аксессуары, Bluetooth-гарнитуры, Гарнитура BH-208]", path.toString());
        // Loading the path makes the result the current node, so its details become reachable.
        tree.copyPathInto(path);
        assertTrue(tree.getCurrentNode().hasDetails());
    }
}

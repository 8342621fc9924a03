/*
 * Runs the MIDlet headless in MicroEmulator and drives it as a user would. Each step calls
 * commandAction with the screen now shown as its source, then polls the display until another
 * screen appears. The open and choose helpers find a list entry by its text and select it before
 * the command. The search helper goes through the "Поиск" entry and the search text box. The tests
 * check titles, entries, highlighted rows, alerts, the exit and screen identity across back,
 * cancel, pause and resume.
 */
package ru.fenvifen.me.MobileCatalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Each job of the MIDlet, driven in MicroEmulator's headless mode on the shipped catalog.
 */
public class MobileCatalogMIDletTest {

    /**
     * Set by start before every test; the exit test calls start again to get a fresh instance
     * after the first one ends.
     */
    private MobileCatalogMIDlet midlet;

    @Before
    public void start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                MobileCatalogMIDlet.class.getName()});
        // The emulator creates the MIDlet, so the test fetches the running instance instead of
        // constructing one.
        midlet = (MobileCatalogMIDlet) MIDletBridge.getCurrentMIDlet();
        // Waiting on null returns as soon as any screen is shown, and that first screen must be
        // the start form.
        assertSame(midlet.getStartForm(), shown(null));
    }

    // Waits, for 5 seconds at most, until the display shows something other than before.
    private Displayable shown(Displayable before) {
        // 100 tries of 50 ms cap the wait at 5 seconds. On timeout the unchanged screen is
        // returned, so the caller's assertion fails, not this helper.
        for (int i = 0; i < 100 && midlet.getDisplay().getCurrent() == before; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Rethrown unchecked so that no helper or test needs a throws clause for it.
                throw new RuntimeException(e);
            }
        }
        return midlet.getDisplay().getCurrent();
    }

    // Invokes a command on the screen shown and returns the screen shown next.
    private Displayable invoke(Command command) {
        Displayable before = midlet.getDisplay().getCurrent();
        // The screen shown is passed as the source, as the device passes it when a command is
        // pressed.
        midlet.commandAction(command, before);
        return shown(before);
    }

    // Highlights the entry with the given text in the list shown and chooses it.
    private Displayable choose(String entry, Command command) {
        List list = (List) midlet.getDisplay().getCurrent();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                // The entry is selected before the command runs, so the command acts on it.
                list.setSelectedIndex(i, true);
                return invoke(command);
            }
        }
        // An entry that isn't there fails the test, naming the list by its title.
        throw new AssertionError(entry + " is not in " + list.getTitle());
    }

    private Displayable open(String entry) {
        return choose(entry, midlet.getItemCommand());
    }

    private Displayable search(String query) {
        open("Поиск");
        // The query goes straight into the box the MIDlet exposes, then the OK command submits it.
        midlet.getSearchTextBox().setString(query);
        return invoke(midlet.getSearchOkCommand());
    }

    private static String entries(List list) {
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            names.append(i > 0 ? "," : "").append(list.getString(i));
        }
        return names.toString();
    }

    @Test
    public void startFormShowsCoverGreetingAndCommands() throws Exception {
        Form form = midlet.getStartForm();
        assertEquals("Мобильный каталог", form.getTitle());
        assertNotNull(((ImageItem) form.get(0)).getImage());
        assertEquals("Привет!", ((StringItem) form.get(2)).getLabel());
        // the commands shown with the form, as the host lists them
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector shown = (Vector) commands.invoke(form);
        assertEquals("Выход,Далее", ((Command) shown.elementAt(0)).getLabel() + ","
                + ((Command) shown.elementAt(1)).getLabel());
    }

    @Test
    public void exitEndsTheMidletFromStartFormAndProductForm() {
        // After exit, MIDletBridge no longer reports this instance as current.
        midlet.commandAction(midlet.getExitCommand(), midlet.getStartForm());
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);

        // A fresh start, then a product form under Аксессуары, checks the catalog's own exit
        // command.
        start();
        invoke(midlet.getOkCommand());
        open("Аксессуары");
        Displayable form = open("Зарядное устройство AC-3");
        midlet.commandAction(midlet.getExitCatalogCommand(), form);
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void catalogListsSearchThenTopFolders() {
        List root = (List) invoke(midlet.getOkCommand());
        assertEquals("Каталог", root.getTitle());
        assertEquals("Поиск,Телефоны,Аксессуары", entries(root));
        // The search entry and the first folder both carry icons.
        assertNotNull(root.getImage(0));
        assertNotNull(root.getImage(1));
    }

    @Test
    public void folderProductFormAndBack() {
        invoke(midlet.getOkCommand());
        open("Телефоны");
        List nokia = (List) open("Nokia");
        assertEquals("Телефоны:Nokia", nokia.getTitle());
        assertEquals("Поиск,Nokia 6300,Nokia N73", entries(nokia));

        Form form = (Form) open("Nokia 6300");
        assertEquals("Телефоны:Nokia:Nokia 6300", form.getTitle());
        assertNotNull(((ImageItem) form.get(0)).getImage());
        StringItem details = (StringItem) form.get(2);
        assertEquals("Nokia 6300", details.getLabel());
        // The text begins with a newline and puts each description line on its own line.
        assertEquals("\nКамера 2 Мп\nЭкран 2 дюйма\nBluetooth 2.0", details.getText());

        List back = (List) invoke(midlet.getBackCommandForm());
        assertEquals("Телефоны:Nokia", back.getTitle());
        // Back returns to the folder with the product just left still highlighted.
        assertEquals("Nokia 6300", back.getString(back.getSelectedIndex()));
    }

    @Test
    public void backInListHighlightsTheFolderLeftThenShowsStartForm() {
        invoke(midlet.getOkCommand());
        open("Аксессуары");
        open("Bluetooth-гарнитуры");
        List accessories = (List) invoke(midlet.getBackCommandList());
        assertEquals("Аксессуары", accessories.getTitle());
        assertEquals("Bluetooth-гарнитуры", accessories.getString(accessories.getSelectedIndex()));
        List root = (List) invoke(midlet.getBackCommandList());
        assertEquals("Аксессуары", root.getString(root.getSelectedIndex()));
        // Back from the root list returns the very same start form object.
        assertSame(midlet.getStartForm(), invoke(midlet.getBackCommandList()));
    }

    @Test
    public void searchBoxAndItsBack() {
        List root = (List) invoke(midlet.getOkCommand());
        TextBox box = (TextBox) open("Поиск");
        assertEquals("Поиск:Каталог", box.getTitle());
        // Cancel returns the same List object that was shown before the box.
        assertSame(root, invoke(midlet.getSearchCancelCommand()));
    }

    @Test
    public void emptySearchShowsWarningForFiveSeconds() {
        invoke(midlet.getOkCommand());
        Alert alert = (Alert) search("");
        assertEquals("Строка поиска не задана!", alert.getString());
        // The warning alert times out after 5000 ms.
        assertEquals(5000, alert.getTimeout());
    }

    @Test
    public void searchMatchesNamesAndDescriptionsUnderCurrentFolder() {
        invoke(midlet.getOkCommand());
        List results = (List) search("BLUETOOTH");
        assertEquals("Результат:Каталог", results.getTitle());
        String found = entries(results);
        // Upper-case "BLUETOOTH" still finds three results: two by name and Nokia 6300 by its
        // "Bluetooth 2.0" description.
        assertEquals(3, results.size());
        assertTrue(found, found.contains("Nokia 6300") && found.contains("Bluetooth-гарнитуры")
                && found.contains("Гарнитура BH-208"));
        TextBox box = (TextBox) invoke(midlet.getBackSearchCommand());
        // Back from the results reopens the box with the query kept.
        assertEquals("BLUETOOTH", box.getString());

        invoke(midlet.getSearchCancelCommand());
        open("Телефоны");
        // Searching from Телефоны leaves out the accessories, so only Nokia 6300 matches.
        assertEquals("Nokia 6300", entries((List) search("bluetooth")));
    }

    @Test
    public void searchWithNoMatchAndChoosingIt() {
        List root = (List) invoke(midlet.getOkCommand());
        List results = (List) search("iPhone");
        assertEquals("Ничего не найдено", entries(results));
        // Choosing the placeholder entry returns to the list the search started from.
        assertSame(root, choose("Ничего не найдено", midlet.getItemSearchCommand()));
    }

    @Test
    public void choosingResultOpensItWhereverItStands() {
        invoke(midlet.getOkCommand());
        search("bluetooth");
        // A result opens at its own place in the tree, and the title gives its full path.
        Form form = (Form) choose("Гарнитура BH-208", midlet.getItemSearchCommand());
        assertEquals("Аксессуары:Bluetooth-гарнитуры:Гарнитура BH-208", form.getTitle());

        // Two backs return to the root before searching again, so the folder result is opened from
        // the top as well.
        invoke(midlet.getBackCommandForm());
        invoke(midlet.getBackCommandList());
        search("bluetooth");
        List folder = (List) choose("Bluetooth-гарнитуры", midlet.getItemSearchCommand());
        assertEquals("Аксессуары:Bluetooth-гарнитуры", folder.getTitle());
    }

    @Test
    public void pauseAndResumeKeepScreenAndCatalog() {
        invoke(midlet.getOkCommand());
        List phones = (List) open("Телефоны");
        // Calling pauseApp then startApp keeps both the List object and the tree position, so
        // Samsung still opens under Телефоны.
        midlet.pauseApp();
        midlet.startApp();
        assertSame(phones, shown(null));
        assertEquals("Телефоны:Samsung", ((List) open("Samsung")).getTitle());
    }
}

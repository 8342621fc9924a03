package ru.fenvifen.me.MobileCatalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Each job of the MIDlet, driven in MicroEmulator's headless mode on the shipped catalog.
 */
public class MobileCatalogMIDletTest {

    private MobileCatalogMIDlet midlet;

    @Before
    public void start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                MobileCatalogMIDlet.class.getName()});
        midlet = (MobileCatalogMIDlet) MIDletBridge.getCurrentMIDlet();
        assertSame(midlet.getStartForm(), shown(null));
    }

    // Waits, for 5 seconds at most, until the display shows something other than before.
    private Displayable shown(Displayable before) {
        for (int i = 0; i < 100 && midlet.getDisplay().getCurrent() == before; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return midlet.getDisplay().getCurrent();
    }

    // Invokes a command on the screen shown and returns the screen shown next.
    private Displayable invoke(Command command) {
        Displayable before = midlet.getDisplay().getCurrent();
        midlet.commandAction(command, before);
        return shown(before);
    }

    // Highlights the entry with the given text in the list shown and chooses it.
    private Displayable choose(String entry, Command command) {
        List list = (List) midlet.getDisplay().getCurrent();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                return invoke(command);
            }
        }
        throw new AssertionError(entry + " is not in " + list.getTitle());
    }

    private Displayable open(String entry) {
        return choose(entry, midlet.getItemCommand());
    }

    private Displayable search(String query) {
        open("Поиск");
        midlet.getSearchTextBox().setString(query);
        return invoke(midlet.getSearchOkCommand());
    }

    @Test
    public void emptySearchShowsWarningForFiveSeconds() {
        invoke(midlet.getOkCommand());
        Alert alert = (Alert) search("");
        assertEquals("Строка поиска не задана!", alert.getString());
        assertEquals(5000, alert.getTimeout());
    }
}

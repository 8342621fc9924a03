package ru.fenvifen.me.MobileCatalog;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet that browses a CatalogTree read from /catalog.csv. Screens are built lazily by their
 * getters and cached in fields. Setting a field to null makes the next getter call rebuild that
 * screen from the navigator's current node.
 */
public class MobileCatalogMIDlet extends MIDlet implements CommandListener 
{
    private boolean paused = false;

    private Command exitCommand;
    private Command okCommand;
    private Command backCommandList;
    private Command itemCommand;
    private Command backCommandForm;
    private Command exitCatalogCommand;
    private Command searchOkCommand;
    private Command searchCancelCommand;
    private Command itemSearchCommand;
    private Command backSearchCommand;
    private Form startForm;
    private StringItem startStringItem;
    private ImageItem startImageItem;
    private Spacer spacer;
    private List catalogList;
    private Form catalogForm;
    private ImageItem catalogImageItem;
    private Spacer catalogSpacer;
    private StringItem catalogStringItem;
    private TextBox searchTextBox;
    private List searchList;
    private Alert searchAlert;
    private Gauge indicator;
    private Image coverImage;

    /** Last selected entry name per catalog node code. */
    private Hashtable selections = new Hashtable();

    /**
     * Returns null instead of throwing when the path is null or the resource cannot be loaded.
     * Callers can then pass the result straight to List.append or ImageItem, which accept a null
     * image.
     */
    private static Image loadImage(String path)
    {
        if (path == null)
            return null;

        try
        {
            return Image.createImage(path);
        }
        catch (IOException e)
        {
            System.err.println("Image resource is not found: " + ((path == null || path.length() == 0) ? "<empty>" : path));
            e.printStackTrace();
        }
        return null;
    }

    private CatalogTree navigator = null;

    /**
     * Returns a display instance.
     * @return the display instance.
     */
    public Display getDisplay()
    {
        return Display.getDisplay(this);
    }

    /**
     * Exits MIDlet.
     */
    public void exitMIDlet()
    {
        switchDisplayable(null, null);
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Called when MIDlet is started.
     * Checks whether the MIDlet have been already started and initialize/starts or resumes the MIDlet.
     */
    public void startApp()
    {
        // paused separates a resume after pauseApp from the first start. Only the first start
        // reads the catalog and shows the start form.
        if (paused)
        {
            resumeMIDlet();
        }
        else
        {
            try
            {
                navigator = new CatalogTree("/catalog.csv");
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }

            startMIDlet();
        }
        paused = false;
    }

    /**
     * Called when MIDlet is paused.
     */
    public void pauseApp()
    {
        paused = true;
    }

    /**
     * Called to signal the MIDlet to terminate.
     * @param unconditional if true, then the MIDlet has to be unconditionally terminated and all resources has to be released.
     */
    public void destroyApp(boolean unconditional)
    {
    }

    /**
     * Switches a current displayable in a display. The <code>display</code> instance is taken from <code>getDisplay</code> method. This method is used by all actions in the design for switching displayable.
     * @param alert the Alert which is temporarily set to the display; if <code>null</code>, then <code>nextDisplayable</code> is set immediately
     * @param nextDisplayable the Displayable to be set
     */
    public void switchDisplayable(Alert alert, Displayable nextDisplayable)
    {
        Display display = getDisplay();
        if (alert == null)
        {
            display.setCurrent(nextDisplayable);
        }
        else
        {
            display.setCurrent(alert, nextDisplayable);
        }
    }

    /**
     * Performs an action assigned to the Started point.
     */
    public void startMIDlet()
    {
        switchDisplayable(null, getStartForm());
    }

    /**
     * Performs an action assigned to the Resumed point.
     */
    public void resumeMIDlet()
    {
    }

    /**
     * Called by a system to indicated that a command has been invoked on a particular displayable.
     * @param command the Command that was invoked
     * @param displayable the Displayable were the command was invoked
     */
    public void commandAction(Command command, Displayable displayable)
    {
        if (displayable == catalogForm)
        {
            if (command == backCommandForm)
            {
                // The details form belongs to the node on top of the path, so popping returns to
                // the parent's list. The guard keeps an empty path from being popped.
                if (!navigator.getCurrentPath().empty())
                {
                    navigator.getCurrentPath().pop();
                }
                // Dropping the cached list makes getCatalogList rebuild it for the new current
                // node.
                catalogList = null;
                switchDisplayable(null, getCatalogList());
            }
            else if (command == exitCatalogCommand)
            {
                exitMIDlet();
            }
        }
        else if (displayable == catalogList)
        {
            // setSelectCommand maps selection in this list to itemCommand. This branch only covers
            // a SELECT_COMMAND that still arrives, and reroutes it to the itemCommand handling.
            if (command == List.SELECT_COMMAND)
            {
                catalogListAction();
            }
            else if (command == backCommandList)
            {
                isFirstLevel();
            }
            else if (command == itemCommand)
            {
                isSearch();
            }
        }
        else if (displayable == searchList)
        {
            // The search list sets no select command, so a selection arrives as SELECT_COMMAND and
            // is rerouted to itemSearchCommand.
            if (command == List.SELECT_COMMAND)
            {
                searchListAction();
            }
            else if (command == backSearchCommand)
            {
                switchDisplayable(null, getSearchTextBox());
            }
            else if (command == itemSearchCommand)
            {
                isSearchResultEmpty();
            }
        }
        else if (displayable == searchTextBox)
        {
            if (command == searchCancelCommand)
            {
                // Returns to the cached catalog list, so the node and the highlighted entry are
                // the ones shown before the search.
                switchDisplayable(null, getCatalogList());
            }
            else if (command == searchOkCommand)
            {
                isSearchTextEmpty();
            }
        }
        else if (displayable == startForm)
        {
            if (command == exitCommand)
            {
                exitMIDlet();
            }
            else if (command == okCommand)
            {
                // Leaving the start form always begins browsing with an empty path.
                navigator.clearPath();

                switchDisplayable(null, getCatalogList());
            }
        }
    }

    /**
     * Returns an initialized instance of exitCommand component.
     * @return the initialized component instance
     */
    public Command getExitCommand()
    {
        if (exitCommand == null)
        {
            exitCommand = new Command("Выход", Command.EXIT, 0);
        }
        return exitCommand;
    }

    /**
     * Returns an initialized instance of startForm component.
     * @return the initialized component instance
     */
    public Form getStartForm()
    {
        if (startForm == null)
        {
            startForm = new Form("Мобильный каталог", new Item[]
                    {
                        getStartImageItem(), getSpacer(), getStartStringItem()
                    });
            startForm.addCommand(getExitCommand());
            startForm.addCommand(getOkCommand());
            startForm.setCommandListener(this);
        }
        return startForm;
    }

    /**
     * Returns an initialized instance of startStringItem component.
     * @return the initialized component instance
     */
    public StringItem getStartStringItem()
    {
        if (startStringItem == null)
        {
            startStringItem = new StringItem("Привет!", "Добро пожаловать в демонстрационный мобильный каталог." + "\n" + "Для перехода к каталогу выберите \"Далее\".", Item.PLAIN);
            startStringItem.setLayout(ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE);
        }
        return startStringItem;
    }

    /**
     * Returns an initialized instance of okCommand component.
     * @return the initialized component instance
     */
    public Command getOkCommand()
    {
        if (okCommand == null)
        {
            okCommand = new Command("Далее", Command.OK, 0);
        }
        return okCommand;
    }

    /**
     * Returns an initialized instance of backCommandList component.
     * @return the initialized component instance
     */
    public Command getBackCommandList()
    {
        if (backCommandList == null)
        {
            backCommandList = new Command("Назад", Command.BACK, 0);
        }
        return backCommandList;
    }

    /**
     * Returns an initialized instance of itemCommand component.
     * @return the initialized component instance
     */
    public Command getItemCommand()
    {
        if (itemCommand == null)
        {
            itemCommand = new Command("Выбрать", Command.ITEM, 0);
        }
        return itemCommand;
    }

    /**
     * Returns an initialized instance of startImageItem component.
     * @return the initialized component instance
     */
    public ImageItem getStartImageItem()
    {
        if (startImageItem == null)
        {
            // getCoverImage may return null when /catalogMain.jpg cannot be loaded; the alt text is
            // then used instead.
            startImageItem = new ImageItem("", getCoverImage(), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_VCENTER | ImageItem.LAYOUT_NEWLINE_AFTER, "<Missing Image>");
        }
        return startImageItem;
    }

    /**
     * Returns an initialized instance of spacer component.
     * @return the initialized component instance
     */
    public Spacer getSpacer()
    {
        if (spacer == null)
        {
            spacer = new Spacer(10, 10);
        }
        return spacer;
    }

    /**
     * Returns an initialized instance of backCommandForm component.
     * @return the initialized component instance
     */
    public Command getBackCommandForm()
    {
        if (backCommandForm == null)
        {
            backCommandForm = new Command("Назад", Command.BACK, 0);
        }
        return backCommandForm;
    }

    /**
     * Returns an initialized instance of catalogImageItem component.
     * @return the initialized component instance
     */
    public ImageItem getCatalogImageItem()
    {
        if (catalogImageItem == null)
        {
            // Created with no image. An image from /picture/ is set only when the current node has
            // a details child with an icon.
            catalogImageItem = new ImageItem("", null,
                    ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_VCENTER | ImageItem.LAYOUT_NEWLINE_AFTER,
                    "");
            
            CatalogItem details = navigator.getCurrentNode().getDetails();
            if (details != null && details.getIcon() != null)
                catalogImageItem.setImage(loadImage("/picture/" + details.getIcon()));
        }
        return catalogImageItem;
    }

    /**
     * Returns an initialized instance of catalogSpacer component.
     * @return the initialized component instance
     */
    public Spacer getCatalogFormSpacer()
    {
        if (catalogSpacer == null)
        {
            catalogSpacer = new Spacer(10, 10);
        }
        return catalogSpacer;
    }

    /**
     * Returns an initialized instance of catalogStringItem component.
     * @return the initialized component instance
     */
    public StringItem getCatalogStringItem()
    {
        if (catalogStringItem == null)
        {
            // The placeholder label and text stay only when the current node has no details child.
            catalogStringItem = new StringItem("Описание", "Подробности", Item.PLAIN);
            catalogStringItem.setLayout(ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER);
            CatalogItem details = navigator.getCurrentNode().getDetails();
            if (details != null)
            {
                catalogStringItem.setLabel(details.getName());
                // The leading newline puts the description on the line below the name label.
                catalogStringItem.setText("\n" + details.getDescription());
            }
        }
        return catalogStringItem;
    }

    /**
     * Returns an initialized instance of searchAlert component.
     * @return the initialized component instance
     */
    public Alert getSearchTextAlert()
    {
        if (searchAlert == null)
        {
            searchAlert = new Alert("Внимание!", "Строка поиска не задана!", null, AlertType.WARNING);
            // MIDP accepts only a non-interactive gauge without label or commands as an alert
            // indicator. getIndicator builds one that is half full (50 of 100).
            try
            {
                searchAlert.setIndicator(getIndicator());
            }
            catch (IllegalArgumentException e)
            {
                // MicroEmulator 2.0.x refuses every gauge here (it checks a preferred size that
                // is never -1), so the alert is shown there without the indicator.
            }
            // 5000 ms: the warning stays up for five seconds unless dismissed.
            searchAlert.setTimeout(5000);
        }
        return searchAlert;
    }

    /**
     * Returns an initialized instance of indicator component.
     * @return the initialized component instance
     */
    public Gauge getIndicator()
    {
        if (indicator == null)
        {
            indicator = new Gauge(null, false, 100, 50);
        }
        return indicator;
    }

    /**
     * Returns an initialized instance of coverImage component.
     * @return the initialized component instance
     */
    public Image getCoverImage()
    {
        // A failed load leaves coverImage null, so the load is tried again on every call.
        if (coverImage == null)
        {
            try
            {
                coverImage = Image.createImage("/catalogMain.jpg");
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return coverImage;
    }

    /**
     * Returns an initialized instance of catalogList component.
     * @return the initialized component instance
     */
    public List getCatalogList()
    {
        if (catalogList == null)
        {
            // Entry 0 is always the search entry, and catalog children start at index 1. isSearch,
            // isFirstLevel and isLastLevel rely on this offset.
            catalogList = new List("Мобильный каталог", List.IMPLICIT);
            catalogList.addCommand(getBackCommandList());
            catalogList.addCommand(getItemCommand());
            catalogList.setCommandListener(this);
            catalogList.setFitPolicy(List.TEXT_WRAP_DEFAULT);
            // Selecting an entry fires itemCommand, which leads to isSearch.
            catalogList.setSelectCommand(getItemCommand());

            CatalogItem item = navigator.getCurrentNode();

            catalogList.append("Поиск", loadImage("/search_16x16.png"));

            Enumeration enumeration = item.getChildren().elements();

            while (enumeration.hasMoreElements())
            {
                CatalogItem child = (CatalogItem) enumeration.nextElement();
                catalogList.append(child.getName(), child.getIcon() == null ? null : loadImage("/icon/" + child.getIcon()));
            }

            // Restores the highlight to the entry last chosen under this node code. Entries are
            // matched by name, including entry 0. When several entries share the name, the last of
            // them ends up selected.
            String select = (String) selections.get(item.getCode());
            if (select != null)
            {
                for (int i = 0; i < catalogList.size(); i++)
                {
                    if (catalogList.getString(i).equals(select))
                        catalogList.setSelectedIndex(i, true);
                }
            }

            // The title shows the current path rather than the constructor title.
            catalogList.setTitle(navigator.getPathString());
        }
        return catalogList;
    }

    /**
     * Returns an initialized instance of catalogForm component.
     * @return the initialized component instance
     */
    public Form getCatalogForm()
    {
        if (catalogForm == null)
        {
            // Nulling the parts first makes the getters below rebuild them for the current node.
            // Otherwise the form would keep showing the previous product.
            catalogImageItem = null;
            catalogStringItem = null;
            catalogSpacer = null;
            catalogForm = new Form("Мобильный каталог", new Item[]
                    {
                        getCatalogImageItem(), getCatalogFormSpacer(), getCatalogStringItem()
                    });
            catalogForm.addCommand(getBackCommandForm());
            catalogForm.addCommand(getExitCatalogCommand());
            catalogForm.setCommandListener(this);

            catalogForm.setTitle(navigator.getPathString());
        }
        return catalogForm;
    }

    public void catalogListAction()
    {
        getCatalogList().getString(getCatalogList().getSelectedIndex());
        commandAction(getItemCommand(), getCatalogList());
    }

    public void isFirstLevel()
    {
        // Remembering the highlighted entry lets the list reopen on it when the user returns to
        // this node. Index 0 is the search entry and is never stored.
        int selection = getCatalogList().getSelectedIndex();

        if (selection > 0)
        {
            selections.put(navigator.getCurrentNode().getCode(), getCatalogList().getString(selection));
        }

        // At the top level Back leaves the catalog for the start form, and the cached list stays
        // as it is.
        if (navigator.getCurrentPath().empty())
        {
            switchDisplayable(null, getStartForm());
            return;
        }

        if (!navigator.getCurrentPath().empty())
        {
            navigator.getCurrentPath().pop();
        }

        catalogList = null;
        switchDisplayable(null, getCatalogList());
    }

    public Command getExitCatalogCommand()
    {
        if (exitCatalogCommand == null)
        {
            exitCatalogCommand = new Command("Выход", Command.EXIT, 0);
        }
        return exitCatalogCommand;
    }

    /**
     * Descends into the highlighted child by pushing its name onto the path. The child's details
     * form is shown if it has one; otherwise its list is rebuilt. At index 0 nothing is pushed and
     * the current node is shown again.
     */
    public void isLastLevel()
    {
        int selection = getCatalogList().getSelectedIndex();

        if (selection > 0)
        {
            String select = getCatalogList().getString(selection);
            selections.put(navigator.getCurrentNode().getCode(), select);
            navigator.getCurrentPath().push(select);
        }

        if (navigator.getCurrentNode().hasDetails())
        {
            catalogForm = null;
            switchDisplayable(null, getCatalogForm());
        }
        else
        {
            catalogList = null;
            switchDisplayable(null, getCatalogList());
        }
    }

    public void isSearch()
    {
        // Index 0 is the search entry. A fresh text box is made each time, so the previous query
        // is dropped and the title matches the current path.
        if (getCatalogList().getSelectedIndex() == 0)
        {
            searchTextBox = null;
            switchDisplayable(null, getSearchTextBox());
        }
        else
        {
            isLastLevel();
        }
    }

    /**
     * Makes the same choice as isLastLevel for a node reached from search results: details form if
     * the node has details, child list otherwise.
     */
    public void isDetails()
    {
        if (navigator.getCurrentNode().hasDetails())
        {
            catalogForm = null;
            switchDisplayable(null, getCatalogForm());
        }
        else
        {
            catalogList = null;
            switchDisplayable(null, getCatalogList());
        }
    }

    /**
     * Results of the last search. Their order matches the entries of searchList, so a list index
     * is also an index into this vector.
     */
    private Vector searchResults = new Vector(0);

    public void isSearchTextEmpty()
    {
        // An empty query shows the warning. Since the alert is passed as the only displayable, the
        // display returns to the text box after it.
        if (getSearchTextBox().getString().length() == 0)
        {
            switchDisplayable(null, getSearchTextAlert());
        }
        else
        {
            searchResults = navigator.findMatches(searchTextBox.getString());
            // Dropping the cached results list makes it rebuild from the new searchResults.
            searchList = null;
            switchDisplayable(null, getSearchList());
        }
    }

    public Command getSearchCancelCommand()
    {
        if (searchCancelCommand == null)
        {
            searchCancelCommand = new Command("Назад", Command.CANCEL, 0);
        }
        return searchCancelCommand;
    }

    public TextBox getSearchTextBox()
    {
        if (searchTextBox == null)
        {
            // The query is limited to 100 characters of any input.
            searchTextBox = new TextBox("Поиск", null, 100, TextField.ANY);
            searchTextBox.addCommand(getSearchCancelCommand());
            searchTextBox.addCommand(getSearchOkCommand());
            searchTextBox.setCommandListener(this);

            searchTextBox.setTitle("Поиск:" + navigator.getPathString());
        }

        return searchTextBox;
    }

    public void isSearchResultEmpty()
    {
        // With no results, the only entry is the "Ничего не найдено" placeholder. Choosing it goes
        // back to the catalog list instead of indexing the empty vector.
        if (searchResults.isEmpty())
        {
            switchDisplayable(null, getCatalogList());
        }
        else
        {
            int selected = getSearchList().getSelectedIndex();
            // Moves the navigator to the chosen result through its path before isDetails decides
            // which screen to show.
            navigator.copyPathInto(navigator.getPathTo((CatalogItem) searchResults.elementAt(selected)));
            isDetails();
        }
    }

    public void searchListAction()
    {
        getSearchList().getString(getSearchList().getSelectedIndex());
        commandAction(getItemSearchCommand(), getSearchList());
    }

    public Command getBackSearchCommand()
    {
        if (backSearchCommand == null)
        {
            backSearchCommand = new Command("Назад", Command.BACK, 0);
        }
        return backSearchCommand;
    }

    public Command getItemSearchCommand()
    {
        if (itemSearchCommand == null)
        {
            itemSearchCommand = new Command("Выбрать", Command.ITEM, 0);
        }
        return itemSearchCommand;
    }

    public List getSearchList()
    {
        if (searchList == null)
        {
            searchList = new List("Результаты", List.IMPLICIT);
            searchList.addCommand(getBackSearchCommand());
            searchList.addCommand(getItemSearchCommand());
            searchList.setCommandListener(this);

            searchList.setTitle("Результат:" + navigator.getPathString());

            if (searchResults.size() == 0)
            {
                searchList.append("Ничего не найдено", loadImage("/search_16x16.png"));
            }
            else
            {
                Enumeration enumeration = searchResults.elements();
                while (enumeration.hasMoreElements())
                {
                    CatalogItem item = (CatalogItem) enumeration.nextElement();
                    searchList.append(item.getName(), loadImage("/icon/" + item.getIcon()));
                }
            }
        }

        return searchList;
    }

    public Command getSearchOkCommand()
    {
        if (searchOkCommand == null)
        {
            searchOkCommand = new Command("Поиск", Command.OK, 0);
        }
        return searchOkCommand;
    }
}

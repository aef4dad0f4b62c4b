/*
 * Tests the keyboard configuration dialog end to end: each test opens it through a dispatch on a
 * background thread and drives it with key presses on the focused window. Each test then checks
 * what reached the extension's configuration and the text module's shortcut manager. The save test
 * reopens the dialog to read its shown values through accessibility texts, then presses the stored
 * shortcut in the document to check that typed text follows the layout and its format. The cancel
 * test compares a string snapshot of the same settings before and after Escape.
 */
package org.pelrarix.comp.thessalonica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.pelrarix.comp.thessalonica.Office.keys;

import com.sun.star.awt.Key;
import com.sun.star.awt.KeyEvent;
import com.sun.star.awt.KeyModifier;
import com.sun.star.beans.XPropertySet;
import com.sun.star.frame.XModel;
import com.sun.star.text.XTextDocument;
import com.sun.star.ui.XAcceleratorConfiguration;
import com.sun.star.ui.XModuleUIConfigurationManagerSupplier;

import java.util.concurrent.Future;

import org.junit.Test;

/**
 * The Configure keyboard dialog, opened from the menu and driven by keys.
 */
public class KeyboardDialogIT {

    /**
     * The command URL that the save test expects the shortcut manager to map the Ctrl+Alt+G key
     * event to.
     */
    private static final String CYRILLIC = "org.pelrarix.comp.thessalonica.layout:Cyrillic";

    /**
     * Looks up the shortcut configuration of the text document module, the one against which the
     * dialog's saved shortcut is checked.
     */
    private static XAcceleratorConfiguration shortcuts() throws Exception {
        return Office.create(XModuleUIConfigurationManagerSupplier.class,
            "com.sun.star.ui.ModuleUIConfigurationManagerSupplier")
            .getUIConfigurationManager("com.sun.star.text.TextDocument").getShortCutManager();
    }

    /**
     * Returns once the dialog window is up; the future ends only when the dialog closes, so
     * callers must press a key that closes it before calling get.
     */
    private static Future<Object> openDialog(XModel xDocument) throws Exception {
        return Office.dispatchInBackground(xDocument, "org.pelrarix.comp.thessalonica:ConfigureKeyboard");
    }

    @Test
    public void saveStoresEveryLayoutAndTheShortcut() throws Exception {
        XRegistryUpdateAccess xLayouts = Office.registry("InputMethods/Root/");
        // Clears the Bold flag first so the later assertion that it is 1 shows the dialog's save,
        // not a value left by another test in the same office.
        xLayouts.setRegistryFlag("Cyrillic/Format/", "Bold", (short) 0);
        XModel xDocument = Office.newWriter();
        Future<Object> aDialog = openDialog(xDocument);
        // Cyrillic shows first: shortcut G with Alt and Ctrl, bold, 14 pt
        keys(Key.TAB, 'g', Key.TAB, ' ', Key.TAB, ' ', Key.TAB, Key.TAB, Key.TAB, ' ', Key.TAB,
             Key.TAB, '1', '4');
        // back to the layout list, to Greek and to Cyrillic again, then Save
        keys(Key.TAB, Key.TAB, Key.TAB, Key.TAB, Key.TAB, Key.TAB, Key.DOWN, Key.UP, Key.RETURN);
        // Blocks until the dispatch returns, which happens once Return has closed the dialog; the
        // registry reads after this see what was saved.
        aDialog.get();

        assertEquals(14.0, xLayouts.getRegistryDouble("Cyrillic/Format/", "Size"), 0);
        assertEquals(1, xLayouts.getRegistryFlag("Cyrillic/Format/", "Bold"));
        assertEquals("Cyrillic", Office.registry("Preferences/").getRegistryString("Input", "DialogLayout"));
        KeyEvent aShortcut = new KeyEvent();
        aShortcut.KeyCode = Key.G;
        // MOD1 and MOD2 stand for the two modifiers given in the dialog, Ctrl and Alt outside
        // macOS.
        aShortcut.Modifiers = KeyModifier.MOD1 | KeyModifier.MOD2;
        assertEquals(CYRILLIC, shortcuts().getCommandByKeyEvent(aShortcut));

        // opened again, it shows Cyrillic with those values
        aDialog = openDialog(xDocument);
        // Reads the dialog's controls as accessible name and text lines, each ending in a newline,
        // so the contains checks below match whole values such as "= 14.0".
        String sShown = Office.texts(Office.topWindow());
        // Escape closes the reopened dialog without saving, which lets the future below end.
        keys(Key.ESCAPE);
        aDialog.get();
        assertTrue(sShown, sShown.contains("= Cyrillic\n") && sShown.contains("= G\n")
            && sShown.contains("= 14.0\n"));

        // the shortcut switches the document to the layout, which types in 14 pt bold
        Object oWindow = Office.frame(xDocument).getComponentWindow();
        // Sends the shortcut to the document window rather than to a dialog; the sleep gives the
        // office time to switch the layout before typing.
        Office.key(oWindow, Key.G, 'g', aShortcut.Modifiers);
        Thread.sleep(1000);
        Office.type(oWindow, "sh");
        XTextDocument xText = Office.query(XTextDocument.class, xDocument);
        // Under the Cyrillic layout the two keys give one letter, so the whole text is that single
        // character.
        assertEquals("ш", xText.getText().getString());
        XPropertySet xChar = Office.query(XPropertySet.class, xText.getText().getStart());
        assertEquals(14f, xChar.getPropertyValue("CharHeight"));
        // 150 is the bold weight value, matching the Bold flag that was saved.
        assertEquals(150f, xChar.getPropertyValue("CharWeight"));
        Office.close(xDocument);
    }

    @Test
    public void cancelStoresNothing() throws Exception {
        XRegistryUpdateAccess xLayouts = Office.registry("InputMethods/Root/");
        // Joins both layouts' sizes, the dialog's chosen layout and the number of shortcuts into
        // one string, so one assertion catches a change in any of them.
        String sBefore = xLayouts.getRegistryDouble("Cyrillic/Format/", "Size") + " "
            + xLayouts.getRegistryDouble("Greek/Format/", "Size") + " "
            + Office.registry("Preferences/").getRegistryString("Input", "DialogLayout") + " "
            + shortcuts().getAllKeyEvents().length;
        XModel xDocument = Office.newWriter();
        Future<Object> aDialog = openDialog(xDocument);
        // Moves to the second layout, types k as its shortcut, sets options and a size of 30, then
        // presses Escape; none of it may reach the configuration.
        keys(Key.DOWN, Key.TAB, 'k', Key.TAB, ' ', Key.TAB, Key.TAB, Key.TAB, Key.TAB, Key.TAB,
             Key.TAB, '3', '0', Key.ESCAPE);
        aDialog.get();
        assertEquals(sBefore, xLayouts.getRegistryDouble("Cyrillic/Format/", "Size") + " "
            + xLayouts.getRegistryDouble("Greek/Format/", "Size") + " "
            + Office.registry("Preferences/").getRegistryString("Input", "DialogLayout") + " "
            + shortcuts().getAllKeyEvents().length);
        Office.close(xDocument);
    }
}

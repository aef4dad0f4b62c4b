/*
 * Calls the extension's shared services by their service names in the running office and checks
 * their results on real documents, dialogs and configuration. The checks cover locale and list
 * helpers, document queries, path expansion, named access to dialog controls, format descriptors
 * on text ranges, configuration reads and writes with localized fallbacks, and the search for
 * formatted ranges across paragraphs, footnotes and tables. Several tests write configuration
 * values and set them back afterwards, since all tests share one office.
 */
package org.pelrarix.comp.thessalonica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.star.beans.NamedValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.frame.XModel;
import com.sun.star.lang.IllegalArgumentException;
import com.sun.star.lang.Locale;
import com.sun.star.lang.XLocalizable;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.text.XTextDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The services other components and macros call by name, through the office.
 */
public class ServicesIT {

    private static XCommonItemsProvider common() throws Exception {
        // Creates a new provider in the office on each call.
        return Office.create(XCommonItemsProvider.class, "org.pelrarix.comp.thessalonica.CommonItemsProvider");
    }

    private static List<String> names(NamedValue[] aValues) {
        // Keeps only the names, in the given order, so lists can be compared with assertEquals.
        List<String> aNames = new ArrayList<String>();
        for (NamedValue aValue : aValues) aNames.add(aValue.Name);
        return aNames;
    }

    @Test
    public void commonItemsLocalesLanguagesAndLists() throws Exception {
        XCommonItemsProvider xCommon = common();
        Locale aLocale = xCommon.convertStringToLocale("de_AT");
        // Joined with spaces, an empty variant leaves a trailing space: "de_AT" gives language de,
        // country AT and no variant.
        assertEquals("de AT ", aLocale.Language + " " + aLocale.Country + " " + aLocale.Variant);
        // Converting back uses a hyphen, so the underscore form does not come back as written.
        assertEquals("de-AT", xCommon.convertLocaleToString(aLocale));
        // A three-part tag keeps its variant through both conversions.
        assertEquals("sr-RS-latin", xCommon.convertLocaleToString(xCommon.convertStringToLocale("sr-RS-latin")));
        assertEquals("en", xCommon.getOfficeLocale().Language);
        assertEquals("", xCommon.getGUILocale().Language);
        assertTrue(xCommon.getLanguageByLocale(new Locale("en", "US", "")).startsWith("English"));
        // An empty locale maps to "(No language)", the item that also comes second in the language
        // list.
        assertEquals("(No language)", xCommon.getLanguageByLocale(new Locale("", "", "")));

        List<String> aLanguages = names(xCommon.getLanguageList());
        // The list opens with these two fixed items, before any real language.
        assertEquals(Arrays.asList("(No changes)", "(No language)"), aLanguages.subList(0, 2));
        assertTrue(aLanguages.contains("Greek (Greece)"));
        // the fonts of the active window
        XModel xDocument = Office.newWriter();
        List<String> aFonts = Arrays.asList(xCommon.getFontList());
        Office.close(xDocument);
        assertEquals("(No changes)", aFonts.get(0));
        assertTrue(aFonts.contains("DejaVu Sans"));
        // Titles of the layout nodes under the given path, in order; a path that does not exist
        // gives an empty list rather than an error.
        assertEquals(Arrays.asList("Cyrillic", "Greek"),
            names(xCommon.getItemList("org.pelrarix.comp.thessalonica.InputMethods/Root/", "Title")));
        assertEquals(0, xCommon.getItemList("org.pelrarix.comp.thessalonica.NoSuchThing/", "Title").length);
        NamedValue[] aKeys = xCommon.getKeyList();
        // The key list opens with "[None]", and letter keys such as G follow.
        assertEquals("[None]", aKeys[0].Name);
        assertTrue(names(aKeys).contains("G"));
    }

    @Test
    public void commonItemsDocumentsPathsAndCommands() throws Exception {
        XCommonItemsProvider xCommon = common();
        XModel xWriter = Office.newWriter();
        XModel xCalc = Office.load("private:factory/scalc");
        assertEquals("Text", xCommon.getDocumentType(xWriter));
        assertEquals("Spreadsheet", xCommon.getDocumentType(xCalc));
        // A value that is no document gives "Unknown" rather than an exception.
        assertEquals("Unknown", xCommon.getDocumentType("no document"));
        Office.query(XTextDocument.class, xWriter).getText().setString("Some text");
        ConverterIT.viewCursor(xWriter).gotoStart(false);
        // With the cursor collapsed at the start nothing is selected; gotoEnd(true) then extends
        // it over the whole text.
        assertFalse(xCommon.isAnythingSelected(xWriter));
        ConverterIT.viewCursor(xWriter).gotoEnd(true);
        assertTrue(xCommon.isAnythingSelected(xWriter));
        try {
            // Only text documents are accepted; the spreadsheet causes an
            // IllegalArgumentException.
            xCommon.isAnythingSelected(xCalc);
            fail("a spreadsheet is no text document");
        } catch (IllegalArgumentException oException) {}
        Office.close(xCalc);
        Office.close(xWriter);

        String sOffice = new java.io.File(System.getProperty("lo.home", "/usr/lib/libreoffice"))
            .toURI().toString().replace("file:/", "file:///").replaceAll("/$", "");
        assertEquals(sOffice, xCommon.demacrofyString("vnd.sun.star.expand:$BRAND_BASE_DIR"));
        assertEquals("no macro", xCommon.demacrofyString("no macro"));
        assertEquals(sOffice, xCommon.expandVariable("$(inst)"));
        // An unknown variable comes back unchanged.
        assertEquals("$(nosuchvariable)", xCommon.expandVariable("$(nosuchvariable)"));
        // Both a bare command name and an absolute path count as commands; an unknown name does
        // not.
        assertTrue(xCommon.isCommand("ls"));
        assertTrue(xCommon.isCommand("/bin/sh"));
        assertFalse(xCommon.isCommand("no-such-command-here"));
    }

    @Test
    public void dialogAccessReachesTheControlsByName() throws Exception {
        XModel xDocument = Office.newWriter();
        // Builds a dialog model with one control of each kind, each named after its type, so the
        // access service finds it by that name.
        Object oModel = Office.create("com.sun.star.awt.UnoControlDialogModel");
        XPropertySet xModelProps = Office.query(XPropertySet.class, oModel);
        xModelProps.setPropertyValue("Width", 100);
        xModelProps.setPropertyValue("Height", 60);
        String[] sTypes = { "ListBox", "Edit", "CheckBox", "RadioButton", "NumericField", "FixedText",
            "ProgressBar" };
        for (String sType : sTypes) {
            Office.query(com.sun.star.container.XNameContainer.class, oModel).insertByName(sType,
                Office.query(XMultiServiceFactory.class, oModel).createInstance(
                    "com.sun.star.awt.UnoControl" + sType + "Model"));
        }
        Object oDialog = Office.create("com.sun.star.awt.UnoControlDialog");
        com.sun.star.awt.XControl xDialog = Office.query(com.sun.star.awt.XControl.class, oDialog);
        xDialog.setModel(Office.query(com.sun.star.awt.XControlModel.class, oModel));
        // createPeer creates the dialog's windows through the toolkit; the null parent makes it a
        // top-level window.
        xDialog.createPeer(Office.create(com.sun.star.awt.XToolkit.class, "com.sun.star.awt.Toolkit"), null);

        XDialogAccess xAccess = Office.create(XDialogAccess.class, "org.pelrarix.comp.thessalonica.DialogAccess");
        try {
            // attachDialog rejects a model and needs the dialog control itself.
            xAccess.attachDialog(oModel);
            fail("a model is no dialog");
        } catch (IllegalArgumentException oException) {}
        // Setting text before any dialog is attached has no effect: after attaching, the edit
        // field still reads empty.
        xAccess.setControlText("Edit", "not attached");
        xAccess.attachDialog(oDialog);
        assertEquals("", xAccess.getControlText("Edit"));

        xAccess.setListItems("ListBox", new String[] { "one", "two", "three" });
        xAccess.setSelectedPos("ListBox", (short) 1);
        // Text that is not in the list leaves the selection at "two"; an item's text selects that
        // item, so "three" gives position 2.
        xAccess.setControlText("ListBox", "four");
        assertEquals("two", xAccess.getControlText("ListBox"));
        xAccess.setControlText("ListBox", "three");
        assertEquals(2, xAccess.getSelectedPos("ListBox"));
        // A control that is no list box reports -1 as its position.
        assertEquals(-1, xAccess.getSelectedPos("Edit"));
        xAccess.setControlText("Edit", "text");
        xAccess.setControlText("FixedText", "label");
        assertEquals("text", xAccess.getControlText("Edit"));
        // For a fixed text the control text reads empty even after it was set.
        assertEquals("", xAccess.getControlText("FixedText"));

        xAccess.setControlRange("NumericField", 0, 10);
        xAccess.setControlVal("NumericField", 10);
        // With the range 0 to 10, the value still reads 10 after 10.5 is given.
        xAccess.setControlVal("NumericField", 10.5);
        assertEquals(10.0, xAccess.getControlVal("NumericField"), 0);
        xAccess.setControlRange("ProgressBar", 0, 50);
        // For the progress bar the value reads back as an integer: 42.8 becomes 42, within the
        // range 0 to 50 as set.
        xAccess.setControlVal("ProgressBar", 42.8);
        XPropertySet xBar = Office.query(XPropertySet.class,
            Office.query(com.sun.star.container.XNameAccess.class, oModel).getByName("ProgressBar"));
        assertEquals("0 50 42", xBar.getPropertyValue("ProgressValueMin") + " "
            + xBar.getPropertyValue("ProgressValueMax") + " " + xBar.getPropertyValue("ProgressValue"));
        // 1.9 on a check box gives state 1; -1 on a radio button reads as checked, and setting it
        // to false gives value 0.
        xAccess.setControlVal("CheckBox", 1.9);
        assertEquals(1, xAccess.getCheckBoxState("CheckBox"));
        xAccess.setControlVal("RadioButton", -1);
        assertTrue(xAccess.getRadioButtonVal("RadioButton"));
        xAccess.setRadioButtonVal("RadioButton", false);
        assertEquals(0.0, xAccess.getControlVal("RadioButton"), 0);

        xAccess.setControlEnable("Edit", false);
        xAccess.setControlVisible("CheckBox", false);
        // The enable and visible changes are checked on the controls' own windows, not through the
        // access service.
        com.sun.star.awt.XControlContainer xControls = Office.query(com.sun.star.awt.XControlContainer.class, oDialog);
        assertFalse(Office.query(com.sun.star.awt.XWindow2.class, xControls.getControl("Edit")).isEnabled());
        assertFalse(Office.query(com.sun.star.awt.XWindow2.class, xControls.getControl("CheckBox")).isVisible());

        Office.query(com.sun.star.lang.XComponent.class, oDialog).dispose();
        Office.close(xDocument);
    }

    private static XFormatDescriptor descriptor() throws Exception {
        // A fresh descriptor for the "(No changes)" font, so each use starts with no font set.
        return ConverterIT.format("(No changes)");
    }

    private static void setFont(Object oRange, String sFont) throws Exception {
        Office.query(XPropertySet.class, oRange).setPropertyValue("CharFontName", sFont);
    }

    @Test
    public void formatDescriptorsKeepCopySetAndTestFormats() throws Exception {
        XFormatDescriptor xFormat = descriptor();
        assertEquals("(No changes)", xFormat.getFontName());
        // 10.5 is kept, 100 leaves the numeric size at 0, and text that is no number leaves an
        // empty string even after setPointSize(5).
        xFormat.setStringPointSize("10.5");
        assertEquals("10.5", xFormat.getStringPointSize());
        xFormat.setStringPointSize("100");
        assertEquals(0, xFormat.getPointSize(), 0);
        xFormat.setPointSize(5);
        xFormat.setStringPointSize("abc");
        assertEquals("", xFormat.getStringPointSize());
        // Bold and italic are stored as given, here 1 and 2.
        xFormat.setBold((short) 1);
        xFormat.setItalic((short) 2);
        assertEquals(1, xFormat.getBold());
        assertEquals(2, xFormat.getItalic());
        String sEnglish = common().getLanguageByLocale(new Locale("en", "US", ""));
        xFormat.setLanguage(sEnglish);
        // An unknown language name leaves the previous language in place.
        xFormat.setLanguage("No such language");
        assertEquals(sEnglish, xFormat.getLanguage());

        XModel xDocument = Office.newWriter();
        com.sun.star.text.XText xText = Office.query(XTextDocument.class, xDocument).getText();
        xText.setString("plain bold");
        Object oBold = Office.range(xText, 6, 10);
        // 150 is the bold weight; the copy below reads weight and font from this range.
        Office.query(XPropertySet.class, oBold).setPropertyValue("CharWeight", 150f);
        setFont(oBold, "DejaVu Sans");
        XFormatDescriptor xCopy = descriptor();
        xCopy.copyFormat(oBold);
        assertEquals(1, xCopy.getBold());
        assertTrue(xCopy.testFormat(oBold));
        Object oPlain = Office.range(xText, 0, 5);
        // The plain range differs until setFormat applies the copied format; after that it matches
        // and carries the copied font.
        assertFalse(xCopy.testFormat(oPlain));
        xCopy.setFormat(oPlain);
        assertTrue(xCopy.testFormat(oPlain));
        assertEquals("DejaVu Sans", Office.query(XPropertySet.class, oPlain).getPropertyValue("CharFontName"));

        // complex script: the ...Complex properties, the others stay
        XFormatDescriptor xComplex = descriptor();
        // In complex mode the descriptor writes CharFontNameComplex, while CharFontName keeps the
        // font that xCopy set.
        xComplex.setComplex(true);
        xComplex.setFontName("DejaVu Serif");
        xComplex.setFormat(oPlain);
        XPropertySet xPlain = Office.query(XPropertySet.class, oPlain);
        assertEquals("DejaVu Serif", xPlain.getPropertyValue("CharFontNameComplex"));
        assertEquals("DejaVu Sans", xPlain.getPropertyValue("CharFontName"));
        // Each of the three range methods throws IllegalArgumentException when given a string
        // instead of a text range.
        for (int i = 0; i < 3; i++) {
            try {
                if (i == 0) xCopy.copyFormat("no range");
                if (i == 1) xCopy.setFormat("no range");
                if (i == 2) xCopy.testFormat("no range");
                fail("no range");
            } catch (IllegalArgumentException oException) {}
        }
        Office.close(xDocument);
    }

    @Test
    public void registryAccessReadsWritesAndLocalizes() throws Exception {
        // Writes values below the converter preferences and reads them back through the read
        // service; the old family is written back at the end, and the other values are reset to 2,
        // 0 and 0.
        XRegistryUpdateAccess xWrite = Office.registry("Preferences/Converter/");
        String sFamily = xWrite.getRegistryString("UnicodeText/Font/", "Family");
        xWrite.setRegistryString("UnicodeText/Font/", "Family", "DejaVu Serif");
        xWrite.setRegistryFlag("UnicodeText/Font/", "Italic", (short) 1);
        xWrite.setRegistryDouble("UnicodeText/Font/", "Size", 11.5);
        xWrite.setRegistryInt("Options/", "Direction", 1);
        // A node that does not exist: the write does not throw, and reading it later gives an
        // empty string.
        xWrite.setRegistryString("NoSuchNode/", "Family", "nowhere");

        XRegistryAccess xRead = Office.create(XRegistryAccess.class, "org.pelrarix.comp.thessalonica.RegistryAccess");
        xRead.setRootInstance("org.pelrarix.comp.thessalonica.Preferences/Converter/");
        // The node path works here without the trailing slash as well.
        assertEquals("DejaVu Serif", xRead.getRegistryString("UnicodeText/Font", "Family"));
        assertEquals(1, xRead.getRegistryFlag("UnicodeText/Font/", "Italic"));
        assertEquals(11.5, xRead.getRegistryDouble("UnicodeText/Font/", "Size"), 0);
        assertEquals(1, xRead.getRegistryInt("Options/", "Direction"));
        // LockControllers is not written above, so this true comes from the stored configuration.
        assertTrue(xRead.getRegistryBool("Options/", "LockControllers"));
        assertEquals("", xRead.getRegistryString("NoSuchNode/", "Family"));
        // Missing keys give 0 and false rather than errors.
        assertEquals(0, xRead.getRegistryFlag("UnicodeText/Font/", "NoSuchKey"));
        assertFalse(xRead.getRegistryBool("Options/", "NoSuchKey"));
        xWrite.setRegistryString("UnicodeText/Font/", "Family", sFamily);
        xWrite.setRegistryFlag("UnicodeText/Font/", "Italic", (short) 2);
        xWrite.setRegistryDouble("UnicodeText/Font/", "Size", 0);
        xWrite.setRegistryInt("Options/", "Direction", 0);

        xRead.setRootInstance("org.pelrarix.comp.thessalonica.NoSuchComponent/");
        // An unknown root leaves no root instance, and reads then give an empty string.
        assertNull(xRead.getRootInstance());
        assertEquals("", xRead.getRegistryString("Installation", "Path"));

        // localized strings: a locale with no strings of its own falls back to en-US
        xRead.setRootInstance("org.pelrarix.comp.thessalonica.StringsLocal/Root/");
        // German has no strings of its own, so the labels come from en-US.
        Office.query(XLocalizable.class, xRead).setLocale(new Locale("de", "", ""));
        assertEquals("Keyboard Layouts", xRead.getRegistryString("IMeDialog", "Label"));
        assertEquals("Save", xRead.getRegistryString("IMeDialog/Children/SaveButton/", "Label"));
    }

    /** Appends the texts at the cursor, the middle one in DejaVu Sans Mono. */
    private static void append(com.sun.star.text.XText xText, com.sun.star.text.XTextCursor xEnd,
                               String sBefore, String sMono, String sAfter) throws Exception {
        xText.insertString(xEnd, sBefore + sMono + sAfter, false);
        // The insert leaves xEnd after the new text; a second cursor walks back over sAfter, then
        // selects sMono, e.g. "aa XX bb" selects XX.
        com.sun.star.text.XTextCursor xMono = xText.createTextCursorByRange(xEnd);
        xMono.goLeft((short) sAfter.length(), false);
        xMono.goLeft((short) sMono.length(), true);
        setFont(xMono, "DejaVu Sans Mono");
    }

    @Test
    public void formattedRangesInParagraphsFootnotesAndTables() throws Exception {
        XModel xDocument = Office.newWriter();
        XMultiServiceFactory xDocFactory = Office.query(XMultiServiceFactory.class, xDocument);
        com.sun.star.text.XText xText = Office.query(XTextDocument.class, xDocument).getText();
        com.sun.star.text.XTextCursor xEnd = xText.createTextCursor();
        append(xText, xEnd, "aa ", "XX", " bb");
        // Ends the first paragraph; the footnote's anchor follows YY in the second one.
        xText.insertControlCharacter(xEnd, com.sun.star.text.ControlCharacter.PARAGRAPH_BREAK, false);
        append(xText, xEnd, "", "YY", "");
        com.sun.star.text.XTextContent xFootnote = Office.query(com.sun.star.text.XTextContent.class,
            xDocFactory.createInstance("com.sun.star.text.Footnote"));
        xText.insertTextContent(xEnd, xFootnote, false);
        com.sun.star.text.XText xNote = Office.query(com.sun.star.text.XText.class, xFootnote);
        append(xNote, xNote.createTextCursor(), "", "ZZ", " zz");
        com.sun.star.text.XTextTable xTable = Office.query(com.sun.star.text.XTextTable.class,
            xDocFactory.createInstance("com.sun.star.text.TextTable"));
        // A table with a single cell, A1, which receives TT.
        xTable.initialize(1, 1);
        xText.insertTextContent(xEnd, xTable, false);
        com.sun.star.text.XText xCell = Office.query(com.sun.star.text.XText.class, xTable.getCellByName("A1"));
        append(xCell, xCell.createTextCursor(), "", "TT", "");
        xEnd.gotoEnd(false);
        // WW in the mono font at the very end of the text, past the selection.
        append(xText, xEnd, "", "WW", "");
        // the two first paragraphs, with the footnote
        com.sun.star.text.XTextCursor xSelection = xText.createTextCursor();
        // Selects from the start of the text to the end of the footnote's anchor.
        xSelection.gotoRange(xFootnote.getAnchor().getEnd(), true);
        Object oSelection = xSelection;

        // The format to search for: text in the mono font.
        XFormatDescriptor xFormat = ConverterIT.format("DejaVu Sans Mono");
        XMultiServiceFactory xProvider = Office.create(XMultiServiceFactory.class,
            "org.pelrarix.comp.thessalonica.FormattedRangesProvider");
        com.sun.star.container.XIndexAccess xRanges = Office.query(com.sun.star.container.XIndexAccess.class,
            xProvider.createInstanceWithArguments("org.pelrarix.comp.thessalonica.FormattedRanges",
                new Object[] { new NamedValue("Document", xDocument), new NamedValue("Text", oSelection),
                               new NamedValue("Format", xFormat) }));
        List<String> aFound = new ArrayList<String>();
        for (int i = 0; i < xRanges.getCount(); i++) {
            aFound.add(Office.query(com.sun.star.text.XTextRange.class, xRanges.getByIndex(i)).getString());
        }
        // WW, beyond the selection, is not found, while the footnote's and the table cell's mono
        // text are.
        assertEquals(Arrays.asList("XX", "ZZ", "YY", "TT"), aFound);
        try {
            // Without a Format argument the provider throws IllegalArgumentException.
            xProvider.createInstanceWithArguments("org.pelrarix.comp.thessalonica.FormattedRanges",
                new Object[] { new NamedValue("Document", xDocument), new NamedValue("Text", oSelection) });
            fail("no format");
        } catch (IllegalArgumentException oException) {}
        Office.close(xDocument);
    }
}

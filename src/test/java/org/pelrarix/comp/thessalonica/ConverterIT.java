/*
 * Integration tests that drive the converter in a running office, both through its dialog opened
 * from the menu and through the conversion provider service directly. Each test builds a Writer
 * document whose middle word is in one font, selects text, converts it, and checks the text and
 * sometimes the font of each character. Settings are written to the configuration beforehand and
 * read back afterwards. The Progress listener collects the mode and progress events the provider
 * sends.
 */
package org.pelrarix.comp.thessalonica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.star.awt.AdjustmentEvent;
import com.sun.star.awt.AdjustmentType;
import com.sun.star.awt.Key;
import com.sun.star.awt.XAdjustmentListener;
import com.sun.star.beans.XPropertySet;
import com.sun.star.frame.XModel;
import com.sun.star.text.XText;
import com.sun.star.text.XTextCursor;
import com.sun.star.text.XTextDocument;
import com.sun.star.text.XTextViewCursor;
import com.sun.star.text.XTextViewCursorSupplier;
import com.sun.star.lib.uno.helper.WeakBase;
import com.sun.star.util.ModeChangeEvent;
import com.sun.star.util.XModeChangeBroadcaster;
import com.sun.star.util.XModeChangeListener;

import java.util.concurrent.Future;

import org.junit.Test;

/**
 * The converter between text in ANSI fonts and Unicode.
 */
public class ConverterIT {

    /** A document holding "abc ", the ANSI text in the font given, and " def". */
    static XModel document(String sAnsi, String sFont) throws Exception {
        XModel xDocument = Office.newWriter();
        XText xText = Office.query(XTextDocument.class, xDocument).getText();
        // The given text starts at index 4, right after "abc ", so only it gets sFont, and the
        // rest keeps the default font.
        xText.setString("abc " + sAnsi + " def");
        Office.query(XPropertySet.class, Office.range(xText, 4, 4 + sAnsi.length()))
            .setPropertyValue("CharFontName", sFont);
        return xDocument;
    }

    /**
     * Collapses at the start, then extends to the end, so the whole body text becomes one selected
     * range.
     */
    static void selectAll(XModel xDocument) {
        viewCursor(xDocument).gotoStart(false);
        viewCursor(xDocument).gotoEnd(true);
    }

    static XTextViewCursor viewCursor(XModel xDocument) {
        return Office.query(XTextViewCursorSupplier.class, xDocument.getCurrentController())
            .getViewCursor();
    }

    /**
     * Gives the text followed by one font name per character, each after a "|", by moving a cursor
     * one character at a time and collapsing it after each read.
     */
    static String fonts(XModel xDocument) throws Exception {
        XText xText = Office.query(XTextDocument.class, xDocument).getText();
        StringBuilder sFonts = new StringBuilder(xText.getString());
        XTextCursor xCursor = xText.createTextCursor();
        // goRight fails at the end of the text, which ends the loop.
        while (xCursor.goRight((short) 1, true)) {
            sFonts.append('|').append(Office.query(XPropertySet.class, xCursor).getPropertyValue("CharFontName"));
            xCursor.collapseToEnd();
        }
        return sFonts.toString();
    }

    /** Opens the converter from the menu and presses the keys; gives the texts it showed. */
    static String runDialog(XModel xDocument, Object... aKeys) throws Exception {
        // The dispatch runs in the background because the dialog blocks until it is closed. Its
        // texts are read while it is open, the keys then close it, and get waits for the dispatch
        // to finish.
        Future<Object> aDialog = Office.dispatchInBackground(xDocument, "org.pelrarix.comp.thessalonica:StartConverter");
        String sShown = Office.texts(Office.topWindow());
        Office.keys(aKeys);
        aDialog.get();
        return sShown;
    }

    @Test
    public void convertsTheSelectedAnsiTextAndBack() throws Exception {
        // The dialog starts from these settings: the ANSI and Unicode fonts, the Greek table, and
        // Direction 0, which is ANSI to Unicode (the reverse case below uses 1).
        XRegistryUpdateAccess xSettings = Office.registry("Preferences/Converter/");
        xSettings.setRegistryString("ANSIText/Font/", "Family", "DejaVu Sans Mono");
        xSettings.setRegistryString("UnicodeText/Font/", "Family", "DejaVu Sans");
        xSettings.setRegistryString("ANSIText/", "Encoding", "Greek");
        xSettings.setRegistryInt("Options/", "Direction", 0);
        XModel xDocument = document("\u00e1\u00e2\u00e3", "DejaVu Sans Mono");
        String sBefore = fonts(xDocument);
        selectAll(xDocument);

        // RETURN accepts the dialog as shown.
        runDialog(xDocument, Key.RETURN);
        // After splitting on "|", field 0 is the text and field 1 the font of the first character,
        // which is the default font of the text outside the ANSI word.
        String sOther = "|" + sBefore.split("\\|")[1];
        // "abc " and " def" keep the default font on four characters each, and the three converted
        // letters now carry the Unicode font.
        assertEquals("abc αβγ def" + sOther.repeat(4) + "|DejaVu Sans".repeat(3) + sOther.repeat(4),
            fonts(xDocument));
        // The values used stay in the configuration after the dialog closes.
        assertEquals("DejaVu Sans Mono", xSettings.getRegistryString("ANSIText/Font/", "Family"));
        assertEquals(0, xSettings.getRegistryInt("Options/", "Direction"));

        // back, Unicode to ANSI: the dialog shows the values just used
        xSettings.setRegistryInt("Options/", "Direction", 1);
        selectAll(xDocument);
        String sShown = runDialog(xDocument, Key.RETURN);
        // The checks look for each field value written as "= value" at the end of a line of the
        // shown texts.
        assertTrue(sShown, sShown.contains("= DejaVu Sans Mono\n") && sShown.contains("= DejaVu Sans\n")
            && sShown.contains("= Greek (Windows-1253)\n"));
        // Converting back with the same table and fonts must restore both the characters and their
        // fonts exactly.
        assertEquals(sBefore, fonts(xDocument));
        Office.close(xDocument);
    }

    /** Converts the document's selection from the font sFrom to the font sTo through the provider. */
    static void convert(XModel xDocument, String sEncoding, boolean bDirection, boolean bSymbol,
                        String sFrom, String sTo, Progress... aProgress) throws Exception {
        Object oProvider = Office.create("org.pelrarix.comp.thessalonica.ConversionProvider");
        XConversionProvider xProvider = Office.query(XConversionProvider.class, oProvider);
        for (Progress aListener : aProgress) {
            // Each Progress is registered for both kinds of event before any work starts, so it
            // also hears the Prepare phase.
            xProvider.addAdjustmentListener(aListener);
            Office.query(XModeChangeBroadcaster.class, oProvider).addModeChangeListener(aListener);
        }
        // Rules must be prepared before convertSelected, which only reads them.
        xProvider.prepareConversionRules(sEncoding, bDirection, bSymbol);
        xProvider.convertSelected(xDocument, format(sFrom), format(sTo));
    }

    static XFormatDescriptor format(String sFont) throws Exception {
        XFormatDescriptor xFormat = Office.query(XFormatDescriptor.class,
            Office.create(com.sun.star.lang.XMultiServiceFactory.class, "org.pelrarix.comp.thessalonica.FormatFactory")
                .createInstance("org.pelrarix.comp.thessalonica.FormatDescriptor"));
        xFormat.setFontName(sFont);
        return xFormat;
    }

    static String text(XModel xDocument) {
        return Office.query(XTextDocument.class, xDocument).getText().getString();
    }

    /** Tells the phases and the progress, as the status bar shows them. */
    static class Progress extends WeakBase implements XAdjustmentListener, XModeChangeListener {
        /**
         * Events in arrival order: a mode adds " <mode>", the total adds " of <n>", and each
         * finished portion adds " done <n>".
         */
        StringBuilder sEvents = new StringBuilder();

        public void adjustmentValueChanged(AdjustmentEvent aEvent) {
            sEvents.append(aEvent.Type.getValue() == AdjustmentType.ADJUST_PAGE_value ? " of " : " done ")
                .append(aEvent.Value);
        }

        public void modeChanged(ModeChangeEvent aEvent) {
            sEvents.append(' ').append(aEvent.NewMode);
        }

        public void disposing(com.sun.star.lang.EventObject aEvent) {}
    }

    @Test
    public void symbolFontTextIsAtF000AndItsPhasesHaveMessages() throws Exception {
        // With bSymbol, the characters at U+F0E1 and U+F0E2 convert to αβ, while x has no rule and
        // stays as it is.
        XModel xDocument = document("\uf0e1\uf0e2x", "DejaVu Sans Mono");
        selectAll(xDocument);
        Progress aProgress = new Progress();
        convert(xDocument, "Greek", false, true, "DejaVu Sans Mono", "DejaVu Sans", aProgress);
        assertEquals("abc αβx def", text(xDocument));
        // Only one portion is found, the run in the ANSI font, so the total is 1 and a single step
        // follows.
        assertEquals(" Prepare Search Convert of 1 done 1", aProgress.sEvents.toString());
        // Each phase name must have a non-empty Label under <mode>Text among the message strings.
        XRegistryUpdateAccess xMessages = Office.registry("StringsLocal/Root/Messages/Children/");
        for (String sMode : new String[] { "Prepare", "Search", "Convert" }) {
            assertTrue(sMode, !xMessages.getRegistryString(sMode + "Text", "Label").isEmpty());
        }
        selectAll(xDocument);
        // The reverse direction with bSymbol writes the U+F0xx characters back.
        convert(xDocument, "Greek", true, true, "DejaVu Sans", "DejaVu Sans Mono");
        assertEquals("abc \uf0e1\uf0e2x def", text(xDocument));
        Office.close(xDocument);
    }

    @Test
    public void unicodeToAnsiTakesTheChosenTableAndKeepsCharactersWithoutRule() throws Exception {
        XModel xDocument = document("шx", "DejaVu Sans");
        selectAll(xDocument);
        convert(xDocument, "Cyrillic", true, false, "DejaVu Sans", "DejaVu Sans Mono");
        assertEquals("abc \u00f8x def", text(xDocument));
        Office.close(xDocument);
    }

    @Test
    public void nothingSelectedChangesNothing() throws Exception {
        XModel xDocument = document("\u00e1\u00e2", "DejaVu Sans Mono");
        viewCursor(xDocument).gotoStart(false);
        // The cursor is collapsed at index 5, inside the ANSI text, so the selection is empty and
        // nothing is converted.
        viewCursor(xDocument).goRight((short) 5, false);
        convert(xDocument, "Greek", false, false, "DejaVu Sans Mono", "DejaVu Sans");
        assertEquals("abc \u00e1\u00e2 def", text(xDocument));
        Office.close(xDocument);
    }

    @Test
    public void cancelConvertsAndSavesNothing() throws Exception {
        XRegistryUpdateAccess xSettings = Office.registry("Preferences/Converter/");
        xSettings.setRegistryString("ANSIText/Font/", "Family", "DejaVu Sans Mono");
        xSettings.setRegistryInt("Options/", "Direction", 0);
        XModel xDocument = document("\u00e1\u00e2", "DejaVu Sans Mono");
        selectAll(xDocument);
        // the ANSI font box has the focus: another font, then Cancel
        runDialog(xDocument, Key.DOWN, Key.ESCAPE);
        // ESCAPE cancels: the text stays unconverted, and the font in the settings is still the
        // one set before, not the one picked with DOWN.
        assertEquals("abc \u00e1\u00e2 def", text(xDocument));
        assertEquals("DejaVu Sans Mono", xSettings.getRegistryString("ANSIText/Font/", "Family"));
        Office.close(xDocument);
    }
}

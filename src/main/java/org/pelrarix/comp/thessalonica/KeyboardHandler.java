package org.pelrarix.comp.thessalonica;

import com.sun.star.awt.KeyModifier;
import com.sun.star.awt.XUserInputInterception;
import com.sun.star.container.XHierarchicalNameAccess;
import com.sun.star.container.XIndexAccess;
import com.sun.star.container.XNameAccess;
import com.sun.star.frame.XController;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XModel;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.text.XParagraphCursor;
import com.sun.star.text.XText;
import com.sun.star.text.XTextCursor;
import com.sun.star.text.XTextRange;
import com.sun.star.text.XTextViewCursor;
import com.sun.star.text.XTextViewCursorSupplier;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.view.XSelectionSupplier;

import org.pelrarix.comp.thessalonica.helper.ServiceBase;

//==============================================================================
//  KeyboardHandler
//------------------------------------------------------------------------------
//  Implementation of the KeyboardHandler service
//
//  Functional Description:
//  - Access the configuration/registry
//  - Set or remove the input mapping (XKeyHandler) for the current
//    text document window
//  - Store the old character format and apply the format of the
//    selected input method to the view cursor
//
//==============================================================================
public class KeyboardHandler extends ServiceBase
    implements com.sun.star.task.XJobExecutor
{
    public static String aImplServiceName = "org.pelrarix.comp.thessalonica.KeyboardHandler";
    public static String aImplName = "thessalonica.KeyboardHandler";
    private com.sun.star.lang.XMultiComponentFactory xServiceManager = null;
    private com.sun.star.uno.XComponentContext xComponentContext = null;
    private XRegistryAccess xRegAccess = null;
    private XCommonItemsProvider xCommonProv = null;

    /**
     * Shared by every KeyboardHandler instance and keyed by the document controller, so each
     * controller holds at most one input handler, whichever instance installed it.
     */
    private static java.util.HashMap<Object, com.sun.star.awt.XKeyHandler> aInputHandlers =
        new java.util.HashMap<Object, com.sun.star.awt.XKeyHandler>();
    /**
     * Holds the format copied from the view cursor at the first setKeyboard call for that
     * controller; freeKeyboard applies it back.
     */
    private static java.util.HashMap<Object, XFormatDescriptor> aStoredFormats =
        new java.util.HashMap<Object, XFormatDescriptor>();

    public KeyboardHandler(com.sun.star.uno.XComponentContext xContext)
    {
        xComponentContext = xContext;
        xServiceManager = xComponentContext.getServiceManager();
        try {
            Object oRegAccess = xServiceManager.createInstanceWithContext(
                "org.pelrarix.comp.thessalonica.RegistryAccess", xComponentContext);
            xRegAccess = (XRegistryAccess)UnoRuntime.queryInterface(
                XRegistryAccess.class, oRegAccess);
            // The layout name passed to setKeyboard, and layout plus "/Format/", are resolved
            // relative to this root.
            xRegAccess.setRootInstance(
                "org.pelrarix.comp.thessalonica.InputMethods/Root/");

            Object oCommonProv = xServiceManager.createInstanceWithContext(
                "org.pelrarix.comp.thessalonica.CommonItemsProvider", xComponentContext);
            xCommonProv = (XCommonItemsProvider)UnoRuntime.queryInterface(
                XCommonItemsProvider.class, oCommonProv);
        }
        catch(com.sun.star.uno.Exception oException) {}
    }

    //--------------------------------------------------------------------------
    //  void trigger(String sLayout)
    //--------------------------------------------------------------------------
    //  XJobExecutor trigger method
    //
    //  Trigger the KeyboardHandler to execute a command
    //
    //  sLayout: name of the input method, or "Disabled" to remove it
    //--------------------------------------------------------------------------
    public void trigger(String sLayout) {
        // access the window
        Object oDesktop = null;
        Object oFormatFactory = null;
        try { // create the desktop and the format factory services
            oDesktop = xServiceManager.createInstanceWithContext(
                "com.sun.star.frame.Desktop", xComponentContext);
            oFormatFactory = xServiceManager.createInstanceWithContext(
                "org.pelrarix.comp.thessalonica.FormatFactory", xComponentContext);
        }
        // - FormatFactory is a service to handle the character formatting of the document
        catch(com.sun.star.uno.Exception oException) {}

        XDesktop xDesktop = (XDesktop)UnoRuntime.queryInterface(XDesktop.class, oDesktop);
        Object oDocument = xDesktop.getCurrentComponent();
        // type of the current document
        if (xCommonProv.getDocumentType(oDocument).equals("Text") &&
            oFormatFactory != null) { // take only text-documents
            XModel xDocModel = (XModel)UnoRuntime.queryInterface(
                XModel.class, oDocument);
            XController xDocController = xDocModel.getCurrentController();
            XTextViewCursorSupplier xCursorSupplier = (XTextViewCursorSupplier)
                UnoRuntime.queryInterface(XTextViewCursorSupplier.class, xDocController);
            XTextViewCursor xViewCursor = xCursorSupplier.getViewCursor();

            // The check ignores case, so "disabled" also removes the input method.
            if (sLayout.equalsIgnoreCase("Disabled")) {
                freeKeyboard(xDocController, xViewCursor);
            }
            else {
                setKeyboard(xDocController, oFormatFactory, xViewCursor, sLayout);
            }
        }
    }

    //--------------------------------------------------------------------------
    //  void setKeyboard(Object oController, Object oFormatFactory,
    //                   XTextViewCursor xViewCursor, String sLayout)
    //--------------------------------------------------------------------------
    //  Sets the keyboard driver for a document window
    //
    private void setKeyboard(Object oController, Object oFormatFactory, XTextViewCursor xViewCursor, String sLayout) {
        // set registry sub folder to input method name and font folder
        String sFontSection = sLayout + "/Format/";

        XMultiServiceFactory xFormatFactory = (XMultiServiceFactory)
            UnoRuntime.queryInterface(XMultiServiceFactory.class, oFormatFactory);

        XFormatDescriptor xOldFormat = null, xNewFormat = null;
        // - first descriptor will store the old text character format
        // - second descriptor will transport the new text character format
        try {
            Object oOldFormat = xFormatFactory.createInstance(
                "org.pelrarix.comp.thessalonica.FormatDescriptor");
            Object oNewFormat = xFormatFactory.createInstance(
                "org.pelrarix.comp.thessalonica.FormatDescriptor");
            xOldFormat = (XFormatDescriptor)UnoRuntime.queryInterface(
                XFormatDescriptor.class, oOldFormat);
            xNewFormat = (XFormatDescriptor)UnoRuntime.queryInterface(
                XFormatDescriptor.class, oNewFormat);
        }
        catch(com.sun.star.uno.Exception oException) {}

        // The old descriptor gets the same ComplexScript flag as the new one before it copies the
        // cursor format.
        xOldFormat.setComplex(xRegAccess.getRegistryBool(sLayout, "ComplexScript"));

        xNewFormat.setComplex(xRegAccess.getRegistryBool(sLayout, "ComplexScript"));
        xNewFormat.setFontName(xRegAccess.getRegistryString(sFontSection, "Family"));
        xNewFormat.setLanguage(xRegAccess.getRegistryString(sFontSection, "Language"));
        xNewFormat.setBold(xRegAccess.getRegistryFlag(sFontSection, "Bold"));
        xNewFormat.setItalic(xRegAccess.getRegistryFlag(sFontSection, "Italic"));
        // The registry double is narrowed to float for the point size.
        xNewFormat.setPointSize((float)xRegAccess.getRegistryDouble(sFontSection, "Size"));

        try {
            // The copy must come before setFormat; in the reverse order the stored "old" format
            // would already be the new one, and disabling would not restore anything.
            xOldFormat.copyFormat(xViewCursor);
            xNewFormat.setFormat(xViewCursor);
        }
        catch(com.sun.star.lang.IllegalArgumentException oException) {}

        // Set XKeyHandler for the window
        XUserInputInterception xControllerInput = (XUserInputInterception)UnoRuntime.queryInterface(
            XUserInputInterception.class, oController);
        // - remove the old handler to add an new XKeyHandler

        if (aInputHandlers.containsKey(oController)) {
            // Removing the previous handler first keeps a single interceptor per controller;
            // otherwise both would receive every key and the old one could no longer be reached
            // through the map.
            xControllerInput.removeKeyHandler(aInputHandlers.get(oController));
            aInputHandlers.remove(oController);
        }
        // add new handler - save in the map and add to the window
        aInputHandlers.put(oController, new InputHandler(xComponentContext, oController, sLayout));
        // Only the first call stores the format copied just above, so switching from one input
        // method to another keeps the format from before any input method was set.
        aStoredFormats.putIfAbsent(oController, xOldFormat);
        xControllerInput.addKeyHandler(aInputHandlers.get(oController));
    }


    //--------------------------------------------------------------------------
    //  void freeKeyboard(Object oController, XTextViewCursor xViewCursor)
    //--------------------------------------------------------------------------
    //  Remove a registered keyboard driver from a document
    //  and restore the stored character format
    //
    private void freeKeyboard(Object oController, XTextViewCursor xViewCursor) {
        // Remove XKeyHandler from the window
        if (aInputHandlers.containsKey(oController)) {
            XUserInputInterception xControllerInput = (XUserInputInterception)UnoRuntime.queryInterface(
                XUserInputInterception.class, oController);
            // freeKeyboard acts only when a handler is registered for this controller; otherwise
            // the document and the format are left as they are.
            xControllerInput.removeKeyHandler(aInputHandlers.get(oController));
            aInputHandlers.remove(oController);

            XFormatDescriptor xOldFormat = aStoredFormats.get(oController);
            try {
                // The stored format is applied at the current view cursor position.
                xOldFormat.setFormat(xViewCursor);
            }
            catch(com.sun.star.lang.IllegalArgumentException oException) {}
            aStoredFormats.remove(oController);
        }
    }

    //##########################################################################
    //##########################################################################
    //  Inner class - InputHandler
    //##########################################################################
    //##########################################################################
    //--------------------------------------------------------------------------
    //  protected class InputHandler
    //--------------------------------------------------------------------------
    //  XKeyHandler implementation
    //
    //  Class to catch the keys and insert the characters mapped
    //  in the registry rules of the input method into the document
    protected static class InputHandler implements com.sun.star.awt.XKeyHandler {
        private XRegistryAccess xRegAccess = null;
        private Object oController = null;
        private com.sun.star.uno.XComponentContext xLocalContext = null;
        private com.sun.star.lang.XMultiComponentFactory xLocalManager = null;

        //--------------------------------------------------------------------------
        //  public InputHandler(com.sun.star.uno.XComponentContext xContext, Object oNewController,
        //                      String sIMe)
        //--------------------------------------------------------------------------
        //  Constructor
        //
        //  xContext:  To create service instances
        //  oNewController: Controller of the current document window
        //  sIMe: Name of the input method
        //--------------------------------------------------------------------------
        public InputHandler(com.sun.star.uno.XComponentContext xContext, Object oNewController, String sIMe) {
            xLocalContext = xContext;
            xLocalManager = xLocalContext.getServiceManager();
            oController = oNewController;
            try {
                Object oRegAccess = xLocalManager.createInstanceWithContext(
                    "org.pelrarix.comp.thessalonica.RegistryAccess", xLocalContext);
                xRegAccess = (XRegistryAccess)UnoRuntime.queryInterface(
                    XRegistryAccess.class, oRegAccess);
            }
            catch(com.sun.star.uno.Exception oException) {}
            // The root is this input method's Rules node, so key names like "space" or "uni00E9"
            // are looked up directly below it.
            xRegAccess.setRootInstance(
                "org.pelrarix.comp.thessalonica.InputMethods/Root/" + sIMe + "/Rules/");
        }

        //--------------------------------------------------------------------------
        //  void disposing(com.sun.star.lang.EventObject oEvent)
        //--------------------------------------------------------------------------
        //  XEventListener
        //
        //  XEventListener methode
        //--------------------------------------------------------------------------
        public void disposing(com.sun.star.lang.EventObject oEvent) {
            // Remove the registered XKeyHandler from the window
            if (aInputHandlers.containsKey(oController)) {
                XUserInputInterception xControllerInput = (XUserInputInterception)UnoRuntime.queryInterface(
                    XUserInputInterception.class, oController);
                xControllerInput.removeKeyHandler(aInputHandlers.get(oController));
                aInputHandlers.remove(oController);
                // Disposal drops the stored format without applying it back to the document.
                aStoredFormats.remove(oController);
            }
        }

        //--------------------------------------------------------------------------
        //  boolean keyPressed(com.sun.star.awt.KeyEvent oEvent)
        //--------------------------------------------------------------------------
        //  XKeyHandler
        //
        //  Look up the mapping for the pressed key and insert
        //  the mapped characters to the documents
        //--------------------------------------------------------------------------
        public boolean keyPressed(com.sun.star.awt.KeyEvent oEvent) {
            // Current document window - get the selections for insert into
            XSelectionSupplier xDocSelSupplier = (XSelectionSupplier)
                UnoRuntime.queryInterface(XSelectionSupplier.class, oController);
            Object aSelection = xDocSelSupplier.getSelection();

            // text cursor for the selection
            XIndexAccess xSelAccess = (XIndexAccess)
                UnoRuntime.queryInterface(XIndexAccess.class, aSelection);
            Object oFirstSel = null;
            // 1. selection (if more then one)
            try {
                // Only the first entry of a multiple selection receives the input.
                oFirstSel = xSelAccess.getByIndex(0);
            }
            catch(com.sun.star.lang.IndexOutOfBoundsException oException) {}
            catch(com.sun.star.lang.WrappedTargetException oException) {}
            XTextRange xFirstSelRange = (XTextRange)
                UnoRuntime.queryInterface(XTextRange.class, oFirstSel);
            XText xText = xFirstSelRange.getText();
            // The cursor is collapsed at the selection start, so text is inserted before any
            // selected text, and the selected text is kept.
            XTextCursor xCursor = xText.createTextCursorByRange(
                xFirstSelRange.getStart());

            // leave these modifier combinations to the standard
            // document commands (example: Ctrl + C = Copy)
            if (oEvent.Modifiers == KeyModifier.MOD1 ||
                oEvent.Modifiers == (KeyModifier.SHIFT | KeyModifier.MOD1) ||
                oEvent.Modifiers == KeyModifier.MOD2) {
                return false;
            }
            // get character id's
            String sKeyName = getCharName(oEvent.KeyChar);

            Object oRegRoot = xRegAccess.getRootInstance();
            XNameAccess xRootAccess = (XNameAccess)
                UnoRuntime.queryInterface(XNameAccess.class, oRegRoot);
            XHierarchicalNameAccess xHierRootAccess = (XHierarchicalNameAccess)
                UnoRuntime.queryInterface(XHierarchicalNameAccess.class, oRegRoot);
            // A key with no rule returns false, so the event continues to the normal handling and
            // the typed character is inserted as usual.
            if (xRootAccess.hasByName(sKeyName)) {
                String sKeyString = xRegAccess.getRegistryString(sKeyName, "String");
                // follow the "After" rules of the preceding characters and
                // extend the cursor over each character that is replaced
                String sPrevCharName = getPrevCharName(xText, xCursor);
                String sRegPath = sKeyName + "/After/" + sPrevCharName;
                // Each matching "After" level replaces the output string with the deeper rule and
                // widens the cursor one character to the left, so that character is overwritten
                // too. For example, key "a" typed after "b" looks up "a/After/b"; if that exists,
                // the cursor covers "b" and the next path tried is "a/After/b/After/" plus the
                // name of the character before "b".
                while (xHierRootAccess.hasByHierarchicalName(sRegPath)) {
                    sKeyString = xRegAccess.getRegistryString(sRegPath, "String");
                    xCursor.goLeft((short)1, true);
                    // The cursor start is now the left end of the widened range, so this reads the
                    // character before everything consumed so far.
                    sPrevCharName = getPrevCharName(xText, xCursor);
                    sRegPath = sRegPath + "/After/" + sPrevCharName;
                }
                // With absorb set to true, the range the loop widened is replaced by the rule
                // string.
                xText.insertString(xCursor, sKeyString, true);
                return true;
            }
            else
                return false;
        }

        //--------------------------------------------------------------------------
        //  boolean keyReleased(com.sun.star.awt.KeyEvent oEvent)
        //--------------------------------------------------------------------------
        //  XKeyHandler
        //
        //  XKeyHandler methode
        //--------------------------------------------------------------------------
        public boolean keyReleased(com.sun.star.awt.KeyEvent oEvent) {
            // Key releases are never consumed.
            return false;
        }

        //--------------------------------------------------------------------------
        //  private String getPrevCharName
        //--------------------------------------------------------------------------
        //  Get the name of the preceding character
        //--------------------------------------------------------------------------
        private String getPrevCharName(XText xText, XTextCursor xFirstSel) {
            // A separate cursor is used so that moving left here does not change the caller's
            // range.
            XTextCursor xCursor = xText.createTextCursorByRange(xFirstSel.getStart());
            XParagraphCursor xParaCursor = (XParagraphCursor)
                UnoRuntime.queryInterface(XParagraphCursor.class, xCursor);
            // A paragraph start, or an empty string to the left, both give the "AtBeginOfText"
            // name, so one rule name covers both cases.
            if (!xParaCursor.isStartOfParagraph()) {
                xCursor.goLeft((short)1, true);
                String sChar = xCursor.getString();
                if (!sChar.equals("")) {
                    char[] cChars = sChar.toCharArray();
                    return getCharName(cChars[0]);
                }
            }
            return "AtBeginOfText";
        }

        //--------------------------------------------------------------------------
        //  private String getCharName
        //--------------------------------------------------------------------------
        //  Get the name of the character
        //--------------------------------------------------------------------------
        private String getCharName(char cChar) {
            int iChar = cChar;
            // ASCII
            if (iChar < 32)
                return "ControlCharacter";
            if (iChar >= 32 &&
                iChar <= 64) {
                switch (iChar) {
                    case 32: return "space";
                    case 33: return "exclam";
                    case 34: return "quotedbl";
                    case 35: return "numbersign";
                    case 36: return "dollar";
                    case 37: return "percent";
                    case 38: return "ampersand";
                    case 39: return "quotesingle";
                    case 40: return "parenleft";
                    case 41: return "parenright";
                    case 42: return "asterisk";
                    case 43: return "plus";
                    case 44: return "comma";
                    case 45: return "hyphen";
                    case 46: return "period";
                    case 47: return "slash";
                    case 48: return "zero";
                    case 49: return "one";
                    case 50: return "two";
                    case 51: return "three";
                    case 52: return "four";
                    case 53: return "five";
                    case 54: return "six";
                    case 55: return "seven";
                    case 56: return "eight";
                    case 57: return "nine";
                    case 58: return "colon";
                    case 59: return "semicolon";
                    case 60: return "less";
                    case 61: return "equal";
                    case 62: return "greater";
                    case 63: return "question";
                    case 64: return "at";
                }
            }
            else if (iChar >= 65 &&
                iChar <= 90) {
                // Letters are returned as they are, so "A" and "a" are separate registry keys.
                return new String(new char[]{cChar});
            }
            else if (iChar >= 91 &&
                iChar <= 96) {
                switch (iChar) {
                    case 91: return "bracketleft";
                    case 92: return "backslash";
                    case 93: return "bracketright";
                    case 94: return "asciicircum";
                    case 95: return "underscore";
                    case 96: return "grave";
                }
            }
            else if (iChar >= 97 &&
                iChar <= 122) {
                return new String(new char[]{cChar});
            }
            else if (iChar >= 123 &&
                iChar <= 127) {
                switch (iChar) {
                    case 123: return "braceleft";
                    case 124: return "bar";
                    case 125: return "braceright";
                    case 126: return "asciitilde";
                    case 127: return "delete";
                }
            }
            // Unicode
            String sHexChar = java.lang.Integer.toHexString(iChar);
            String sName = "uni";
            if (sHexChar.length() == 2)
                sName = sName.concat("00");
            else if (sHexChar.length() == 3)
                sName = sName.concat("0");
            return sName + sHexChar.toUpperCase();
        }
    } // class InputHandler
}

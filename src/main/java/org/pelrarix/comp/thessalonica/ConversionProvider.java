/*
 * Turns a document's selected text from one font's encoding into another by a table of string
 * rules. prepareConversionRules must run first: it fills the shared rule map and the longest key
 * length from the configuration. convertSelected then runs convertText on each text portion of the
 * selection that has the input format. Mode listeners hear Prepare, Search and Convert in that
 * order, and adjustment listeners get the number of portions followed by a running count after
 * each portion.
 */
package org.pelrarix.comp.thessalonica;

import com.sun.star.awt.AdjustmentEvent;
import com.sun.star.awt.AdjustmentType;
import com.sun.star.awt.XAdjustmentListener;
import com.sun.star.beans.NamedValue;
import com.sun.star.container.XIndexAccess;
import com.sun.star.container.XNameAccess;
import com.sun.star.frame.XModel;
import com.sun.star.lang.NoSupportException;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.text.XTextRange;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.ModeChangeEvent;
import com.sun.star.util.XModeChangeApproveListener;
import com.sun.star.util.XModeChangeBroadcaster;
import com.sun.star.util.XModeChangeListener;
import com.sun.star.view.XSelectionSupplier;

import java.util.ArrayList;
import java.util.HashMap;

import org.pelrarix.comp.thessalonica.helper.ServiceBase;

/**
 * Converts the selected text of a document between an ANSI font encoding and Unicode, by the
 * character pairs of a table under ConvTables/Root. Listeners hear of each phase (the mode names
 * a message under StringsLocal Messages/Children as <mode>Text) and of the progress.
 */
public class ConversionProvider extends ServiceBase
    implements XConversionProvider, XModeChangeBroadcaster {

    /**
     * ServiceBase reads this field and aImplName by reflection to answer the XServiceInfo calls,
     * so they must stay public static.
     */
    public static String aImplServiceName = "org.pelrarix.comp.thessalonica.ConversionProvider";
    public static String aImplName = "thessalonica.ConversionProvider";

    private XComponentContext xComponentContext = null;
    private XMultiComponentFactory xServiceManager = null;

    private ArrayList<XAdjustmentListener> aAdjustmentListeners = new ArrayList<XAdjustmentListener>();
    private ArrayList<XModeChangeListener> aModeListeners = new ArrayList<XModeChangeListener>();

    // The text found to the text that replaces it, and the longest text found
    private HashMap<String, String> aRules = new HashMap<String, String>();
    /**
     * Upper bound on the substring lengths convertText tries at each position; it is zero while no
     * rule is loaded, which makes convertText copy the text unchanged.
     */
    private int iMaxRuleLength = 0;

    public ConversionProvider(XComponentContext xContext) {
        xComponentContext = xContext;
        xServiceManager = xComponentContext.getServiceManager();
    }

    public void addAdjustmentListener(XAdjustmentListener xListener) {
        aAdjustmentListeners.add(xListener);
    }

    public void addModeChangeListener(XModeChangeListener xListener) {
        aModeListeners.add(xListener);
    }

    public void removeModeChangeListener(XModeChangeListener xListener) {
        aModeListeners.remove(xListener);
    }

    /**
     * Approval listeners are refused with NoSupportException, so callers can register only plain
     * mode listeners.
     */
    public void addModeChangeApproveListener(XModeChangeApproveListener xListener)
        throws NoSupportException {
        throw new NoSupportException("Mode changes need no approval");
    }

    public void removeModeChangeApproveListener(XModeChangeApproveListener xListener)
        throws NoSupportException {
        throw new NoSupportException("Mode changes need no approval");
    }

    /**
     * Sends one event to each registered mode listener in turn, in the order they were added,
     * before returning.
     */
    private void setMode(String sMode) {
        ModeChangeEvent aEvent = new ModeChangeEvent(this, sMode);
        for (XModeChangeListener xListener : aModeListeners) {
            xListener.modeChanged(aEvent);
        }
    }

    /**
     * For ADJUST_PAGE iValue is the total number of portions, and for ADJUST_ABS it is the number
     * finished so far; the test's Progress listener records them as " of 1 done 1".
     */
    private void adjust(AdjustmentType aType, int iValue) {
        AdjustmentEvent aEvent = new AdjustmentEvent(this, iValue, aType);
        for (XAdjustmentListener xListener : aAdjustmentListeners) {
            xListener.adjustmentValueChanged(aEvent);
        }
    }

    /**
     * Reads the pairs of ConvTables/Root/<sEncoding>/Chars: each node is named by the ANSI code
     * and holds the Unicode text it stands for. bDirection false converts ANSI to Unicode, true
     * Unicode to ANSI; with bSymbol the ANSI character with code c is U+F000 + c.
     */
    public void prepareConversionRules(String sEncoding, boolean bDirection, boolean bSymbol) {
        setMode("Prepare");
        // Old rules are dropped before the lookup, so a failure below leaves an empty table rather
        // than the rules of an earlier encoding, and convertText then copies the text as it is.
        aRules.clear();
        iMaxRuleLength = 0;
        XRegistryAccess xRegAccess = null;
        try {
            Object oRegAccess = xServiceManager.createInstanceWithContext(
                "org.pelrarix.comp.thessalonica.RegistryAccess", xComponentContext);
            xRegAccess = (XRegistryAccess) UnoRuntime.queryInterface(XRegistryAccess.class, oRegAccess);
        } catch (com.sun.star.uno.Exception oException) {
            // Without the registry service no rules are read, and the caller still goes on with an
            // empty table.
            return;
        }
        xRegAccess.setRootInstance(
            "org.pelrarix.comp.thessalonica.ConvTables/Root/" + sEncoding + "/Chars/");
        XNameAccess xChars = (XNameAccess) UnoRuntime.queryInterface(
            XNameAccess.class, xRegAccess.getRootInstance());
        // A missing table node, such as an unknown sEncoding, leaves the root null and so ends
        // here with no rules.
        if (xChars == null) return;
        String[] sCodes = xChars.getElementNames();
        for (int i = 0; i < sCodes.length; i++) {
            int iCode = Integer.parseInt(sCodes[i]);
            String sAnsi = String.valueOf((char) (bSymbol ? 0xF000 + iCode : iCode));
            // A node without a Unicode key gives an empty string. In the Unicode-to-ANSI direction
            // that becomes an empty key, which convertText never looks up because it only tries
            // lengths of one or more.
            String sUnicode = xRegAccess.getRegistryString(sCodes[i], "Unicode");
            String sFrom = bDirection ? sUnicode : sAnsi;
            // When two nodes give the same sFrom, as two codes with the same Unicode text do in
            // the reverse direction, the one put later replaces the earlier one.
            aRules.put(sFrom, bDirection ? sAnsi : sUnicode);
            // Only key lengths matter here, because convertText searches by key, and a replacement
            // may be of any length.
            iMaxRuleLength = Math.max(iMaxRuleLength, sFrom.length());
        }
    }

    // Replaces the longest text a rule starts with at each place; the rest stays as it is
    private String convertText(String sText) {
        StringBuilder sConverted = new StringBuilder();
        int iPos = 0;
        while (iPos < sText.length()) {
            // Tries the longest possible key first and shortens it by one each round. With rules
            // a→x and ab→y (max 2), the text abc gives y at position 0; then c has no rule and is
            // copied, giving yc.
            int iLength = Math.min(iMaxRuleLength, sText.length() - iPos);
            while (iLength > 0 && !aRules.containsKey(sText.substring(iPos, iPos + iLength))) {
                iLength--;
            }
            if (iLength == 0) {
                // No key of any length starts here, so one character is copied and the scan moves
                // on by one.
                sConverted.append(sText.charAt(iPos++));
            } else {
                sConverted.append(aRules.get(sText.substring(iPos, iPos + iLength)));
                iPos += iLength;
            }
        }
        return sConverted.toString();
    }

    /**
     * Converts the portions of the document's selection that have the format xInFormat and gives
     * them xToFormat.
     */
    public void convertSelected(Object oDocument, XFormatDescriptor xInFormat,
                                XFormatDescriptor xToFormat) {
        // Search is announced before any document access, so listeners see it even when the
        // selection cannot be read.
        setMode("Search");
        // All portions are gathered before any text changes, so the total can be sent with
        // ADJUST_PAGE before the first portion is converted.
        ArrayList<XTextRange> aPortions = new ArrayList<XTextRange>();
        try {
            XModel xDocModel = (XModel) UnoRuntime.queryInterface(XModel.class, oDocument);
            XSelectionSupplier xSelSupplier = (XSelectionSupplier) UnoRuntime.queryInterface(
                XSelectionSupplier.class, xDocModel.getCurrentController());
            XIndexAccess xSelection = (XIndexAccess) UnoRuntime.queryInterface(
                XIndexAccess.class, xSelSupplier.getSelection());
            Object oRangesProv = xServiceManager.createInstanceWithContext(
                "org.pelrarix.comp.thessalonica.FormattedRangesProvider", xComponentContext);
            XMultiServiceFactory xRangesProv = (XMultiServiceFactory) UnoRuntime.queryInterface(
                XMultiServiceFactory.class, oRangesProv);
            // A selection without index access (xSelection null) gives no portions. Otherwise each
            // selected range is searched on its own for runs in xInFormat.
            for (int i = 0; xSelection != null && i < xSelection.getCount(); i++) {
                Object[] aArgs = new Object[] {
                    new NamedValue("Document", oDocument),
                    new NamedValue("Text", xSelection.getByIndex(i)),
                    new NamedValue("Format", xInFormat) };
                XIndexAccess xRanges = (XIndexAccess) UnoRuntime.queryInterface(XIndexAccess.class,
                    xRangesProv.createInstanceWithArguments(
                        "org.pelrarix.comp.thessalonica.FormattedRanges", aArgs));
                for (int j = 0; j < xRanges.getCount(); j++) {
                    aPortions.add((XTextRange) UnoRuntime.queryInterface(
                        XTextRange.class, xRanges.getByIndex(j)));
                }
            }
        } catch (com.sun.star.uno.Exception oException) {}

        // A UNO exception while searching is swallowed above, so the portions found up to that
        // point are still converted.
        setMode("Convert");
        // With no portions, listeners get a total of 0 and no further progress.
        adjust(AdjustmentType.ADJUST_PAGE, aPortions.size());
        for (int i = 0; i < aPortions.size(); i++) {
            XTextRange xPortion = aPortions.get(i);
            // The portion's whole string is replaced at once, and only then is the format set, so
            // the new text takes xToFormat.
            xPortion.setString(convertText(xPortion.getString()));
            try {
                // An IllegalArgumentException from setFormat is ignored: the portion keeps its
                // converted text in its old format, and the loop goes on.
                xToFormat.setFormat(xPortion);
            } catch (com.sun.star.lang.IllegalArgumentException oException) {}
            // Counts from 1, so after the last portion the value equals the total sent with
            // ADJUST_PAGE.
            adjust(AdjustmentType.ADJUST_ABS, i + 1);
        }
    }
}

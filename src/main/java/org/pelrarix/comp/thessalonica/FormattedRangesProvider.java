/*
 * Finds the stretches of a document text whose character formatting matches a FormatDescriptor and
 * returns them as an indexed collection of text cursors. initialize, called directly or through
 * createInstanceWithArguments, stores the document, text and format; createInstance returns null
 * until all three are set. getFormattedPortions walks the paragraphs and text portions of a text,
 * tests each "Text" portion, joins adjacent matches into one cursor and recurses into footnotes.
 * getFormattedTablePortions runs the same scan over every cell of every table in the document. The
 * body results come first, then the table results, and both are wrapped in FormattedRanges.
 */
package org.pelrarix.comp.thessalonica;

import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XEnumeration;
import com.sun.star.container.XEnumerationAccess;
import com.sun.star.container.XIndexAccess;
import com.sun.star.container.XNameAccess;
import com.sun.star.lang.XInitialization;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.table.XCell;
import com.sun.star.text.XText;
import com.sun.star.text.XTextCursor;
import com.sun.star.text.XTextRange;
import com.sun.star.text.XTextRangeCompare;
import com.sun.star.text.XTextTable;
import com.sun.star.text.XTextTablesSupplier;
import com.sun.star.uno.Type;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import java.util.ArrayList;

import org.pelrarix.comp.thessalonica.helper.PropertyMap;
import org.pelrarix.comp.thessalonica.helper.ServiceBase;

/** 
 * XMultiServiceFactory implementation for thessalonica.FormattedRanges 
 */
public class FormattedRangesProvider extends ServiceBase
                                implements XMultiServiceFactory,XInitialization {

    public static String aImplServiceName
            = "org.pelrarix.comp.thessalonica.FormattedRangesProvider";
    public static String aImplName
            = "thessalonica.FormattedRangesProvider";

    private XComponentContext xComponentContext = null;
    private XMultiComponentFactory xServiceManager = null;

    private static String sChildServiceName
            = "org.pelrarix.comp.thessalonica.FormattedRanges";

    /**
     * Set only by initialize and reused by every later createInstance call.
     */
    private XFormatDescriptor xFormat = null;

    private Object oText = null;
    private Object oDocument = null;



    /** Creates a new instance of FormattedRangesProvider */
    public FormattedRangesProvider(XComponentContext xContext) {
        xComponentContext = xContext;
        xServiceManager = xComponentContext.getServiceManager();
    }


    public String[] getAvailableServiceNames() {

        String[] aAvailableServices = new String[1];
        aAvailableServices[0] = sChildServiceName;
        return aAvailableServices;
    }

    /**
     * Each call rescans the document, so the result reflects the text at call time.
     */
    public Object createInstance(String sServiceSpec)
                                 throws com.sun.star.lang.IllegalArgumentException,
                                        com.sun.star.uno.Exception {
        if (sServiceSpec.equals(sChildServiceName) && (oDocument != null)
                                                   && (oText != null)
                                                   && (xFormat != null)) {
            Object oRanges = getFormattedRanges(oDocument, oText, xFormat);
            return oRanges;
        } else {
            return null;
        }
    }

    /**
     * The arguments replace the stored state through initialize; if they are invalid it throws
     * before assigning anything, so the earlier state stays.
     */
    public Object createInstanceWithArguments(String sServiceSpec, Object[] aArgs)
                                 throws com.sun.star.lang.IllegalArgumentException,
                                        com.sun.star.uno.Exception {
        if (sServiceSpec.equals(sChildServiceName)) {
            initialize(aArgs);
            Object oRanges = getFormattedRanges(oDocument, oText, xFormat);
            return oRanges;
        } else {
            return null;
        }
    }

    public void initialize(Object[] aArgs)
                           throws com.sun.star.lang.IllegalArgumentException {

        // The arguments must provide Document, Format and Text; Format must support
        // XFormatDescriptor and Text must support XEnumerationAccess, while Document is not
        // checked here.
        PropertyMap aPropMap = new PropertyMap(aArgs);

        if (aPropMap.containsKey("Document")
                && aPropMap.containsKey("Format")
                && aPropMap.containsKey("Text")) {

            XFormatDescriptor xTempFormat = (XFormatDescriptor) UnoRuntime.queryInterface(
                                                        XFormatDescriptor.class, aPropMap.get("Format"));
            XEnumerationAccess xTextAccess = (XEnumerationAccess) UnoRuntime.queryInterface(
                                                        XEnumerationAccess.class, aPropMap.get("Text"));

            if ((xTempFormat != null) && (xTextAccess != null)) {
                xFormat = xTempFormat;
                oDocument = aPropMap.get("Document");
                oText = aPropMap.get("Text");
            } else {
                throw new com.sun.star.lang.IllegalArgumentException(
                        "Cannot initialize object with the given set of properties!");
            }
        } else {
            throw new com.sun.star.lang.IllegalArgumentException(
                        "Cannot initialize object with the given set of properties!");
        }
    }

    private FormattedRanges getFormattedRanges(Object oDocument, Object oText,
                                               XFormatDescriptor xFormat)
                                               throws com.sun.star.uno.Exception {

        ArrayList<XTextCursor> aPortionsList = getFormattedPortions(oDocument, oText, xFormat);
        ArrayList<XTextCursor> aTablePortionsList = getFormattedTablePortions(oDocument, oText, xFormat);

        // Body portions go first, so table ranges always follow them in the final index order.
        aPortionsList.addAll(aTablePortionsList);

        FormattedRanges oRanges = new FormattedRanges(xComponentContext);
        oRanges.setPortions(aPortionsList.toArray());

        return oRanges;
    }


    private ArrayList<XTextCursor> getFormattedPortions(Object oDocument, Object oText,
                                               XFormatDescriptor xFormat)
                                               throws com.sun.star.uno.Exception {


        ArrayList<XTextCursor> aPortions = new ArrayList<XTextCursor>();

        XTextRange xTextRange = (XTextRange) UnoRuntime.queryInterface(
                                                XTextRange.class, oText);

        // The enclosing text object, used for every comparison and cursor creation below.
        XText xText = xTextRange.getText();
        XTextRangeCompare xTextCompare = (XTextRangeCompare) UnoRuntime.queryInterface(
                                                XTextRangeCompare.class, xText);

        // Identifying the end point in case an illegal range might be used
        XTextRange xEndPoint = xTextRange.getEnd();
        try {
            // A negative result means the start lies after the end, so the start is used as the
            // end point; if the comparison throws, the end is kept.
            if (xTextCompare.compareRegionEnds(xTextRange.getStart(), xTextRange.getEnd()) < 0) {
                xEndPoint = xTextRange.getStart();
            }
        }
        catch (com.sun.star.lang.IllegalArgumentException oException) {
        }


        XEnumerationAccess xTextAccess = (XEnumerationAccess) UnoRuntime.queryInterface(
                                                        XEnumerationAccess.class, oText);
        XEnumeration xParaEnum = xTextAccess.createEnumeration();
        while (xParaEnum.hasMoreElements()) {
            Object oPara = xParaEnum.nextElement();
            XServiceInfo xParaServiceInfo = (XServiceInfo) UnoRuntime.queryInterface(
                                                        XServiceInfo.class, oPara);
            // Only paragraph elements are scanned; other elements of the enumeration are skipped.
            if (xParaServiceInfo.supportsService("com.sun.star.style.ParagraphProperties")) {
                XTextRange xParaRange = (XTextRange) UnoRuntime.queryInterface(
                                                                XTextRange.class, oPara);
                boolean bStopScanning = false;
                try {
                    // A positive result means the end point starts before this paragraph, so
                    // scanning stops; an uncomparable paragraph also stops it.
                    if (xTextCompare.compareRegionStarts(xEndPoint, xParaRange.getStart()) > 0) {
                        bStopScanning = true;
                    }
                }
                catch (com.sun.star.lang.IllegalArgumentException oException) {
                    bStopScanning = true;
                }
                if (bStopScanning) {
                    break;   // stop processing of ranges if illegal range is found or 
                             // the end point lies before the start of the current paragraph
                }

                XEnumerationAccess xParaAccess = (XEnumerationAccess) UnoRuntime.queryInterface(
                                                   XEnumerationAccess.class, oPara);
                XEnumeration xPortionEnum = xParaAccess.createEnumeration();

                // Holds the run being built; it is reset for each paragraph, so a run never
                // crosses a paragraph break.
                XTextCursor xPrevRange = null;

                while (xPortionEnum.hasMoreElements()) {

                    Object oPortion = xPortionEnum.nextElement();
                    XPropertySet xPortionProps = (XPropertySet) UnoRuntime.queryInterface(
                                                            XPropertySet.class, oPortion);
                    String sPortionType = xPortionProps.getPropertyValue("TextPortionType").toString();

                    // Only "Text" portions are tested; a non-matching portion does not end the run
                    // at once, but the next match will not start where the run ends, so the run is
                    // flushed then.
                    if (sPortionType.equals("Text")) {

                        if (xFormat.testFormat(oPortion)) {

                            XTextRange xPortionRange = (XTextRange) 
                                            UnoRuntime.queryInterface(XTextRange.class, oPortion);
                                                    

                            if (xPrevRange instanceof XTextCursor) {

                                // Ranges following each other concatenate into single text range
                                if (xTextCompare.compareRegionStarts(xPrevRange.getEnd(), 
                                                   xPortionRange.getStart()) == 0) {

                                    // A new cursor is placed at the run start and then extended
                                    // with gotoRange(..., true) to the portion end.
                                    xPrevRange = xText.createTextCursorByRange(xPrevRange.getStart());
                                    xPrevRange.gotoRange(xPortionRange.getEnd(), true);

                                } else {

                                    // Runs that are empty or a single space are dropped rather
                                    // than reported.
                                    if (!xPrevRange.getString().equals("")
                                            && !xPrevRange.getString().equals(" ")) {
                                        aPortions.add(xPrevRange);
                                    }

                                    xPrevRange = xText.createTextCursorByRange(xPortionRange);
                                }
                            } else {
                                xPrevRange = xText.createTextCursorByRange(xPortionRange);
                            }
                        }
                    } else if (sPortionType.equals("Footnote")) {

                        // Footnote text is scanned recursively and its matches are added at once,
                        // ahead of the run still open in this paragraph.
                        Object oFootnote = xPortionProps.getPropertyValue("Footnote");
                        ArrayList<XTextCursor> aFootPortions = getFormattedPortions(oDocument,
                                                                           oFootnote, xFormat);

                        aPortions.addAll(aFootPortions);
                    }
                }
                // Flushes the last run of the paragraph under the same empty and single-space
                // rule.
                if (xPrevRange instanceof XTextCursor) {
                    if (!xPrevRange.getString().equals("")
                        && !xPrevRange.getString().equals(" ")) {
                    aPortions.add(xPrevRange);
                    }
                }
            }
        }

        return aPortions;
    }

    private ArrayList<XTextCursor> getFormattedTablePortions(Object oDocument, Object oText,
                                               XFormatDescriptor xFormat)
                                               throws com.sun.star.uno.Exception {

        ArrayList<XTextCursor> aTablePortions = new ArrayList<XTextCursor>();

        XTextTablesSupplier xDocTablesSupplier = (XTextTablesSupplier) UnoRuntime.queryInterface(
                                                              XTextTablesSupplier.class, oDocument);
        // Every table of the document is scanned, whatever range was passed as Text.
        XNameAccess xTablesAccess = xDocTablesSupplier.getTextTables();
        String[] sTableNames = xTablesAccess.getElementNames();
        for (int i=0; i<sTableNames.length; i++) {
            Object oTable = xTablesAccess.getByName(sTableNames[i]);
            XTextTable xTable = (XTextTable)UnoRuntime.queryInterface(XTextTable.class, oTable);
            String[] sCellNames = xTable.getCellNames();
            for (int j=0; j<sCellNames.length; j++) {
                XCell xCell = xTable.getCellByName(sCellNames[j]);
                XText xCellText = (XText)UnoRuntime.queryInterface(XText.class, xCell);
                // Each cell's whole text is scanned, so the end point check runs against the
                // cell's own range.
                Object oCellText = xCellText.getText();
                ArrayList<XTextCursor> aCellPortions = getFormattedPortions(oDocument, 
                                                                           oCellText, xFormat);
                aTablePortions.addAll(aCellPortions);
            }
        }


        return aTablePortions;
    }






    /**
     * Read-only indexed view over the cursors gathered by the provider.
     */
    protected static class FormattedRanges extends ServiceBase
                                implements XIndexAccess  {

        public static String aImplServiceName
                = "org.pelrarix.comp.thessalonica.FormattedRanges";
        public static String aImplName
                = "thessalonica.FormattedRanges";

        private XComponentContext xComponentContext = null;
        private XMultiComponentFactory xServiceManager = null;

        private Object[] aPortions;

        public FormattedRanges(XComponentContext xContext) {
            xComponentContext = xContext;
        }

        public void setPortions(Object[] aNewPortions) {
            // Keeps a reference to the given array; the provider sets it once right after
            // construction.
            aPortions = aNewPortions;
        }

        // XIndexAccess
        public boolean hasElements() {
            // A null or empty array both report no elements.
            if ((aPortions != null) && (aPortions.length > 0)) {
                return true;
            } else {
                return false;
            }
        }

        public int getCount() {
            if (aPortions != null) {
                return aPortions.length;
            } else {
                return 0;
            }
        }

        public Object getByIndex(int iIndex)
                                 throws com.sun.star.lang.IndexOutOfBoundsException {

            // Valid indices run from 0 to getCount() - 1; anything else, or no array, throws.
            if ((aPortions != null) && (iIndex >= 0) && (iIndex < aPortions.length)) {
                return aPortions[iIndex];
            } else {
                throw new com.sun.star.lang.IndexOutOfBoundsException("No element with such index!");
            }
        }

        // XElementAccess
        public Type getElementType() {
            // Reported as XTextRange; the stored elements are text cursors, which extend that
            // interface.
            Type oRangeType = new Type(XTextRange.class);
            return oRangeType;
        }
    }
}

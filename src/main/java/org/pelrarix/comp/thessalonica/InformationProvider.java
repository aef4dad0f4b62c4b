/*
 * Shows the add-on's about dialog when it is triggered as a job. The dialog model and its controls
 * are built in code, their texts come from localized registry strings, and license text read from
 * a COPYING file under the installation path can be shown or hidden. initialize is meant to run
 * before trigger so the dialog gets a parent window; trigger then builds the dialog, centers and
 * fills it, runs it modally and disposes it. The installation path is read from the preferences
 * registry and resolved through the common items provider, and it is the base of both the logo
 * image URL and the license file path. A nested action listener holds the expanded or collapsed
 * state and switches the dialog model between two heights to reveal the license field.
 */
package org.pelrarix.comp.thessalonica;

import com.sun.star.awt.ActionEvent;
import com.sun.star.awt.PushButtonType;
import com.sun.star.awt.XActionListener;
import com.sun.star.awt.XButton;
import com.sun.star.awt.XControl;
import com.sun.star.awt.XControlContainer;
import com.sun.star.awt.XControlModel;
import com.sun.star.awt.XDialog;
import com.sun.star.awt.XToolkit;
import com.sun.star.awt.XWindow;
import com.sun.star.awt.XWindowPeer;
import com.sun.star.beans.PropertyVetoException;
import com.sun.star.beans.UnknownPropertyException;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.ElementExistException;
import com.sun.star.container.XNameContainer;
import com.sun.star.io.IOException;
import com.sun.star.io.XActiveDataSink;
import com.sun.star.io.XInputStream;
import com.sun.star.io.XTextInputStream;
import com.sun.star.lang.EventObject;
import com.sun.star.lang.Locale;
import com.sun.star.lang.WrappedTargetException;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XInitialization;
import com.sun.star.lang.XLocalizable;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.task.XJobExecutor;
import com.sun.star.ucb.CommandAbortedException;
import com.sun.star.ucb.XFileIdentifierConverter;
import com.sun.star.ucb.XSimpleFileAccess2;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import org.pelrarix.comp.thessalonica.helper.ServiceBase;

/*
 * InformationProvider is responsible for the about dialog of Thessalonica
 */
public class InformationProvider extends ServiceBase
        implements XJobExecutor, XInitialization {

    /** The name of the add-on service. */
    public static String  aImplServiceName =
            "org.pelrarix.comp.thessalonica.InformationProvider";

    /** The name of the add-on implementation. */
    public static String aImplName =
            "thessalonica.InformationProvider";

    /** The component context. */
    private XComponentContext xComponentContext = null;

    /** The service manager. */
    private XMultiComponentFactory xServiceManager = null;

    /** The info dialog. */
    private XDialog xDialog = null;

    /** The helper class to access the dialog. */
    private XDialogAccess xDlgAccess = null;

    /** The parent window. */
    private Object oParentPeer = null;

    /** The common items provider, used for the GUI locale. */
    private XCommonItemsProvider xCommonProv = null;


    /** The InformationProvider constructor
     *
     * @param xContext The <type>XComponentContext</type>
     */
    public InformationProvider(XComponentContext xContext) {
        // The context is kept for every later service creation, and the service manager is taken
        // from it once and shared by all helper methods.
        xComponentContext = xContext;
        xServiceManager = xComponentContext.getServiceManager();
        try {
            // The common items provider is used by getInfoUI for the GUI locale. If creating it
            // throws, the exception is swallowed and xCommonProv keeps its null value.
            Object oCommonProv = xServiceManager.createInstanceWithContext(
                    "org.pelrarix.comp.thessalonica.CommonItemsProvider",
                    xComponentContext);
            xCommonProv = (XCommonItemsProvider)UnoRuntime.queryInterface(
                    XCommonItemsProvider.class, oCommonProv);
        } catch (com.sun.star.uno.Exception oException) {}
    }

    /*************************************************************************
     * XInitialization
     */

    /** Initialize the Info provider.
     *
     * @param aArgs The Array of arguments for parent window.
     */
    public void initialize(Object[] aArgs) {
        // Scans the arguments in order and keeps the first one that supports XWindowPeer. The
        // untyped object is stored rather than the queried interface, so it can be handed on to
        // center and to the button listener. With no matching argument, or an empty array,
        // oParentPeer keeps its previous value, which is null by default.
        for (int i = 0; i < aArgs.length; i++ ) {
            XWindowPeer xParentPeer = (XWindowPeer) UnoRuntime.queryInterface(
                    XWindowPeer.class, aArgs[i]);
            if ( xParentPeer != null ) {
                oParentPeer = aArgs[i];
                break;
            }
        }
    }

    /*************************************************************************
     * XJobExecutor
     */

    /** Creates and shows the about dialog.
     *
     * @param sArgs The arguments of the job.
     */
    public void trigger(String sArgs) {
        // The order matters: createInfoDialog sets xDialog and xDlgAccess, and initInfoDialog
        // needs both for centering and filling in the texts.
        createInfoDialog();
        initInfoDialog();
        // execute is modal and returns only once the dialog is closed, for example by the cancel
        // button. The dialog is then ended and disposed, so each trigger builds a fresh dialog and
        // a fresh button listener.
        xDialog.execute();
        xDialog.endExecute();
        ((XComponent) UnoRuntime.queryInterface(XComponent.class, xDialog)).dispose();
    }

    /*************************************************************************
     * helper functions
     */

    /** Retrieves the license text from the local file COPYING.
     *
     * @return The Thessalonica license text.
     */
    private String getLicense() {
        // sLicensePath starts empty so that the fallback message can still be built if the path is
        // never computed.
        String sLicenseText = "";
        String sLicensePath = "";
        try {
            // Three services are needed: the file content provider turns the product URL into a
            // system path, simple file access tests for and opens the file, and a text input
            // stream reads it line by line.
            Object oTrans = xServiceManager.createInstanceWithContext(
                    "com.sun.star.ucb.FileContentProvider", xComponentContext);
            XFileIdentifierConverter xConverter = (XFileIdentifierConverter)
                    UnoRuntime.queryInterface(XFileIdentifierConverter.class,
                    oTrans);
            Object oFileAccess = xServiceManager.createInstanceWithContext(
                    "com.sun.star.ucb.SimpleFileAccess", xComponentContext);
            XSimpleFileAccess2 xFileAccess = (XSimpleFileAccess2)
                    UnoRuntime.queryInterface(XSimpleFileAccess2.class,
                    oFileAccess);
            Object oInputStream = xServiceManager.createInstanceWithContext(
                    "com.sun.star.io.TextInputStream", xComponentContext);
            XTextInputStream xInputStream = (XTextInputStream)
                    UnoRuntime.queryInterface(XTextInputStream.class,
                    oInputStream);
            XActiveDataSink xInputDataSink = (XActiveDataSink)
                    UnoRuntime.queryInterface(XActiveDataSink.class,
                    oInputStream);

            sLicensePath = xConverter.getSystemPathFromFileURL(getProductURL());
            // The platform separator is used because the converted value is a system path, not a
            // URL.
            String sFileSep = System.getProperty("file.separator");
            // The separator is added only when it is missing, so with a slash separator both
            // /opt/thess/ and /opt/thess become /opt/thess/COPYING.
            if (sLicensePath.endsWith(sFileSep)) {
                 sLicensePath = sLicensePath + "COPYING";
            } else {
                sLicensePath = sLicensePath + sFileSep + "COPYING";
            }

            // A missing file is not treated as an error here; control falls through to the
            // fallback message below.
            if (xFileAccess.exists(sLicensePath)) {
                XInputStream xFileStream = xFileAccess.openFileRead(
                        sLicensePath);
                // The file stream has to be attached to the text input stream before reading, and
                // the encoding is set so that lines are decoded as UTF-8.
                xInputDataSink.setInputStream(xFileStream);
                xInputStream.setEncoding("UTF-8");
                // readLine drops each line ending, so a newline is added back after every line; a
                // two-line file therefore yields text that ends with a newline.
                while (!xInputStream.isEOF()) {
                    sLicenseText = sLicenseText.concat(xInputStream.readLine() +
                            "\n");
                }
                // Closing the input releases the file before the text is returned.
                xInputStream.closeInput();
                return sLicenseText;
            }
        } catch (IOException oException) {
        } catch (CommandAbortedException oException) {
        } catch (com.sun.star.uno.Exception oException) {}
        // Reached when the COPYING file is missing or could not be read
        sLicenseText = "Couldn't open " + sLicensePath +
                ". Please check your installation.";
        // The message becomes the Text of the license field in place of the license, so the user
        // sees which path was tried.
        return sLicenseText;
    }

    /** Retrieves the product path information from the Registry service.
     *
     * @return The dynamic portion of product url.
     */
    private String getProductURL() {
        // Fresh RegistryAccess and CommonItemsProvider instances are created on each call. The
        // local xCommonProv shadows the field of the same name, so the field is neither used nor
        // changed here.
        XRegistryAccess xRegAccess = null;
        XCommonItemsProvider xCommonProv = null;
        try {
            Object oRegAccess = xServiceManager.createInstanceWithContext(
                    "org.pelrarix.comp.thessalonica.RegistryAccess",
                    xComponentContext);
            xRegAccess = (XRegistryAccess)UnoRuntime.queryInterface(
                    XRegistryAccess.class, oRegAccess);
            Object oCommonProv = xServiceManager.createInstanceWithContext(
                    "org.pelrarix.comp.thessalonica.CommonItemsProvider",
                    xComponentContext);
            xCommonProv = (XCommonItemsProvider)UnoRuntime.queryInterface(
                    XCommonItemsProvider.class, oCommonProv);
        } catch (com.sun.star.uno.Exception oException) {}
        // Both services are required. If either could not be created, an empty string is returned,
        // and getImageURL and getLicense then build their paths from an empty prefix.
        if (xRegAccess != null) {
            if (xCommonProv != null) {
                // The Installation/Path value under the Preferences root is passed through
                // demacrofyString of the common items provider before it is returned.
                xRegAccess.setRootInstance(
                    "org.pelrarix.comp.thessalonica.Preferences/");
                String sConfigURL = xRegAccess.getRegistryString(
                        "Installation", "Path");
                return xCommonProv.demacrofyString(sConfigURL);
            }
        }
        return "";
    }

    /** Calculates the url of the applications logo.
     *
     * @return The app logo url.
     */
    private String getImageURL() {
        // No separator is inserted, so the stored installation path has to end with a slash for
        // the image to resolve inside it. Each call repeats the registry lookup in getProductURL.
        return getProductURL() + "images/cyril_methodius.jpg";
    }


    /*************************************************************************
     * info dialog UI
     */
    
    /** Creates the about dialog.
     *
     */
    private void createInfoDialog() {
        Object oDlgModel = null;
        try {
            oDlgModel = xServiceManager.createInstanceWithContext(
                    "com.sun.star.awt.UnoControlDialogModel",
                    xComponentContext);
        } catch (com.sun.star.uno.Exception oException) {}
        // The one dialog model object is queried for three interfaces: a property set for its own
        // size, a service factory to create the control models, and a name container to hold them.
        XPropertySet xModelProps = (XPropertySet)UnoRuntime.queryInterface(
                XPropertySet.class, oDlgModel);
        XMultiServiceFactory xModelFactory = (XMultiServiceFactory)
                UnoRuntime.queryInterface(XMultiServiceFactory.class,
                oDlgModel);
        XNameContainer xModelContainer = (XNameContainer)
                UnoRuntime.queryInterface(XNameContainer.class, oDlgModel);
        Object oTempCtlModel = null;
        XPropertySet xTempCtlProps = null;
        // All control models share one try block, so the first property or insertion that fails
        // skips every control after it. The catch clauses run from the specific exceptions to the
        // general UNO exception, which Java requires because the specific ones are its subclasses.
        try {
            // Configures the dialog
            xModelProps.setPropertyValue("Width", new Integer(220));
            // 146 is the collapsed height. It ends exactly where the license field starts (y 146),
            // so the field lies outside the visible area until the listener grows the dialog to
            // 222.
            xModelProps.setPropertyValue("Height", new Integer(146));

            // Creates the controls
            oTempCtlModel = xModelFactory.createInstance(
                    "com.sun.star.awt.UnoControlImageControlModel");
            // Each control follows the same pattern: create the model from the dialog model's
            // factory, set size, position, tab index and name, then insert it under that same
            // name, which DialogAccess and getControl later use to find it.
            xTempCtlProps = (XPropertySet) UnoRuntime.queryInterface(
                    XPropertySet.class, oTempCtlModel);
            // The image fills the left column, x 4 to 104 and y 8 to 138, which matches the bottom
            // of the buttons. ScaleImage false keeps the image at its own size instead of
            // stretching it to the box.
            xTempCtlProps.setPropertyValue("Width", new Integer(100));
            xTempCtlProps.setPropertyValue("Height", new Integer(130));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(4));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(8));
            xTempCtlProps.setPropertyValue("ScaleImage", Boolean.valueOf(false));
            // getImageURL performs a registry lookup each time the dialog is built.
            xTempCtlProps.setPropertyValue("ImageURL", getImageURL());
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)0));
            xTempCtlProps.setPropertyValue("Name", "ThessImage");
            xModelContainer.insertByName("ThessImage", oTempCtlModel);

            oTempCtlModel = xModelFactory.createInstance(
                    "com.sun.star.awt.UnoControlFixedTextModel");
            xTempCtlProps = (XPropertySet) UnoRuntime.queryInterface(
                    XPropertySet.class, oTempCtlModel);
            // The texts share a right-hand column from x 110 to 216, which leaves a 4 unit margin
            // to the 220 wide dialog, the same as on the left. No Label is set here; getInfoUI
            // fills the texts in after the dialog exists.
            xTempCtlProps.setPropertyValue("Width", new Integer(106));
            xTempCtlProps.setPropertyValue("Height", new Integer(8));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(110));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(8));
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)1));
            xTempCtlProps.setPropertyValue("Name", "ProductNameLabel");
            xModelContainer.insertByName("ProductNameLabel", oTempCtlModel);

            oTempCtlModel = xModelFactory.createInstance(
                    "com.sun.star.awt.UnoControlFixedTextModel");
            xTempCtlProps = (XPropertySet) UnoRuntime.queryInterface(
                    XPropertySet.class, oTempCtlModel);
            xTempCtlProps.setPropertyValue("Width", new Integer(106));
            xTempCtlProps.setPropertyValue("Height", new Integer(8));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(110));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(16));
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)2));
            xTempCtlProps.setPropertyValue("Name", "ProductVersionLabel");
            xModelContainer.insertByName("ProductVersionLabel", oTempCtlModel);

            oTempCtlModel = xModelFactory.createInstance(
                    "com.sun.star.awt.UnoControlFixedTextModel");
            xTempCtlProps = (XPropertySet) UnoRuntime.queryInterface(
                    XPropertySet.class, oTempCtlModel);
            xTempCtlProps.setPropertyValue("Width", new Integer(106));
            xTempCtlProps.setPropertyValue("Height", new Integer(16));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(110));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(24));
            // MultiLine lets the longer texts wrap inside their fixed boxes.
            xTempCtlProps.setPropertyValue("MultiLine", Boolean.valueOf(true));
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)3));
            xTempCtlProps.setPropertyValue("Name", "ProductCopyrightLabel");
            xModelContainer.insertByName("ProductCopyrightLabel", oTempCtlModel);

            oTempCtlModel = xModelFactory.createInstance(
                    "com.sun.star.awt.UnoControlFixedTextModel");
            xTempCtlProps = (XPropertySet) UnoRuntime.queryInterface(
                    XPropertySet.class, oTempCtlModel);
            xTempCtlProps.setPropertyValue("Width", new Integer(106));
            xTempCtlProps.setPropertyValue("Height", new Integer(32));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(110));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(46));
            xTempCtlProps.setPropertyValue("MultiLine", Boolean.valueOf(true));
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)4));
            xTempCtlProps.setPropertyValue("Name", "ProductLicenseLabel");
            xModelContainer.insertByName("ProductLicenseLabel", oTempCtlModel);

            oTempCtlModel = xModelFactory.createInstance(
                    "com.sun.star.awt.UnoControlFixedTextModel");
            xTempCtlProps = (XPropertySet) UnoRuntime.queryInterface(
                    XPropertySet.class, oTempCtlModel);
            xTempCtlProps.setPropertyValue("Width", new Integer(106));
            xTempCtlProps.setPropertyValue("Height", new Integer(40));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(110));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(82));
            xTempCtlProps.setPropertyValue("MultiLine", Boolean.valueOf(true));
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)5));
            xTempCtlProps.setPropertyValue("Name", "ProductWarrantyLabel");
            xModelContainer.insertByName("ProductWarrantyLabel", oTempCtlModel);

            oTempCtlModel = xModelFactory.createInstance(
                    "com.sun.star.awt.UnoControlButtonModel");
            xTempCtlProps = (XPropertySet) UnoRuntime.queryInterface(
                    XPropertySet.class, oTempCtlModel);
            // The two buttons sit side by side at y 123. The license button runs from x 110 to 158
            // and the cancel button from 168 to 216, so the row ends at y 138, inside the 146 high
            // dialog.
            xTempCtlProps.setPropertyValue("Width", new Integer(48));
            xTempCtlProps.setPropertyValue("Height", new Integer(15));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(110));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(123));
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)6));
            xTempCtlProps.setPropertyValue("Name", "LicenseButton");
            // A STANDARD button does not close the dialog. It only fires the action listener added
            // at the end of this method, which toggles the license view.
            xTempCtlProps.setPropertyValue("PushButtonType", new Short((short) PushButtonType.STANDARD_value));
            xModelContainer.insertByName("LicenseButton", oTempCtlModel);

            oTempCtlModel = xModelFactory.createInstance(
                    "com.sun.star.awt.UnoControlButtonModel");
            xTempCtlProps = (XPropertySet) UnoRuntime.queryInterface(
                    XPropertySet.class, oTempCtlModel);
            xTempCtlProps.setPropertyValue("Width", new Integer(48));
            xTempCtlProps.setPropertyValue("Height", new Integer(15));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(168));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(123));
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)7));
            xTempCtlProps.setPropertyValue("Name", "CancelButton");
            // As the default button it is activated by Enter, and its CANCEL type closes the
            // dialog, which ends the modal execute in trigger.
            xTempCtlProps.setPropertyValue("DefaultButton", Boolean.valueOf(true));
            xTempCtlProps.setPropertyValue("PushButtonType", new Short((short) PushButtonType.CANCEL_value));
            xModelContainer.insertByName("CancelButton", oTempCtlModel);

            oTempCtlModel = xModelFactory.createInstance(
                    "com.sun.star.awt.UnoControlEditModel");
            xTempCtlProps = (XPropertySet) UnoRuntime.queryInterface(
                    XPropertySet.class, oTempCtlModel);
            // The license field spans almost the full width, x 4 to 216, and runs from y 146 to
            // 216. At the expanded height of 222 this leaves a 6 unit margin below it.
            xTempCtlProps.setPropertyValue("Width", new Integer(212));
            xTempCtlProps.setPropertyValue("Height", new Integer(70));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(4));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(146));
            xTempCtlProps.setPropertyValue("HScroll", Boolean.valueOf(true));
            xTempCtlProps.setPropertyValue("VScroll", Boolean.valueOf(true));
            xTempCtlProps.setPropertyValue("MultiLine", Boolean.valueOf(true));
            // Scrolling in both directions and hard line breaks keep the line structure of the
            // COPYING text, whose lines getLicense joined with newlines.
            xTempCtlProps.setPropertyValue("HardLineBreaks", Boolean.valueOf(true));
            // getLicense reads the whole file at this point, although the field stays hidden until
            // the user asks for it.
            xTempCtlProps.setPropertyValue("Text", getLicense());
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)8));
            xTempCtlProps.setPropertyValue("Name", "LicenseField");
            xModelContainer.insertByName("LicenseField", oTempCtlModel);
        } catch (UnknownPropertyException oException) {
        } catch (PropertyVetoException oException) {
        } catch (com.sun.star.lang.IllegalArgumentException oException) {
        } catch (WrappedTargetException oException) {
        } catch (ElementExistException oException) {
        } catch (com.sun.star.uno.Exception oException) {}
        
        // Creates the dialog
        Object oDialog = null;
        Object oToolkit = null;
        try {
            // The toolkit is needed to create the native peer below. The dialog control is a
            // separate object from the model built above.
            oToolkit = xServiceManager.createInstanceWithContext(
                    "com.sun.star.awt.ExtToolkit", xComponentContext);
            oDialog = xServiceManager.createInstanceWithContext(
                    "com.sun.star.awt.UnoControlDialog", xComponentContext);
        } catch (com.sun.star.uno.Exception oException) {}
        XToolkit xToolkit = (XToolkit) UnoRuntime.queryInterface(
                XToolkit.class, oToolkit);
        // xDialog is stored in the field because trigger and getInfoUI use it after this method
        // returns.
        xDialog = (XDialog) UnoRuntime.queryInterface(XDialog.class, oDialog);
        XControl xDlgControl = (XControl) UnoRuntime.queryInterface(
                XControl.class, oDialog);
        XControlContainer xDlgContainer = (XControlContainer)
                UnoRuntime.queryInterface(XControlContainer.class, oDialog);
        XWindow xDlgWindow = (XWindow) UnoRuntime.queryInterface(XWindow.class,
                oDialog);

        // Associates the model with the dialog, sets
        // the visibility to false and creates the peer
        XControlModel xDlgControlModel = (XControlModel)
                UnoRuntime.queryInterface(XControlModel.class, oDlgModel);
        // The model is set before createPeer so that the peer is built with the configured size
        // and controls. The window is made invisible first so it does not appear before it is
        // centered and its texts are filled in; execute shows it later.
        xDlgControl.setModel(xDlgControlModel);
        xDlgWindow.setVisible(false);
        XWindowPeer xParentPeer = (XWindowPeer) UnoRuntime.queryInterface(
                XWindowPeer.class, oParentPeer);
        // oParentPeer comes from initialize. If it was never set, the query yields null and the
        // peer is created without a parent.
        xDlgControl.createPeer(xToolkit, xParentPeer);

        // Creates the dialog access object by:
        // 1. instantiating the implementation service
        // 2. querying the XDialogAccess interface
        Object oDlgAccess = null;
        try {
            // DialogAccess wraps the live dialog so that controls can be shown, hidden and
            // relabeled by name, and the dialog can be centered.
            oDlgAccess = xServiceManager.createInstanceWithContext(
                    "org.pelrarix.comp.thessalonica.DialogAccess",
                    xComponentContext);
        } catch (com.sun.star.uno.Exception oException) {}
        xDlgAccess = (XDialogAccess) UnoRuntime.queryInterface(
                XDialogAccess.class, oDlgAccess);
        try {
            // The setControl calls below and in getInfoUI all work through the attached dialog, so
            // attaching has to come first.
            xDlgAccess.attachDialog(oDialog);
        } catch (com.sun.star.lang.IllegalArgumentException oException) {}

        // Initializes the dialog
        xDlgAccess.setControlVisible("LicenseField", false);

        // Adds the event listener for the license button
        Object oLicenseButton = xDlgContainer.getControl("LicenseButton");
        // ButtonListener checks for the ToggleLicense command, so this string and the check in
        // actionPerformed must match.
        XButton xLicenseButton = (XButton) UnoRuntime.queryInterface(
                XButton.class, oLicenseButton);
        xLicenseButton.setActionCommand("ToggleLicense");
        // The listener gets the same DialogAccess and parent, so it can resize, recenter and
        // relabel the dialog this method built.
        XActionListener xButtonListener = new ButtonListener(
                xComponentContext, xDlgAccess, oParentPeer);
        xLicenseButton.addActionListener(xButtonListener);
    }

    /** Sets the dialog ready to show.
     *
     */
    private void initInfoDialog() {
        // Centering happens before the texts are set, while the dialog is still invisible.
        xDlgAccess.center(oParentPeer);
        getInfoUI();
    }

    /** Initializes the dialog contents by getting it
     * from the Strings registry and updating the
     * dialog title.
     *
     */
    private void getInfoUI() {
        // Two registry accessors are needed because they point at different roots: one at Root for
        // the dialog title, and one at ProductInfo/Children for the control labels.
        XRegistryAccess xRootAccess = null;
        XRegistryAccess xBranchAccess = null;
        XLocalizable xLocalizableRoot = null;
        XLocalizable xLocalizableBranch = null;
        try {
            Object oRootAccess = xServiceManager.createInstanceWithContext(
                    "org.pelrarix.comp.thessalonica.RegistryAccess",
                    xComponentContext);
            xRootAccess = (XRegistryAccess)UnoRuntime.queryInterface(
                    XRegistryAccess.class, oRootAccess);
            Object oBranchAccess = xServiceManager.createInstanceWithContext(
                    "org.pelrarix.comp.thessalonica.RegistryAccess",
                    xComponentContext);
            xBranchAccess = (XRegistryAccess)UnoRuntime.queryInterface(
                    XRegistryAccess.class, oBranchAccess);
            // The XLocalizable views are taken from the same two objects so that the locale can be
            // set on both.
            xLocalizableRoot = (XLocalizable)UnoRuntime.queryInterface(
                    XLocalizable.class, oRootAccess);
            xLocalizableBranch = (XLocalizable)UnoRuntime.queryInterface(
                    XLocalizable.class, oBranchAccess);
        } catch (com.sun.star.uno.Exception oException) {}
        // If either accessor could not be created, nothing is filled in: the controls keep empty
        // texts and the dialog gets no title.
        if (xRootAccess != null) {
            if (xBranchAccess != null) {
                // The GUI locale is applied only when its language is non-empty; otherwise each
                // accessor keeps its own default locale.
                Locale aGUILocale = xCommonProv.getGUILocale();
                if (!aGUILocale.Language.equals("")) {
                    xLocalizableRoot.setLocale(aGUILocale);
                    xLocalizableBranch.setLocale(aGUILocale);
                }
                xRootAccess.setRootInstance(
                        "org.pelrarix.comp.thessalonica.StringsLocal/Root/");
                xBranchAccess.setRootInstance(
                    "org.pelrarix.comp.thessalonica.StringsLocal/Root/" +
                    "ProductInfo/Children/");
                // Each label is read from the Label entry of a child named after the text; for
                // example, ProductName/Label goes to ProductNameLabel. The license button starts
                // with the ShowLicenseButton text because the field begins hidden.
                xDlgAccess.setControlText("ProductNameLabel",
                        xBranchAccess.getRegistryString("ProductName", "Label"));
                xDlgAccess.setControlText("ProductVersionLabel",
                        xBranchAccess.getRegistryString("ProductVersion", "Label"));
                xDlgAccess.setControlText("ProductCopyrightLabel",
                        xBranchAccess.getRegistryString("ProductCopyright", "Label"));
                xDlgAccess.setControlText("ProductLicenseLabel",
                        xBranchAccess.getRegistryString("ProductLicense", "Label"));
                xDlgAccess.setControlText("ProductWarrantyLabel",
                        xBranchAccess.getRegistryString("ProductWarranty", "Label"));
                xDlgAccess.setControlText("LicenseButton",
                        xBranchAccess.getRegistryString("ShowLicenseButton", "Label"));
                xDlgAccess.setControlText("CancelButton",
                        xBranchAccess.getRegistryString("CancelButton", "Label"));
                // The title is the Label of the ProductInfo node itself. It is read through the
                // root accessor because the branch accessor only reaches that node's children.
                String sDlgTitle = xRootAccess.getRegistryString(
                        "ProductInfo", "Label");
                xDialog.setTitle(sDlgTitle);
            }
        }
    }

    /*************************************************************************
     * dialog listener
     */

    protected static class ButtonListener implements XActionListener {
    
        /** The component context. */
        private XComponentContext xLocalContext = null;
        /** The service manager. */
        private XMultiComponentFactory xLocalServiceManager = null;
        /** The Dialog Access object
         */
        private XDialogAccess xLocalDlgAccess = null;
        /** The parent window
         */
        private Object oLocalParentPeer = null;
        /** The current license visibility status
         */
        private boolean bLicenseActive = false;
        /** The dialog strings access
         */
        private XRegistryAccess xBranchAccess = null;
        /** The dialog window
         */
        private XWindow xDlgWindow = null;
        /** The dialog model property set
         */
        private XPropertySet xDlgModelProps = null;

        /** The ButtonListener constructor
         *
         * @param xContext The <type>XComponentContext</type>
         * @param xDlgAccess The <type>XDialogAccess</type> object
         * @param oParentPeer The parent window
         */
        public ButtonListener(XComponentContext xContext, XDialogAccess xDlgAccess,
                Object oParentPeer) {
            // The dialog window and model properties are looked up once here, so each button press
            // can hide, resize and show the dialog without further queries.
            xLocalContext = xContext;
            xLocalServiceManager = xLocalContext.getServiceManager();
            xLocalDlgAccess = xDlgAccess;
            oLocalParentPeer = oParentPeer;
            Object oDialog = xDlgAccess.getDialog();
            xDlgWindow = (XWindow) UnoRuntime.queryInterface(
                    XWindow.class, oDialog);
            XControl xDlgControl = (XControl) UnoRuntime.queryInterface(
                    XControl.class, oDialog);
            // Height is changed through the model's property set, in the same units as the sizes
            // set in createInfoDialog.
            Object oModel = xDlgControl.getModel();
            xDlgModelProps = (XPropertySet) UnoRuntime.queryInterface(
                    XPropertySet.class, oModel);
            try {
                // This accessor points at the same ProductInfo/Children root that getInfoUI uses
                // for labels, and it supplies the show and hide button texts. If creation throws,
                // xBranchAccess stays null.
                Object oBranchAccess = xLocalServiceManager.createInstanceWithContext(
                        "org.pelrarix.comp.thessalonica.RegistryAccess",
                        xLocalContext);
                xBranchAccess = (XRegistryAccess)UnoRuntime.queryInterface(
                        XRegistryAccess.class, oBranchAccess);
                xBranchAccess.setRootInstance(
                    "org.pelrarix.comp.thessalonica.StringsLocal/Root/" +
                    "ProductInfo/Children/");
            } catch (com.sun.star.uno.Exception oException) {}
        }

        /*************************************************************************
         * XEventListener
         */

        /** Disposes the listener.
         *
         * @param oEvent The event information
         */
        public void disposing(EventObject oEvent) {}

        /*************************************************************************
         * XActionListener
         */

        /** Responds to pressing a button in the dialog.
         * If the LicenseButton has been pressed, it will
         * show the license text field and update its
         * labels
         *
         * @param oEvent The event information
         */
        public void actionPerformed(ActionEvent oEvent) {
            String sButtonLabel = "";
            // Only the ToggleLicense command is handled; any other command leaves the dialog
            // unchanged.
            if (oEvent.ActionCommand.equals("ToggleLicense")) {
                // The window stays hidden while its height and the field visibility change, and it
                // is shown again once it has been recentered and relabeled.
                xDlgWindow.setVisible(false);
                // bLicenseActive records which of the two states the dialog is in. Going from
                // expanded to collapsed sets the height back to 146 and hides the field. Going
                // from collapsed to expanded sets it to 222, enough for the field ending at 216,
                // and shows the field. The button label then names the action the next press will
                // take.
                if (bLicenseActive) {
                    try {
                        xDlgModelProps.setPropertyValue("Height", new Integer(146));
                    } catch (UnknownPropertyException oException) {
                    } catch (PropertyVetoException oException) {
                    } catch (com.sun.star.lang.IllegalArgumentException oException) {
                    } catch (WrappedTargetException oException) {}
                    // If setting the height throws, the exception is ignored and the toggle still
                    // goes ahead for the field, the flag and the label.
                    xLocalDlgAccess.setControlVisible("LicenseField", false);
                    bLicenseActive = false;
                    sButtonLabel = xBranchAccess.getRegistryString(
                            "ShowLicenseButton", "Label");
                } else {
                    try {
                        xDlgModelProps.setPropertyValue("Height", new Integer(222));
                    } catch (UnknownPropertyException oException) {
                    } catch (PropertyVetoException oException) {
                    } catch (com.sun.star.lang.IllegalArgumentException oException) {
                    } catch (WrappedTargetException oException) {}
                    xLocalDlgAccess.setControlVisible("LicenseField", true);
                    bLicenseActive = true;
                    sButtonLabel = xBranchAccess.getRegistryString(
                            "HideLicenseButton", "Label");
                }
                // Recentering after the height change keeps the resized dialog centered on the
                // parent window.
                xLocalDlgAccess.center(oLocalParentPeer);
                xLocalDlgAccess.setControlText("LicenseButton", sButtonLabel);
                xDlgWindow.setVisible(true);
            }
        }
    }
}

/*
 * Shows a modal dialog in text documents and then converts the selected text. The dialog collects
 * font name, size, language, bold and italic settings for an ANSI group and a Unicode group, an
 * encoding from the registry's conversion tables, a symbol option and a conversion direction.
 * trigger drives the whole flow. It builds the dialog, localizes and fills it, and loads the saved
 * settings from the configuration. When the user confirms, it writes the settings back and hands
 * the document to a conversion provider. The fields aEncMap, aFormatMap, iSymbol, sEncoding and
 * iDirection carry state from one step to the next, so the steps must keep that order.
 */
package org.pelrarix.comp.thessalonica;

import com.sun.star.awt.ActionEvent;
import com.sun.star.awt.AdjustmentEvent;
import com.sun.star.awt.AdjustmentType;
import com.sun.star.awt.PushButtonType;
import com.sun.star.awt.XActionListener;
import com.sun.star.awt.XAdjustmentListener;
import com.sun.star.awt.XButton;
import com.sun.star.awt.XControl;
import com.sun.star.awt.XControlContainer;
import com.sun.star.awt.XControlModel;
import com.sun.star.awt.XDialog;
import com.sun.star.awt.XToolkit;
import com.sun.star.awt.XWindow;
import com.sun.star.beans.NamedValue;
import com.sun.star.beans.PropertyVetoException;
import com.sun.star.beans.UnknownPropertyException;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.ElementExistException;
import com.sun.star.container.XNameContainer;
import com.sun.star.frame.XController;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XModel;
import com.sun.star.lang.EventObject;
import com.sun.star.lang.Locale;
import com.sun.star.lang.WrappedTargetException;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XInitialization;
import com.sun.star.lang.XLocalizable;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.task.XJobExecutor;
import com.sun.star.task.XStatusIndicator;
import com.sun.star.task.XStatusIndicatorFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.ModeChangeEvent;
import com.sun.star.util.XModeChangeBroadcaster;
import com.sun.star.util.XModeChangeListener;

import java.util.Set;
import java.util.TreeMap;

import org.pelrarix.comp.thessalonica.helper.PropertyMap;
import org.pelrarix.comp.thessalonica.helper.ServiceBase;

/**
 * Runs as a job through trigger. The two helper services created in the constructor are made once
 * per instance and reused on every trigger call.
 */
public class ConversionManager extends ServiceBase implements XJobExecutor {
    
    // Service and implementation name
    public static String aImplServiceName = "org.pelrarix.comp.thessalonica.ConversionManager";
    public static String aImplName = "thessalonica.ConversionManager";
    
    // The uno component context from which the service manager was obtained
    private XComponentContext xComponentContext = null;
    // The service manager of the OO.org application
    private XMultiComponentFactory xServiceManager = null;
    
    /**
     * Set by createCnvDialog on each trigger call and disposed at its end. execute, endExecute and
     * setTitle go through this interface.
     */
    private XDialog xDialog = null;
    /**
     * Attached to the current dialog. Every read and write of control text, check-box state, list
     * items and radio values goes through it by control name, so it must be attached before
     * initCnvDialog runs.
     */
    private XDialogAccess xDlgAccess = null;
    
    /**
     * Rooted at the converter preferences in trigger. Relative paths used later, such as
     * ANSIText/Font/ and Options/, resolve below that root.
     */
    private XRegistryUpdateAccess xRegAccess = null;
    /**
     * Supplies the document type, the font list, the language list, the GUI locale and named item
     * lists from the configuration.
     */
    private XCommonItemsProvider xCommonProv = null;
    
    /**
     * The same provider object used in runConverter, seen through its broadcaster interface so the
     * mode listener can be registered. It is assigned only there.
     */
    private XModeChangeBroadcaster xCnvModeChange = null;
    
    /**
     * Language names paired with their values, built in initCnvDialog. Its keys fill both language
     * list boxes.
     */
    private PropertyMap aLangMap = null;
    /**
     * Encoding titles paired with stored encoding values. getCnvSettings finds a title by its
     * value, and saveCnvSettings finds a value by its title, so the list shows titles while the
     * registry keeps values.
     */
    private PropertyMap aEncMap = null;
    
    /**
     * Holds one format descriptor per group under the keys ANSIText and UnicodeText.
     * getCnvSettings fills it, saveCnvSettings updates the descriptors in place, and runConverter
     * reads them.
     */
    private TreeMap<String, XFormatDescriptor> aFormatMap = null;
    
    /**
     * Symbol check-box state as a short. Any nonzero value turns on the symbol option passed to
     * prepareConversionRules.
     */
    private short iSymbol = 0;
    /**
     * The stored encoding value, not the title shown in aEncBox.
     */
    private String sEncoding = "";
    /**
     * 0 means ANSIText to UnicodeText and 1 means UnicodeText to ANSIText, matching setCnvOptions
     * and getCnvOptions.
     */
    private short iDirection = 0;
    /**
     * Read from Options/LockControllers. When true, the document's controllers are locked around
     * the conversion so its views are not updated for each change.
     */
    private boolean bLockControllers = false;
    
    /**
     * Creates the common items provider and the registry update access through the component
     * context. Exceptions are caught and ignored, so after a failed creation the matching field
     * keeps its null.
     */
    public ConversionManager(XComponentContext xContext) {
        xComponentContext = xContext;
        xServiceManager = xComponentContext.getServiceManager();
        try {
            Object oCommonProv = xServiceManager.createInstanceWithContext(
                "org.pelrarix.comp.thessalonica.CommonItemsProvider", xComponentContext);
            // queryInterface yields null when the object does not offer the requested interface.
            xCommonProv = (XCommonItemsProvider)UnoRuntime.queryInterface(XCommonItemsProvider.class, oCommonProv);
            Object oRegAccess = xServiceManager.createInstanceWithContext(
                "org.pelrarix.comp.thessalonica.RegistryUpdateAccess", xComponentContext);
            xRegAccess = (XRegistryUpdateAccess)UnoRuntime.queryInterface(XRegistryUpdateAccess.class, oRegAccess);
        }
        catch(com.sun.star.uno.Exception oException) {}
    }
    
    public void trigger(String sArgs) {
        // Set the registry to the converter data
        xRegAccess.setRootInstance("org.pelrarix.comp.thessalonica.Preferences/Converter/");
        XDesktop xDesktop = null;
        // For this function we need the desktop
        try {
            Object oDesktop = xServiceManager.createInstanceWithContext(
                "com.sun.star.frame.Desktop", xComponentContext);
            xDesktop = (XDesktop)UnoRuntime.queryInterface(XDesktop.class, oDesktop);
        }
        catch(com.sun.star.uno.Exception oException) {}
        // The desktop's current component is the document that the dialog settings and the
        // conversion act on.
        Object oDocument = xDesktop.getCurrentComponent();
        // The comparison is exact and case-sensitive, so only a type of exactly Text shows the
        // dialog; any other type returns without doing anything.
        String sDocType = xCommonProv.getDocumentType(oDocument);
        if (sDocType.equals("Text")) {
            // The order matters. createCnvDialog attaches xDlgAccess, initCnvDialog fills aEncMap
            // and the lists, and getCnvSettings needs both to select the stored values.
            createCnvDialog();
            initCnvDialog();
            getCnvSettings();
            // A non-zero result means the dialog was closed through ConvButton, whose
            // PushButtonType is OK. Settings are saved and the dialog ended
            // before conversion starts, so runConverter reads the values just written.
            if (xDialog.execute() != com.sun.star.ui.dialogs.ExecutableDialogResults.CANCEL) {
                saveCnvSettings();
                xDialog.endExecute();
                runConverter(oDocument);
            }
            else xDialog.endExecute();
            ((XComponent) UnoRuntime.queryInterface(XComponent.class, xDialog)).dispose();
        }
    }
    
    /**
     * Builds the dialog model in code. Each control model comes from the dialog model's own
     * factory and gets a size and position in dialog model units, a tab index and a name. It is
     * then inserted under that same name, which is the name xDlgAccess and getControl use later.
     * Any property or insertion exception is caught and ignored, which ends the remaining setup in
     * this block.
     */
    private void createCnvDialog() {
        Object oDlgModel = null;
        try {
            oDlgModel = xServiceManager.createInstanceWithContext(
                "com.sun.star.awt.UnoControlDialogModel", xComponentContext);
        }
        catch(com.sun.star.uno.Exception oException) {}
        // One model object is used through three interfaces: properties for its own size, a
        // factory for child models, and a name container to hold those children.
        XPropertySet xModelProps = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, oDlgModel);
        XMultiServiceFactory xModelFactory = (XMultiServiceFactory)UnoRuntime.queryInterface(XMultiServiceFactory.class, oDlgModel);
        XNameContainer xModelContainer = (XNameContainer)UnoRuntime.queryInterface(XNameContainer.class, oDlgModel);
        Object oTempCtlModel = null;
        XPropertySet xTempCtlProps = null;
        try {
            // A width of 196 fits both columns. The left group spans 4 to 94 and the right groups
            // span 100 to 190, which leaves a margin of 6.
            xModelProps.setPropertyValue("Width", new Integer(196));
            // A height of 142 leaves room below the button row, which spans 122 to 137.
            xModelProps.setPropertyValue("Height", new Integer(142));
            // ANSIText attributes group field
            oTempCtlModel = xModelFactory.createInstance("com.sun.star.awt.UnoControlGroupBoxModel");
            xTempCtlProps = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, oTempCtlModel);
            xTempCtlProps.setPropertyValue("Width", new Integer(90));
            // At 114 high from Y 4, the ANSI group reaches 118 and encloses the encoding box,
            // which spans 100 to 112.
            xTempCtlProps.setPropertyValue("Height", new Integer(114));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(4));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(4));
            // The three group boxes take tab indices 0, 1 and 2, so they come first in tab order.
            // The controls follow from 3 up to 25, in creation order.
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)0));
            xTempCtlProps.setPropertyValue("Name", "aFontFrame");
            xModelContainer.insertByName("aFontFrame", oTempCtlModel);
            // ANSIText font name field
            oTempCtlModel = xModelFactory.createInstance("com.sun.star.awt.UnoControlComboBoxModel");
            xTempCtlProps = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, oTempCtlModel);
            xTempCtlProps.setPropertyValue("Width", new Integer(80));
            xTempCtlProps.setPropertyValue("Height", new Integer(12));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(9));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(13));
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)3));
            // Dropdown makes the combo box open as a list while still accepting a typed font name.
            xTempCtlProps.setPropertyValue("Dropdown", new Boolean(true));
            xTempCtlProps.setPropertyValue("Name", "aFontBox");
            xModelContainer.insertByName("aFontBox", oTempCtlModel);
            // ANSIText bold check box
            oTempCtlModel = xModelFactory.createInstance("com.sun.star.awt.UnoControlCheckBoxModel");
            xTempCtlProps = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, oTempCtlModel);
            xTempCtlProps.setPropertyValue("Width", new Integer(50));
            xTempCtlProps.setPropertyValue("Height", new Integer(8));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(9));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(30));
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)4));
            // TriState lets the check box hold a third, undetermined state besides off and on.
            xTempCtlProps.setPropertyValue("TriState", new Boolean(true));
            xTempCtlProps.setPropertyValue("Name", "aBoldBox");
            xModelContainer.insertByName("aBoldBox", oTempCtlModel);
            // ANSIText italic check box
            oTempCtlModel = xModelFactory.createInstance("com.sun.star.awt.UnoControlCheckBoxModel");
            xTempCtlProps = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, oTempCtlModel);
            xTempCtlProps.setPropertyValue("Width", new Integer(50));
            xTempCtlProps.setPropertyValue("Height", new Integer(8));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(9));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(42));
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)5));
            xTempCtlProps.setPropertyValue("TriState", new Boolean(true));
            xTempCtlProps.setPropertyValue("Name", "aItalicBox");
            xModelContainer.insertByName("aItalicBox", oTempCtlModel);
            // ANSIText size label
            oTempCtlModel = xModelFactory.createInstance("com.sun.star.awt.UnoControlFixedTextModel");
            xTempCtlProps = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, oTempCtlModel);
            xTempCtlProps.setPropertyValue("Width", new Integer(24));
            xTempCtlProps.setPropertyValue("Height", new Integer(8));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(64));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(30));
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)6));
            xTempCtlProps.setPropertyValue("Name", "aSizeLabel");
            xModelContainer.insertByName("aSizeLabel", oTempCtlModel);
            // ANSIText size field
            oTempCtlModel = xModelFactory.createInstance("com.sun.star.awt.UnoControlEditModel");
            xTempCtlProps = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, oTempCtlModel);
            xTempCtlProps.setPropertyValue("Width", new Integer(24));
            xTempCtlProps.setPropertyValue("Height", new Integer(12));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(64));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(38));
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)7));
            xTempCtlProps.setPropertyValue("Name", "aSizeField");
            xModelContainer.insertByName("aSizeField", oTempCtlModel);
            // ANSIText language label
            oTempCtlModel = xModelFactory.createInstance("com.sun.star.awt.UnoControlFixedTextModel");
            xTempCtlProps = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, oTempCtlModel);
            xTempCtlProps.setPropertyValue("Width", new Integer(80));
            xTempCtlProps.setPropertyValue("Height", new Integer(8));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(9));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(52));
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)8));
            xTempCtlProps.setPropertyValue("Name", "aLangLabel");
            xModelContainer.insertByName("aLangLabel", oTempCtlModel);
            // ANSIText language list box
            oTempCtlModel = xModelFactory.createInstance("com.sun.star.awt.UnoControlListBoxModel");
            xTempCtlProps = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, oTempCtlModel);
            xTempCtlProps.setPropertyValue("Width", new Integer(80));
            xTempCtlProps.setPropertyValue("Height", new Integer(12));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(9));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(62));
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)9));
            xTempCtlProps.setPropertyValue("Dropdown", new Boolean(true));
            xTempCtlProps.setPropertyValue("Name", "aLangBox");
            xModelContainer.insertByName("aLangBox", oTempCtlModel);
            // ANSIText symbol font option
            oTempCtlModel = xModelFactory.createInstance("com.sun.star.awt.UnoControlCheckBoxModel");
            xTempCtlProps = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, oTempCtlModel);
            xTempCtlProps.setPropertyValue("Width", new Integer(80));
            xTempCtlProps.setPropertyValue("Height", new Integer(8));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(9));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(80));
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)10));
            // With TriState false, the symbol option is limited to off and on.
            xTempCtlProps.setPropertyValue("TriState", new Boolean(false));
            xTempCtlProps.setPropertyValue("Name", "aSymbolBox");
            xModelContainer.insertByName("aSymbolBox", oTempCtlModel);
            // ANSIText encoding label
            oTempCtlModel = xModelFactory.createInstance("com.sun.star.awt.UnoControlFixedTextModel");
            xTempCtlProps = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, oTempCtlModel);
            xTempCtlProps.setPropertyValue("Width", new Integer(80));
            xTempCtlProps.setPropertyValue("Height", new Integer(8));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(9));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(90));
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)11));
            xTempCtlProps.setPropertyValue("Name", "aEncLabel");
            xModelContainer.insertByName("aEncLabel", oTempCtlModel);
            // ANSIText encoding list box
            oTempCtlModel = xModelFactory.createInstance("com.sun.star.awt.UnoControlListBoxModel");
            xTempCtlProps = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, oTempCtlModel);
            xTempCtlProps.setPropertyValue("Width", new Integer(80));
            xTempCtlProps.setPropertyValue("Height", new Integer(12));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(9));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(100));
            xTempCtlProps.setPropertyValue("Dropdown", new Boolean(true));
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)12));
            xTempCtlProps.setPropertyValue("Name", "aEncBox");
            xModelContainer.insertByName("aEncBox", oTempCtlModel);
            // UnicodeText attributes group field
            oTempCtlModel = xModelFactory.createInstance("com.sun.star.awt.UnoControlGroupBoxModel");
            xTempCtlProps = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, oTempCtlModel);
            xTempCtlProps.setPropertyValue("Width", new Integer(90));
            // At 78 high from Y 4, the Unicode group ends at 82, just above the conversion group
            // that starts at 84.
            xTempCtlProps.setPropertyValue("Height", new Integer(78));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(100));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(4));
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)1));
            xTempCtlProps.setPropertyValue("Name", "wFontFrame");
            xModelContainer.insertByName("wFontFrame", oTempCtlModel);
            // UnicodeText font name field
            oTempCtlModel = xModelFactory.createInstance("com.sun.star.awt.UnoControlComboBoxModel");
            xTempCtlProps = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, oTempCtlModel);
            xTempCtlProps.setPropertyValue("Width", new Integer(80));
            xTempCtlProps.setPropertyValue("Height", new Integer(12));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(105));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(13));
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)13));
            xTempCtlProps.setPropertyValue("Dropdown", new Boolean(true));
            xTempCtlProps.setPropertyValue("Name", "wFontBox");
            xModelContainer.insertByName("wFontBox", oTempCtlModel);
            // UnicodeText bold check box
            oTempCtlModel = xModelFactory.createInstance("com.sun.star.awt.UnoControlCheckBoxModel");
            xTempCtlProps = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, oTempCtlModel);
            xTempCtlProps.setPropertyValue("Width", new Integer(50));
            xTempCtlProps.setPropertyValue("Height", new Integer(8));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(105));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(30));
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)14));
            xTempCtlProps.setPropertyValue("TriState", new Boolean(true));
            xTempCtlProps.setPropertyValue("Name", "wBoldBox");
            xModelContainer.insertByName("wBoldBox", oTempCtlModel);
            // UnicodeText italic check box
            oTempCtlModel = xModelFactory.createInstance("com.sun.star.awt.UnoControlCheckBoxModel");
            xTempCtlProps = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, oTempCtlModel);
            xTempCtlProps.setPropertyValue("Width", new Integer(50));
            xTempCtlProps.setPropertyValue("Height", new Integer(8));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(105));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(42));
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)15));
            xTempCtlProps.setPropertyValue("TriState", new Boolean(true));
            xTempCtlProps.setPropertyValue("Name", "wItalicBox");
            xModelContainer.insertByName("wItalicBox", oTempCtlModel);
            // UnicodeText size label
            oTempCtlModel = xModelFactory.createInstance("com.sun.star.awt.UnoControlFixedTextModel");
            xTempCtlProps = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, oTempCtlModel);
            xTempCtlProps.setPropertyValue("Width", new Integer(24));
            xTempCtlProps.setPropertyValue("Height", new Integer(8));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(160));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(30));
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)16));
            xTempCtlProps.setPropertyValue("Name", "wSizeLabel");
            xModelContainer.insertByName("wSizeLabel", oTempCtlModel);
            // UnicodeText size field
            oTempCtlModel = xModelFactory.createInstance("com.sun.star.awt.UnoControlEditModel");
            xTempCtlProps = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, oTempCtlModel);
            xTempCtlProps.setPropertyValue("Width", new Integer(24));
            xTempCtlProps.setPropertyValue("Height", new Integer(12));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(160));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(38));
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)17));
            xTempCtlProps.setPropertyValue("Name", "wSizeField");
            xModelContainer.insertByName("wSizeField", oTempCtlModel);
            // UnicodeText language label
            oTempCtlModel = xModelFactory.createInstance("com.sun.star.awt.UnoControlFixedTextModel");
            xTempCtlProps = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, oTempCtlModel);
            xTempCtlProps.setPropertyValue("Width", new Integer(80));
            xTempCtlProps.setPropertyValue("Height", new Integer(8));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(105));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(52));
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)18));
            xTempCtlProps.setPropertyValue("Name", "wLangLabel");
            xModelContainer.insertByName("wLangLabel", oTempCtlModel);
            // UnicodeText language list box
            oTempCtlModel = xModelFactory.createInstance("com.sun.star.awt.UnoControlListBoxModel");
            xTempCtlProps = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, oTempCtlModel);
            xTempCtlProps.setPropertyValue("Width", new Integer(80));
            xTempCtlProps.setPropertyValue("Height", new Integer(12));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(105));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(62));
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)19));
            xTempCtlProps.setPropertyValue("Dropdown", new Boolean(true));
            xTempCtlProps.setPropertyValue("Name", "wLangBox");
            xModelContainer.insertByName("wLangBox", oTempCtlModel);
            // Conversion options group field
            oTempCtlModel = xModelFactory.createInstance("com.sun.star.awt.UnoControlGroupBoxModel");
            xTempCtlProps = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, oTempCtlModel);
            xTempCtlProps.setPropertyValue("Width", new Integer(90));
            // At 34 high from Y 84, this group ends at 118, the same bottom edge as the ANSI
            // group.
            xTempCtlProps.setPropertyValue("Height", new Integer(34));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(100));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(84));
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)2));
            xTempCtlProps.setPropertyValue("Name", "ConvFrame");
            xModelContainer.insertByName("ConvFrame", oTempCtlModel);
            // ANSIText to UnicodeText option button
            oTempCtlModel = xModelFactory.createInstance("com.sun.star.awt.UnoControlRadioButtonModel");
            xTempCtlProps = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, oTempCtlModel);
            xTempCtlProps.setPropertyValue("Width", new Integer(80));
            xTempCtlProps.setPropertyValue("Height", new Integer(8));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(105));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(98));
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)20));
            xTempCtlProps.setPropertyValue("Name", "awConvOption");
            xModelContainer.insertByName("awConvOption", oTempCtlModel);
            // UnicodeText to ANSIText option button
            oTempCtlModel = xModelFactory.createInstance("com.sun.star.awt.UnoControlRadioButtonModel");
            xTempCtlProps = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, oTempCtlModel);
            xTempCtlProps.setPropertyValue("Width", new Integer(80));
            xTempCtlProps.setPropertyValue("Height", new Integer(8));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(105));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(106));
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)21));
            xTempCtlProps.setPropertyValue("Name", "waConvOption");
            xModelContainer.insertByName("waConvOption", oTempCtlModel);
            // Convert button
            oTempCtlModel = xModelFactory.createInstance("com.sun.star.awt.UnoControlButtonModel");
            xTempCtlProps = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, oTempCtlModel);
            // All four buttons are 42 wide at Y 122, placed at X 4, 52, 100 and 148. That is a
            // step of 48, which leaves gaps of 6.
            xTempCtlProps.setPropertyValue("Width", new Integer(42));
            xTempCtlProps.setPropertyValue("Height", new Integer(15));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(4));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(122));
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)22));
            xTempCtlProps.setPropertyValue("Name", "ConvButton");
            // DefaultButton makes the Enter key activate this button, so Enter also confirms the
            // dialog.
            xTempCtlProps.setPropertyValue("DefaultButton", new Boolean(true));
            // The OK type makes execute() return non-zero when this button is pressed.
            xTempCtlProps.setPropertyValue("PushButtonType", new Short((short) PushButtonType.OK_value));
            xModelContainer.insertByName("ConvButton", oTempCtlModel);
            // Cancel button
            oTempCtlModel = xModelFactory.createInstance("com.sun.star.awt.UnoControlButtonModel");
            xTempCtlProps = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, oTempCtlModel);
            xTempCtlProps.setPropertyValue("Width", new Integer(42));
            xTempCtlProps.setPropertyValue("Height", new Integer(15));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(52));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(122));
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)23));
            xTempCtlProps.setPropertyValue("Name", "CancelButton");
            // The CANCEL type makes execute() return 0.
            xTempCtlProps.setPropertyValue("PushButtonType", new Short((short) PushButtonType.CANCEL_value));
            xModelContainer.insertByName("CancelButton", oTempCtlModel);
            // Help button
            oTempCtlModel = xModelFactory.createInstance("com.sun.star.awt.UnoControlButtonModel");
            xTempCtlProps = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, oTempCtlModel);
            xTempCtlProps.setPropertyValue("Width", new Integer(42));
            xTempCtlProps.setPropertyValue("Height", new Integer(15));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(100));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(122));
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)24));
            xTempCtlProps.setPropertyValue("Name", "HelpButton");
            xTempCtlProps.setPropertyValue("PushButtonType", new Short((short) PushButtonType.STANDARD_value));
            xModelContainer.insertByName("HelpButton", oTempCtlModel);
            // About button
            oTempCtlModel = xModelFactory.createInstance("com.sun.star.awt.UnoControlButtonModel");
            xTempCtlProps = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, oTempCtlModel);
            xTempCtlProps.setPropertyValue("Width", new Integer(42));
            xTempCtlProps.setPropertyValue("Height", new Integer(15));
            xTempCtlProps.setPropertyValue("PositionX", new Integer(148));
            xTempCtlProps.setPropertyValue("PositionY", new Integer(122));
            xTempCtlProps.setPropertyValue("TabIndex", new Short((short)25));
            xTempCtlProps.setPropertyValue("Name", "AboutButton");
            xTempCtlProps.setPropertyValue("PushButtonType", new Short((short) PushButtonType.STANDARD_value));
            xModelContainer.insertByName("AboutButton", oTempCtlModel);
        }
        catch(UnknownPropertyException oException) {}
        catch(PropertyVetoException oException) {}
        catch(com.sun.star.lang.IllegalArgumentException oException) {}
        catch(WrappedTargetException oException) {}
        catch(ElementExistException oException) {}
        catch(com.sun.star.uno.Exception oException) {}
        Object oDialog = null;
        Object oToolkit = null;
        try {
            // The toolkit is used to create the peer. UnoControlDialog is the control that will
            // display the model built above.
            oToolkit = xServiceManager.createInstanceWithContext("com.sun.star.awt.ExtToolkit", xComponentContext);
            oDialog = xServiceManager.createInstanceWithContext("com.sun.star.awt.UnoControlDialog", xComponentContext);
        }
        catch(com.sun.star.uno.Exception oException) {}
        XToolkit xToolkit = (XToolkit)UnoRuntime.queryInterface(XToolkit.class, oToolkit);
        xDialog = (XDialog)UnoRuntime.queryInterface(XDialog.class, oDialog);
        XControl xDlgControl = (XControl)UnoRuntime.queryInterface(XControl.class, oDialog);
        XControlContainer xDlgContainer = (XControlContainer)UnoRuntime.queryInterface(XControlContainer.class, oDialog);
        XWindow xDlgWindow = (XWindow)UnoRuntime.queryInterface(XWindow.class, oDialog);
        XControlModel xDlgControlModel = (XControlModel)UnoRuntime.queryInterface(XControlModel.class, oDlgModel);
        // The control gets its model before createPeer, so the peer is created with all the child
        // controls already present.
        xDlgControl.setModel(xDlgControlModel);
        // Hidden first so the dialog does not appear while it is being centred and filled. execute
        // in trigger shows it.
        xDlgWindow.setVisible(false);
        // A null parent peer creates the dialog as a top-level window.
        xDlgControl.createPeer(xToolkit, null);
        // Initialize the dialog access helper
        Object oDlgAccess = null;
        try {
            oDlgAccess = xServiceManager.createInstanceWithContext(
                "org.pelrarix.comp.thessalonica.DialogAccess", xComponentContext);
        }
        catch(com.sun.star.uno.Exception oException) {}
        xDlgAccess = (XDialogAccess)UnoRuntime.queryInterface(XDialogAccess.class, oDlgAccess);
        try {
            // The helper receives the dialog control object, the same one whose peer was just
            // created, not the model.
            xDlgAccess.attachDialog(oDialog);
        }
        catch(com.sun.star.lang.IllegalArgumentException oException) {}
        // Controls are looked up in the dialog control by the names given to their models.
        Object oHelpButton = xDlgContainer.getControl("HelpButton");
        XButton xHelpButton = (XButton)UnoRuntime.queryInterface(XButton.class, oHelpButton);
        // These action command strings are the ones ButtonListener.actionPerformed compares
        // against.
        xHelpButton.setActionCommand("Help");
        Object oAboutButton = xDlgContainer.getControl("AboutButton");
        XButton xAboutButton = (XButton)UnoRuntime.queryInterface(XButton.class, oAboutButton);
        xAboutButton.setActionCommand("About");
        // One listener serves both buttons and tells them apart by action command. Help and About
        // use PushButtonType STANDARD, so they do not close the dialog.
        XActionListener xButtonListener = new ButtonListener(xComponentContext, xDlgAccess);
        xHelpButton.addActionListener(xButtonListener);
        xAboutButton.addActionListener(xButtonListener);
    }
    
    /**
     * Fills the dialog's lists. It must run after createCnvDialog because every call goes through
     * xDlgAccess. The same font list and the same language names feed both groups, while only the
     * ANSI group gets an encoding list.
     */
    private void initCnvDialog() {
        xDlgAccess.center(null);
        // Labels and the title are set before the lists are filled.
        getCnvUI();
        String[] sFontList = xCommonProv.getFontList();
        xDlgAccess.setListItems("aFontBox", sFontList);
        xDlgAccess.setListItems("wFontBox", sFontList);
        NamedValue[] aNamedLangs = xCommonProv.getLanguageList();
        // The map is rebuilt on every call, so the language names come from the provider's current
        // list.
        aLangMap = new PropertyMap(aNamedLangs);
        Set<String> aLangSet = aLangMap.keySet();
        // The list box order is the iteration order of the key set.
        String[] sLanguages = aLangSet.toArray(new String[aLangSet.size()]);
        xDlgAccess.setListItems("aLangBox", sLanguages);
        xDlgAccess.setListItems("wLangBox", sLanguages);
        // The encoding entries are read from the conversion tables root by their Title property
        // and turned into a map whose keys become the visible encoding list.
        NamedValue[] aNamedEncodings = xCommonProv.getItemList("org.pelrarix.comp.thessalonica.ConvTables/Root/", "Title");
        aEncMap = new PropertyMap(aNamedEncodings);
        Set<String> aEncSet = aEncMap.keySet();
        String[] sEncNames = aEncSet.toArray(new String[aEncSet.size()]);
        // Only the ANSI side has an encoding box. saveCnvSettings maps the chosen title back to
        // its value through aEncMap.
        xDlgAccess.setListItems("aEncBox", sEncNames);
    }
    
    /**
     * Localizes the dialog. Control labels come from a children branch and the window title from
     * the root above it, and each is read through its own registry access so both roots can stay
     * set. If either access could not be created, nothing is changed and the controls keep the
     * texts their models were created with.
     */
    private void getCnvUI() {
        XRegistryAccess xRootAccess = null;
        XRegistryAccess xBranchAccess = null;
        XLocalizable xLocalizableRoot = null;
        XLocalizable xLocalizableBranch = null;
        try {
            Object oRootAccess = xServiceManager.createInstanceWithContext(
                "org.pelrarix.comp.thessalonica.RegistryAccess", xComponentContext);
            xRootAccess = (XRegistryAccess)UnoRuntime.queryInterface(XRegistryAccess.class, oRootAccess);
            Object oBranchAccess = xServiceManager.createInstanceWithContext(
                "org.pelrarix.comp.thessalonica.RegistryAccess", xComponentContext);
            xBranchAccess = (XRegistryAccess)UnoRuntime.queryInterface(XRegistryAccess.class, oBranchAccess);
            xLocalizableRoot = (XLocalizable)UnoRuntime.queryInterface(XLocalizable.class, oRootAccess);
            xLocalizableBranch = (XLocalizable)UnoRuntime.queryInterface(XLocalizable.class, oBranchAccess);
        }
        catch(com.sun.star.uno.Exception oException) {}
        if (xRootAccess != null && xBranchAccess != null) {
            Locale aGUILocale = xCommonProv.getGUILocale();
            // The locale is applied only when the GUI locale names a language. Otherwise both
            // accesses keep the locale they started with.
            if (!aGUILocale.Language.equals("")) {
                xLocalizableRoot.setLocale(aGUILocale);
                xLocalizableBranch.setLocale(aGUILocale);
            }
            xRootAccess.setRootInstance("org.pelrarix.comp.thessalonica.StringsLocal/Root/");
            xBranchAccess.setRootInstance(
                "org.pelrarix.comp.thessalonica.StringsLocal/Root/ConverterDialog/Children/");
            // Each control's label is read from the Label property of the registry node that has
            // the control's own name.
            xDlgAccess.setControlText("aFontFrame", xBranchAccess.getRegistryString("aFontFrame", "Label"));
            xDlgAccess.setControlText("wFontFrame", xBranchAccess.getRegistryString("wFontFrame", "Label"));
            xDlgAccess.setControlText("ConvFrame", xBranchAccess.getRegistryString("ConvFrame", "Label"));
            xDlgAccess.setControlText("aSizeLabel", xBranchAccess.getRegistryString("aSizeLabel", "Label"));
            xDlgAccess.setControlText("wSizeLabel", xBranchAccess.getRegistryString("wSizeLabel", "Label"));
            xDlgAccess.setControlText("aLangLabel", xBranchAccess.getRegistryString("aLangLabel", "Label"));
            xDlgAccess.setControlText("wLangLabel", xBranchAccess.getRegistryString("wLangLabel", "Label"));
            xDlgAccess.setControlText("aEncLabel", xBranchAccess.getRegistryString("aEncLabel", "Label"));
            xDlgAccess.setControlText("aBoldBox", xBranchAccess.getRegistryString("aBoldBox", "Label"));
            xDlgAccess.setControlText("aItalicBox", xBranchAccess.getRegistryString("aItalicBox", "Label"));
            xDlgAccess.setControlText("wBoldBox", xBranchAccess.getRegistryString("wBoldBox", "Label"));
            xDlgAccess.setControlText("wItalicBox", xBranchAccess.getRegistryString("wItalicBox", "Label"));
            xDlgAccess.setControlText("aSymbolBox", xBranchAccess.getRegistryString("aSymbolBox", "Label"));
            xDlgAccess.setControlText("awConvOption", xBranchAccess.getRegistryString("awConvOption", "Label"));
            xDlgAccess.setControlText("waConvOption", xBranchAccess.getRegistryString("waConvOption", "Label"));
            xDlgAccess.setControlText("ConvButton", xBranchAccess.getRegistryString("ConvButton", "Label"));
            xDlgAccess.setControlText("CancelButton", xBranchAccess.getRegistryString("CancelButton", "Label"));
            xDlgAccess.setControlText("HelpButton", xBranchAccess.getRegistryString("HelpButton", "Label"));
            xDlgAccess.setControlText("AboutButton", xBranchAccess.getRegistryString("AboutButton", "Label"));
            // The title comes from the ConverterDialog node itself, one level above the children
            // branch, which is why the separate root access is needed.
            String sDlgTitle = xRootAccess.getRegistryString("ConverterDialog", "Label");
            xDialog.setTitle(sDlgTitle);
        }
    }
    
    /**
     * Loads the stored settings into two format descriptors and into the controls. The ANSI pass
     * uses path ANSIText/Font/, the controls aFontBox, aLangBox, aBoldBox, aItalicBox and
     * aSizeField, and the map key ANSIText. The Unicode pass uses UnicodeText/Font/, the matching
     * w-prefixed controls, and UnicodeText. It needs aEncMap from initCnvDialog and the registry
     * root set in trigger.
     */
    private void getCnvSettings() {
        XMultiServiceFactory xFormatFactory = null;
        try {
            Object oFormatFactory = xServiceManager.createInstanceWithContext(
                "org.pelrarix.comp.thessalonica.FormatFactory", xComponentContext);
            xFormatFactory = (XMultiServiceFactory)UnoRuntime.queryInterface(
                XMultiServiceFactory.class, oFormatFactory);
        }
        catch(com.sun.star.uno.Exception oException) {}
        // A fresh map on each call replaces the descriptors from any earlier trigger call.
        aFormatMap = new TreeMap<String, XFormatDescriptor>();
        // Two passes in a fixed order, ANSI then Unicode. saveCnvSettings repeats the same order
        // and naming.
        String[] sGroups = new String[]{"ANSI", "Unicode"};
        for (int i = 0; i < sGroups.length; i++) {
            XFormatDescriptor xFormat = null;
            try {
                Object oFormat = xFormatFactory.createInstance(
                    "org.pelrarix.comp.thessalonica.FormatDescriptor");
                xFormat = (XFormatDescriptor)UnoRuntime.queryInterface(
                    XFormatDescriptor.class, oFormat);
            }
            catch(com.sun.star.uno.Exception oException) {}
            String sRegPath = sGroups[i] + "Text/Font/";
            String sPref = "";
            if (sGroups[i].equals("ANSI")) {
                sPref = "a";
            }
            else {
                sPref = "w";
            }
            // Values go into the descriptor first and the controls are filled from its getters, so
            // the size field shows the descriptor's own text form of the point size.
            xFormat.setFontName(xRegAccess.getRegistryString(sRegPath, "Family"));
            xFormat.setLanguage(xRegAccess.getRegistryString(sRegPath, "Language"));
            xFormat.setBold(xRegAccess.getRegistryFlag(sRegPath, "Bold"));
            xFormat.setItalic(xRegAccess.getRegistryFlag(sRegPath, "Italic"));
            // The stored size is read as a double and narrowed to float for the descriptor.
            xFormat.setPointSize((float)xRegAccess.getRegistryDouble(sRegPath, "Size"));
            xDlgAccess.setControlText(sPref + "FontBox", xFormat.getFontName());
            xDlgAccess.setControlText(sPref + "LangBox", xFormat.getLanguage());
            xDlgAccess.setCheckBoxState(sPref + "BoldBox", xFormat.getBold());
            xDlgAccess.setCheckBoxState(sPref + "ItalicBox", xFormat.getItalic());
            xDlgAccess.setControlText(sPref + "SizeField", xFormat.getStringPointSize());
            // The key is ANSIText or UnicodeText, the names saveCnvSettings and runConverter look
            // up.
            aFormatMap.put(sGroups[i] + "Text", xFormat);
        }
        // These paths are relative to the converter root, giving Options/LockControllers,
        // ANSIText/SymbolEncoding, ANSIText/Encoding and Options/Direction.
        bLockControllers = xRegAccess.getRegistryBool("Options/", "LockControllers");
        iSymbol = xRegAccess.getRegistryFlag("ANSIText/", "SymbolEncoding");
        sEncoding = xRegAccess.getRegistryString("ANSIText/", "Encoding");
        iDirection = (short)xRegAccess.getRegistryInt("Options/", "Direction");
        xDlgAccess.setCheckBoxState("aSymbolBox", iSymbol);
        // A stored direction other than 1 selects the ANSIText to UnicodeText option; see
        // setCnvOptions.
        setCnvOptions(iDirection);
        // Iterate over the encoding names to find the current encoding
        Set<String> aEncSet = aEncMap.keySet();
        String[] sEncNames = aEncSet.toArray(new String[aEncSet.size()]);
        int i;
        for (i = 0; i < sEncNames.length; i++) {
            // Each value is cast to String, so the map is expected to hold a string value for
            // every title.
            String sCurEnc = (String)aEncMap.get(sEncNames[i]);
            // The loop stops at the first title whose value equals the stored encoding. For
            // example, with titles T0, T1 and T2 and a match at T1, i ends at 1 and T1 is shown.
            if (sCurEnc.equals(sEncoding)) break;
        }
        // When no value matches, i equals the array length and the first list entry is selected
        // instead. An empty encoding list also ends in this branch.
        if (i < sEncNames.length) {
            xDlgAccess.setControlText("aEncBox", sEncNames[i]);
        }
        else {
            xDlgAccess.setSelectedPos("aEncBox", (short)0);
        }
    }
    
    /**
     * Writes the dialog state back in the same group order and naming as getCnvSettings. It
     * updates the descriptors in aFormatMap in place, so runConverter converts with the user's
     * choices. It must follow getCnvSettings, which created those descriptors. It also refreshes
     * iSymbol, sEncoding and iDirection, which runConverter reads next.
     */
    private void saveCnvSettings() {
        String[] sGroups = new String[]{"ANSI", "Unicode"};
        for (int i = 0; i < sGroups.length; i++) {
            // This is the descriptor getCnvSettings stored for this group.
            XFormatDescriptor xFormat = aFormatMap.get(sGroups[i] + "Text");
            String sRegPath = sGroups[i] + "Text/Font/";
            String sPref = "";
            if (sGroups[i].equals("ANSI")) {
                sPref = "a";
            }
            else {
                sPref = "w";
            }
            xFormat.setFontName(xDlgAccess.getControlText(sPref + "FontBox"));
            xFormat.setLanguage(xDlgAccess.getControlText(sPref + "LangBox"));
            xFormat.setBold(xDlgAccess.getCheckBoxState(sPref + "BoldBox"));
            xFormat.setItalic(xDlgAccess.getCheckBoxState(sPref + "ItalicBox"));
            // The size field text is handed to the descriptor to parse. The registry then receives
            // the descriptor's parsed point size, not the raw text.
            xFormat.setStringPointSize(xDlgAccess.getControlText(sPref + "SizeField"));
            xRegAccess.setRegistryString(sRegPath, "Family", xFormat.getFontName());
            xRegAccess.setRegistryString(sRegPath, "Language", xFormat.getLanguage());
            xRegAccess.setRegistryFlag(sRegPath, "Bold", xFormat.getBold());
            xRegAccess.setRegistryFlag(sRegPath, "Italic", xFormat.getItalic());
            xRegAccess.setRegistryDouble(sRegPath, "Size", xFormat.getPointSize());
        }
        iSymbol = xDlgAccess.getCheckBoxState("aSymbolBox");
        // The title visible in aEncBox is turned back into its stored encoding value before it is
        // saved.
        sEncoding = (String)aEncMap.get(xDlgAccess.getControlText("aEncBox"));
        // getCnvOptions returns only 0 or 1, so iDirection becomes one of the two cases that
        // runConverter handles.
        iDirection = getCnvOptions();
        xRegAccess.setRegistryFlag("ANSIText/", "SymbolEncoding", iSymbol);
        xRegAccess.setRegistryString("ANSIText/", "Encoding", sEncoding);
        xRegAccess.setRegistryInt("Options/", "Direction", iDirection);
    }
    
    /**
     * Sets both radio buttons explicitly so exactly one of them is on. Value 1 selects UnicodeText
     * to ANSIText. Value 0 and any other value, such as 2 or -1, fall to the default and select
     * ANSIText to UnicodeText.
     */
    private void setCnvOptions(short iOption) {
        switch (iOption) {
            case 1: {
                // For UnicodeText to ANSIText
                xDlgAccess.setRadioButtonVal("awConvOption", false);
                xDlgAccess.setRadioButtonVal("waConvOption", true);
                break;
            }
            default: {
                // For ANSIText to UnicodeText
                xDlgAccess.setRadioButtonVal("awConvOption", true);
                xDlgAccess.setRadioButtonVal("waConvOption", false);
            }
        }
    }
    
    /**
     * Returns 1 when waConvOption is on and 0 otherwise, so a state with neither button on also
     * reads as ANSIText to UnicodeText.
     */
    private short getCnvOptions() {
        if (xDlgAccess.getRadioButtonVal("waConvOption")) return 1;
        else return 0;
    }
    
    /**
     * Converts the document's selection with the saved settings. Progress goes to a status
     * indicator of the document's frame, fed by two listeners that are registered on the
     * conversion provider before any work starts. Rules are prepared before convertSelected runs,
     * and the indicator is ended after the conversion returns.
     */
    private void runConverter(Object oDocument) {
        XModel xDocModel = (XModel)UnoRuntime.queryInterface(XModel.class, oDocument);
        // The frame of the current controller supplies the status indicator factory, so progress
        // appears in the document's own window.
        XController xDocController = xDocModel.getCurrentController();
        Object oFrame = xDocController.getFrame();
        XStatusIndicatorFactory xStatusFact = (XStatusIndicatorFactory)
            UnoRuntime.queryInterface(XStatusIndicatorFactory.class, oFrame);
        // A new indicator is made for each conversion, and both listeners write to this same
        // instance.
        XStatusIndicator xStatusInd = xStatusFact.createStatusIndicator();
        XConversionProvider xCnvProvider = null;
        try {
            String sCnvService = "org.pelrarix.comp.thessalonica.ConversionProvider";
            Object oCnvProvider = xServiceManager.createInstanceWithContext(sCnvService, xComponentContext);
            xCnvProvider = (XConversionProvider)UnoRuntime.queryInterface(XConversionProvider.class, oCnvProvider);
        }
        catch(com.sun.star.uno.Exception oException) {}
        // Registered before prepareConversionRules and convertSelected, so events the provider
        // sends during that work reach the indicator.
        XAdjustmentListener xConvListener = new AdjustmentListener(xComponentContext, xStatusInd);
        xCnvProvider.addAdjustmentListener(xConvListener);
        // The provider is queried for its broadcaster interface to register the mode listener. The
        // reference is kept in xCnvModeChange.
        xCnvModeChange = (XModeChangeBroadcaster)UnoRuntime.queryInterface(XModeChangeBroadcaster.class, xCnvProvider);
        XModeChangeListener xConvStateListener = new ModeChangeListener(xComponentContext, xStatusInd);
        xCnvModeChange.addModeChangeListener(xConvStateListener);
        // Nonzero shorts become true. iDirection 1 gives true for the UnicodeText to ANSIText
        // direction, and a nonzero iSymbol turns the symbol option on.
        boolean bDirection = false;
        if (iDirection != 0) bDirection = true;
        boolean bSymbol = false;
        if (iSymbol != 0) bSymbol = true;
        // The rules are prepared from the stored encoding value, the direction and the symbol flag
        // before any text is converted.
        xCnvProvider.prepareConversionRules(sEncoding, bDirection, bSymbol);
        XFormatDescriptor xInFormat = null;
        XFormatDescriptor xToFormat = null;
        // iDirection was set by saveCnvSettings from getCnvOptions, so it is 0 or 1 here and both
        // descriptors are chosen.
        switch (iDirection) {
            case 0: {
                // From ANSIText to UnicodeText
                xInFormat = aFormatMap.get("ANSIText");
                xToFormat = aFormatMap.get("UnicodeText");
                break;
            }
            case 1: {
                // From UnicodeText to ANSIText
                xInFormat = aFormatMap.get("UnicodeText");
                xToFormat = aFormatMap.get("ANSIText");
                break;
            }
        }
        // Locking before and unlocking after keeps the document's views from updating during the
        // conversion. Both steps test the same flag, so each lock is paired with an unlock.
        if (bLockControllers) {
            xDocModel.lockControllers();
        }
        // Converts the selected text from the input format to the target format chosen above.
        xCnvProvider.convertSelected(oDocument, xInFormat, xToFormat);
        if (bLockControllers) {
            xDocModel.unlockControllers();
        }
        // Ending the indicator clears the progress display that the adjustment listener started.
        xStatusInd.end();
    }
    
    /**
     * One action listener shared by the Help and About buttons. Both helper services are created
     * once in the constructor. If a creation fails, the matching field stays null and pressing
     * that button does nothing.
     */
    protected class ButtonListener implements XActionListener {
        
        private XComponentContext xLocalContext = null;
        private XMultiComponentFactory xLocalServiceManager = null;
        private XDialogAccess xLocalDlgAccess = null;
        private XJobExecutor xHelp = null;
        private Object oInfoProvider = null;
        
        /**
         * The helpers are made up front, so a button press only has to query and trigger them.
         */
        public ButtonListener(XComponentContext xContext, XDialogAccess xDlgAccess) {
            xLocalContext = xContext;
            xLocalDlgAccess = xDlgAccess;
            xLocalServiceManager = xLocalContext.getServiceManager();
            try {
                Object oHelpProvider = xLocalServiceManager.createInstanceWithContext(
                    "org.pelrarix.comp.thessalonica.HelpProvider", xLocalContext);
                xHelp = (XJobExecutor)UnoRuntime.queryInterface(XJobExecutor.class, oHelpProvider);
                oInfoProvider = xLocalServiceManager.createInstanceWithContext(
                    "org.pelrarix.comp.thessalonica.InformationProvider", xLocalContext);
            }
            catch(com.sun.star.uno.Exception oException) {}
        }
        
        public void disposing(EventObject oEvent) {
        }
        
        public void actionPerformed(ActionEvent oEvent) {
            // Commands are compared to the strings set in createCnvDialog. Any other command is
            // ignored.
            if (oEvent.ActionCommand.equals("About")) {
                if (oInfoProvider != null) {
                    XJobExecutor xInfo = (XJobExecutor)UnoRuntime.queryInterface(XJobExecutor.class, oInfoProvider);
                    XInitialization xInfoInit = (XInitialization)UnoRuntime.queryInterface(XInitialization.class, oInfoProvider);
                    Object oDlg = xLocalDlgAccess.getDialog();
                    XControl xDlgControl = (XControl)UnoRuntime.queryInterface(XControl.class, oDlg);
                    // The running dialog's peer is handed to the information provider as its only
                    // initialization argument, and only then is it triggered. If initialize
                    // throws, the exception is ignored and trigger still runs.
                    Object oPeer = xDlgControl.getPeer();
                    try {
                        xInfoInit.initialize(new Object[]{oPeer});
                    }
                    catch(com.sun.star.uno.Exception oException) {}
                    xInfo.trigger("");
                }
            }
            else if (oEvent.ActionCommand.equals("Help")) {
                if (xHelp != null) {
                    // The help provider is triggered with the argument keyboard.
                    xHelp.trigger("keyboard");
                }
            }
        }
    }
    
    /**
     * Turns adjustment events from the conversion provider into progress on the status indicator.
     * A page adjustment restarts the indicator with its Value as the range, and every other type
     * sets the current value. For example, a page event with Value 400 followed by a line event
     * with Value 100 shows a quarter of the bar filled.
     */
    protected class AdjustmentListener implements XAdjustmentListener {
        
        private XComponentContext xLocalContext = null;
        private XMultiComponentFactory xLocalServiceManager = null;
        private XStatusIndicator xLocalIndicator = null;
        
        public AdjustmentListener(XComponentContext xContext, XStatusIndicator xIndicator) {
            xLocalContext = xContext;
            xLocalIndicator = xIndicator;
            xLocalServiceManager = xLocalContext.getServiceManager();
        }
        
        public void disposing(EventObject oEvent) {
        }
        
        public void adjustmentValueChanged(AdjustmentEvent oEvent) {
            if (oEvent.Type.equals(AdjustmentType.ADJUST_PAGE)) {
                // The start text is empty. The mode listener sets the indicator's text separately
                // when the mode changes.
                xLocalIndicator.start("", oEvent.Value);
            }
            else {
                xLocalIndicator.setValue(oEvent.Value);
            }
        }
    }
    
    /**
     * Shows a localized message in the status indicator for each mode the conversion provider
     * announces. Its own registry access is rooted once, in the constructor, at the message
     * children, so modeChanged only needs a node name.
     */
    protected class ModeChangeListener implements XModeChangeListener {
        
        private XComponentContext xLocalContext = null;
        private XMultiComponentFactory xLocalServiceManager = null;
        private XStatusIndicator xLocalIndicator = null;
        private XRegistryAccess xRegAccess = null;
        
        public ModeChangeListener(XComponentContext xContext, XStatusIndicator xIndicator) {
            xLocalContext = xContext;
            xLocalIndicator = xIndicator;
            xLocalServiceManager = xLocalContext.getServiceManager();
            try {
                Object oRegAccess = xLocalServiceManager.createInstanceWithContext(
                    "org.pelrarix.comp.thessalonica.RegistryAccess", xLocalContext);
                xRegAccess = (XRegistryAccess)UnoRuntime.queryInterface(XRegistryAccess.class, oRegAccess);
                xRegAccess.setRootInstance(
                    "org.pelrarix.comp.thessalonica.StringsLocal/Root/Messages/Children/");
            }
            catch(com.sun.star.uno.Exception oException) {}
        }
        
        public void disposing(EventObject oEvent) {
        }
        
        public void modeChanged(ModeChangeEvent oEvent) {
            String sActionText = oEvent.NewMode;
            if (xRegAccess != null) {
                // The message node name is the new mode followed by Text. For example, a NewMode
                // of Scan reads the Label of node ScanText. If the registry access was not
                // created, the indicator text is left unchanged.
                String sLabelText = xRegAccess.getRegistryString(sActionText + "Text", "Label");
                xLocalIndicator.setText(sLabelText);
            }
        }
    }
}

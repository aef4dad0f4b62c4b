/*
 * Shows a modal dialog for editing, per input layout, a character format and a keyboard shortcut
 * for text documents, then writes the edits back to the configuration registry and to the
 * text-document shortcut manager. trigger drives each run. createIMeDialog builds the dialog
 * model, its controls and its listeners; initIMeDialog fills the lists and the localized labels;
 * getIMeSettings loads each layout's format into aFormatMap and its shortcut into aAccelMap. While
 * the dialog is open, ListListener calls handleIMeValues on each LayoutBox selection, with
 * sCurLayoutName recording which layout the controls currently show. On confirmation,
 * saveIMeSettings writes every layout's entries and stores the shortcuts.
 */
package org.pelrarix.comp.thessalonica;

import com.sun.star.awt.ActionEvent;
import com.sun.star.awt.ItemEvent;
import com.sun.star.awt.KeyEvent;
import com.sun.star.awt.KeyModifier;
import com.sun.star.awt.PushButtonType;
import com.sun.star.awt.XActionListener;
import com.sun.star.awt.XButton;
import com.sun.star.awt.XControl;
import com.sun.star.awt.XControlContainer;
import com.sun.star.awt.XControlModel;
import com.sun.star.awt.XDialog;
import com.sun.star.awt.XItemListener;
import com.sun.star.awt.XListBox;
import com.sun.star.awt.XToolkit;
import com.sun.star.awt.XWindow;
import com.sun.star.beans.NamedValue;
import com.sun.star.beans.PropertyVetoException;
import com.sun.star.beans.UnknownPropertyException;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.ElementExistException;
import com.sun.star.container.NoSuchElementException;
import com.sun.star.container.XNameContainer;
import com.sun.star.lang.EventObject;
import com.sun.star.lang.Locale;
import com.sun.star.lang.WrappedTargetException;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XInitialization;
import com.sun.star.lang.XLocalizable;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.task.XJobExecutor;
import com.sun.star.ui.XAcceleratorConfiguration;
import com.sun.star.ui.XModuleUIConfigurationManagerSupplier;
import com.sun.star.ui.XUIConfigurationManager;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.pelrarix.comp.thessalonica.helper.LayoutComparator;
import org.pelrarix.comp.thessalonica.helper.PropertyMap;
import org.pelrarix.comp.thessalonica.helper.ServiceBase;

/**
 * KeyboardManager. Implements the definition of the custom keyboard layouts.
 *
 * implemented interfaces:
 *
 * XJobExecutor
 */
public class KeyboardManager extends ServiceBase implements XJobExecutor {

    public static String aImplServiceName = "org.pelrarix.comp.thessalonica.KeyboardManager";
    public static String aImplName = "thessalonica.KeyboardManager";

    /**
     * Context and service manager through which this class creates every helper service and dialog
     * object; both are set once in the constructor.
     */
    private XComponentContext xComponentContext = null;
    private XMultiComponentFactory xServiceManager = null;

    private XDialog xDialog = null;
    private XDialogAccess xDlgAccess = null;
    /**
     * Reads and writes layout formats relative to the input-methods root that trigger sets. It is
     * a separate instance from xRegPrefAccess because each instance holds its own root path.
     */
    private XRegistryUpdateAccess xRegAccess = null;
    /**
     * Relative to the preferences root set in trigger; only the Input/DialogLayout entry is read
     * and written through it.
     */
    private XRegistryUpdateAccess xRegPrefAccess = null;
    /**
     * Supplies the font, language, layout and key lists and the GUI locale that fill the dialog.
     */
    private XCommonItemsProvider xCommonProv = null;
    /**
     * Shortcut manager of the text-document module. getIMeSettings reads bindings from it;
     * saveIMeSettings changes bindings and then stores them.
     */
    private XAcceleratorConfiguration xWriterAccelCfgMgr = null;
    /**
     * Languages from the provider. Only its keys are used here, as the LangBox entries.
     */
    private PropertyMap aLangMap = null;
    private PropertyMap aInputMap = null;
    /**
     * Maps each name listed in LayoutBox to the layout string that starts its registry path, ends
     * its command URL and keys aFormatMap and aAccelMap. handleIMeValues translates listed names
     * through it before touching either map.
     */
    private PropertyMap aLayoutMap = null;
    /**
     * Layout string to format descriptor. handleIMeValues edits these descriptors in place, and
     * they reach the registry only in saveIMeSettings.
     */
    private TreeMap<String, XFormatDescriptor> aFormatMap = null;
    /**
     * Layout string to a single KeyEvent. The entry holds KeyCode 0 when the layout had no binding
     * at load time.
     */
    private HashMap<String, KeyEvent> aAccelMap = null;
    /**
     * Listed name of the layout whose values the format and shortcut controls hold. getIMeSettings
     * sets it, and so does every handleIMeValues call with bSet; saveIMeSettings persists it.
     */
    private String sCurLayoutName = "";
    /**
     * Key name to key code, filled from the same array as sKeyList.
     */
    private HashMap<String, Short> aKeyMap = null;
    /**
     * Key names in the provider's order. They are the LayoutKeyBox entries and the search order of
     * getKeyNameByValue.
     */
    private String[] sKeyList;

    /**
     * Creates the complete service
     * instance.
     *
     * @param xContext a reference to the component's context
     */
    public KeyboardManager(XComponentContext xContext) {

        // The try block below stops at the first creation or query that throws, so every field
        // assigned after that point stays null.
        xComponentContext = xContext;
        xServiceManager = xComponentContext.getServiceManager();

        try {
            Object oCommonProv = xServiceManager.createInstanceWithContext(
                "org.pelrarix.comp.thessalonica.CommonItemsProvider", xComponentContext);
            xCommonProv = (XCommonItemsProvider) UnoRuntime.queryInterface(
                XCommonItemsProvider.class, oCommonProv);

            // get the registry access service
            Object oRegAccess = xServiceManager.createInstanceWithContext(
                                "org.pelrarix.comp.thessalonica.RegistryUpdateAccess", xComponentContext);
            // A second instance of the same service, so the two registry roots set in trigger can
            // be held at once.
            Object oRegPrefAccess = xServiceManager.createInstanceWithContext(
                                "org.pelrarix.comp.thessalonica.RegistryUpdateAccess", xComponentContext);
            xRegAccess = (XRegistryUpdateAccess) UnoRuntime.queryInterface(
                                XRegistryUpdateAccess.class, oRegAccess);
            xRegPrefAccess = (XRegistryUpdateAccess) UnoRuntime.queryInterface(
                                XRegistryUpdateAccess.class, oRegPrefAccess);

            Object oModuleCfgMgrSupplier =
                xServiceManager.createInstanceWithContext(
                    "com.sun.star.ui.ModuleUIConfigurationManagerSupplier", xComponentContext);
            XModuleUIConfigurationManagerSupplier xModuleCfgMgrSupplier =
                (XModuleUIConfigurationManagerSupplier)
                    UnoRuntime.queryInterface(
                        XModuleUIConfigurationManagerSupplier.class, oModuleCfgMgrSupplier);

            // Only the text-document module's configuration is fetched, so every shortcut read,
            // removed, set or stored in this class belongs to text documents.
            XUIConfigurationManager xModuleCfgMgr =
                xModuleCfgMgrSupplier.getUIConfigurationManager("com.sun.star.text.TextDocument");
            // The module's shortcut manager, queried below for XAcceleratorConfiguration.
            Object oWriterAccelCfgMgr = xModuleCfgMgr.getShortCutManager();

            xWriterAccelCfgMgr = (XAcceleratorConfiguration) UnoRuntime.queryInterface(
                XAcceleratorConfiguration.class, oWriterAccelCfgMgr);
        }
        catch (com.sun.star.uno.Exception oException) {}
    }

    /**
     * Launches the keyboard manager.
     */
    public void trigger(String sArgs) {

        // Roots must be set before getIMeSettings runs. It reads each layout's format relative to
        // the first root and the preferred layout relative to the second.
        xRegAccess.setRootInstance("org.pelrarix.comp.thessalonica.InputMethods/Root/");
        xRegPrefAccess.setRootInstance("org.pelrarix.comp.thessalonica.Preferences/");

        // The order of these calls is required. initIMeDialog uses xDlgAccess and xDialog created
        // here, and getIMeSettings iterates the aLayoutMap that initIMeDialog fills.
        createIMeDialog();
        initIMeDialog();
        getIMeSettings();

        // execute blocks until a button of OK or CANCEL push-button type closes the dialog. Any
        // result other than CANCEL, such as SaveButton's, leads to saving.
        if (xDialog.execute() != com.sun.star.ui.dialogs.ExecutableDialogResults.CANCEL) {
            // A retrieve-only call copies what the controls show into the current layout's
            // entries. Edits made since the last LayoutBox selection exist only in the controls
            // until this copy.
            handleIMeValues(sCurLayoutName, true, false);
            saveIMeSettings();
        }

        // Ends execution and then disposes the dialog, so each trigger call builds a fresh dialog.
        xDialog.endExecute();
        ((XComponent) UnoRuntime.queryInterface(XComponent.class, xDialog)).dispose();
    }

    private void createIMeDialog() {

        Object oDlgModel = null;

        try {
            // If this creation throws, oDlgModel stays null and every query below yields null.
            oDlgModel = xServiceManager.createInstanceWithContext(
                    "com.sun.star.awt.UnoControlDialogModel", xComponentContext);
        } catch (com.sun.star.uno.Exception oException) {}

        // One model object serves three interfaces: a property set for the dialog's own size, a
        // factory for control models, and a name container that holds them.
        XPropertySet xModelProps = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class,
                oDlgModel);
        XMultiServiceFactory xModelFactory = (XMultiServiceFactory) UnoRuntime.queryInterface(
                    XMultiServiceFactory.class, oDlgModel);
        XNameContainer xModelContainer = (XNameContainer) UnoRuntime.queryInterface(
                    XNameContainer.class, oDlgModel);

        Object oTempCtlModel = null;
        XPropertySet xTempCtlProps = null;

        try {

            // Each control takes the next tab index, so keyboard focus follows insertion order:
            // both frames, the layout controls, the font controls, then the four buttons.
            short iTabIdx = 0;

                // Sizes and positions are in dialog units. The dialog is 196 wide; the frames sit
                // at x 4 and x 100, each 90 wide; the button row at y 86 with height 15 ends at
                // 101, inside the height of 106.
                xModelProps.setPropertyValue("Width", new Integer(196));
                xModelProps.setPropertyValue("Height", new Integer(106));

                oTempCtlModel = xModelFactory.createInstance(
                        "com.sun.star.awt.UnoControlGroupBoxModel");
                xTempCtlProps = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class,
                        oTempCtlModel);
                xTempCtlProps.setPropertyValue("Width", new Integer(90));
                xTempCtlProps.setPropertyValue("Height", new Integer(78));
                xTempCtlProps.setPropertyValue("PositionX", new Integer(4));
                xTempCtlProps.setPropertyValue("PositionY", new Integer(4));
                xTempCtlProps.setPropertyValue("TabIndex", new Short(iTabIdx++));
                xTempCtlProps.setPropertyValue("Name", "LayoutFrame");
                xModelContainer.insertByName("LayoutFrame", oTempCtlModel);

                oTempCtlModel = xModelFactory.createInstance(
                        "com.sun.star.awt.UnoControlGroupBoxModel");
                xTempCtlProps = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class,
                        oTempCtlModel);
                xTempCtlProps.setPropertyValue("Width", new Integer(90));
                xTempCtlProps.setPropertyValue("Height", new Integer(78));
                xTempCtlProps.setPropertyValue("PositionX", new Integer(100));
                xTempCtlProps.setPropertyValue("PositionY", new Integer(4));
                xTempCtlProps.setPropertyValue("TabIndex", new Short(iTabIdx++));
                xTempCtlProps.setPropertyValue("Name", "FontFrame");
                xModelContainer.insertByName("FontFrame", oTempCtlModel);

                // Dropdown list of layout names. Its selection events reach ListListener, which
                // switches the controls between layouts.
                oTempCtlModel = xModelFactory.createInstance(
                        "com.sun.star.awt.UnoControlListBoxModel");
                xTempCtlProps = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class,
                        oTempCtlModel);
                xTempCtlProps.setPropertyValue("Width", new Integer(80));
                xTempCtlProps.setPropertyValue("Height", new Integer(12));
                xTempCtlProps.setPropertyValue("PositionX", new Integer(9));
                xTempCtlProps.setPropertyValue("PositionY", new Integer(15));
                xTempCtlProps.setPropertyValue("TabIndex", new Short(iTabIdx++));
                xTempCtlProps.setPropertyValue("Dropdown", new Boolean(true));
                xTempCtlProps.setPropertyValue("Name", "LayoutBox");
                xModelContainer.insertByName("LayoutBox", oTempCtlModel);

                oTempCtlModel = xModelFactory.createInstance(
                        "com.sun.star.awt.UnoControlFixedTextModel");
                xTempCtlProps = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class,
                        oTempCtlModel);
                xTempCtlProps.setPropertyValue("Width", new Integer(80));
                xTempCtlProps.setPropertyValue("Height", new Integer(8));
                xTempCtlProps.setPropertyValue("PositionX", new Integer(9));
                xTempCtlProps.setPropertyValue("PositionY", new Integer(40));
                xTempCtlProps.setPropertyValue("TabIndex", new Short(iTabIdx++));
                xTempCtlProps.setPropertyValue("Name", "LayoutKeyLabel");
                xModelContainer.insertByName("LayoutKeyLabel", oTempCtlModel);

                // Dropdown of the key names from getKeyList. Its text is translated back to a key
                // code in getDlgKeyEvent.
                oTempCtlModel = xModelFactory.createInstance(
                        "com.sun.star.awt.UnoControlListBoxModel");
                xTempCtlProps = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class,
                        oTempCtlModel);
                xTempCtlProps.setPropertyValue("Width", new Integer(80));
                xTempCtlProps.setPropertyValue("Height", new Integer(12));
                xTempCtlProps.setPropertyValue("PositionX", new Integer(9));
                xTempCtlProps.setPropertyValue("PositionY", new Integer(50));
                xTempCtlProps.setPropertyValue("TabIndex", new Short(iTabIdx++));
                xTempCtlProps.setPropertyValue("Dropdown", new Boolean(true));
                xTempCtlProps.setPropertyValue("Name", "LayoutKeyBox");
                xModelContainer.insertByName("LayoutKeyBox", oTempCtlModel);

                // The modifier boxes are two-state. getDlgKeyEvent counts a modifier only when the
                // state is exactly 1.
                oTempCtlModel = xModelFactory.createInstance(
                        "com.sun.star.awt.UnoControlCheckBoxModel");
                xTempCtlProps = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class,
                        oTempCtlModel);
                xTempCtlProps.setPropertyValue("Width", new Integer(24));
                xTempCtlProps.setPropertyValue("Height", new Integer(8));
                xTempCtlProps.setPropertyValue("PositionX", new Integer(9));
                xTempCtlProps.setPropertyValue("PositionY", new Integer(68));
                xTempCtlProps.setPropertyValue("TabIndex", new Short(iTabIdx++));
                xTempCtlProps.setPropertyValue("TriState", new Boolean(false));
                xTempCtlProps.setPropertyValue("Name", "LayoutAltBox");
                xModelContainer.insertByName("LayoutAltBox", oTempCtlModel);

                oTempCtlModel = xModelFactory.createInstance(
                        "com.sun.star.awt.UnoControlCheckBoxModel");
                xTempCtlProps = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class,
                        oTempCtlModel);
                xTempCtlProps.setPropertyValue("Width", new Integer(24));
                xTempCtlProps.setPropertyValue("Height", new Integer(8));
                xTempCtlProps.setPropertyValue("PositionX", new Integer(37));
                xTempCtlProps.setPropertyValue("PositionY", new Integer(68));
                xTempCtlProps.setPropertyValue("TabIndex", new Short(iTabIdx++));
                xTempCtlProps.setPropertyValue("TriState", new Boolean(false));
                xTempCtlProps.setPropertyValue("Name", "LayoutCtrlBox");
                xModelContainer.insertByName("LayoutCtrlBox", oTempCtlModel);

                oTempCtlModel = xModelFactory.createInstance(
                        "com.sun.star.awt.UnoControlCheckBoxModel");
                xTempCtlProps = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class,
                        oTempCtlModel);
                xTempCtlProps.setPropertyValue("Width", new Integer(24));
                xTempCtlProps.setPropertyValue("Height", new Integer(8));
                xTempCtlProps.setPropertyValue("PositionX", new Integer(65));
                xTempCtlProps.setPropertyValue("PositionY", new Integer(68));
                xTempCtlProps.setPropertyValue("TabIndex", new Short(iTabIdx++));
                xTempCtlProps.setPropertyValue("TriState", new Boolean(false));
                xTempCtlProps.setPropertyValue("Name", "LayoutShiftBox");
                xModelContainer.insertByName("LayoutShiftBox", oTempCtlModel);

                // A combo box rather than a list box, so the field accepts a typed font name as
                // well as one from the provider's list.
                oTempCtlModel = xModelFactory.createInstance(
                        "com.sun.star.awt.UnoControlComboBoxModel");
                xTempCtlProps = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class,
                        oTempCtlModel);
                xTempCtlProps.setPropertyValue("Width", new Integer(80));
                xTempCtlProps.setPropertyValue("Height", new Integer(12));
                xTempCtlProps.setPropertyValue("PositionX", new Integer(105));
                xTempCtlProps.setPropertyValue("PositionY", new Integer(15));
                xTempCtlProps.setPropertyValue("TabIndex", new Short(iTabIdx++));
                xTempCtlProps.setPropertyValue("Dropdown", new Boolean(true));
                xTempCtlProps.setPropertyValue("Name", "FontBox");
                xModelContainer.insertByName("FontBox", oTempCtlModel);

                // BoldBox and ItalicBox are tri-state, so their state can be 0, 1 or 2.
                // handleIMeValues passes that short unchanged to setBold and setItalic.
                oTempCtlModel = xModelFactory.createInstance(
                        "com.sun.star.awt.UnoControlCheckBoxModel");
                xTempCtlProps = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class,
                        oTempCtlModel);
                xTempCtlProps.setPropertyValue("Width", new Integer(50));
                xTempCtlProps.setPropertyValue("Height", new Integer(8));
                xTempCtlProps.setPropertyValue("PositionX", new Integer(105));
                xTempCtlProps.setPropertyValue("PositionY", new Integer(32));
                xTempCtlProps.setPropertyValue("TabIndex", new Short(iTabIdx++));
                xTempCtlProps.setPropertyValue("TriState", new Boolean(true));
                xTempCtlProps.setPropertyValue("Name", "BoldBox");
                xModelContainer.insertByName("BoldBox", oTempCtlModel);

                oTempCtlModel = xModelFactory.createInstance(
                        "com.sun.star.awt.UnoControlCheckBoxModel");
                xTempCtlProps = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class,
                        oTempCtlModel);
                xTempCtlProps.setPropertyValue("Width", new Integer(50));
                xTempCtlProps.setPropertyValue("Height", new Integer(8));
                xTempCtlProps.setPropertyValue("PositionX", new Integer(105));
                xTempCtlProps.setPropertyValue("PositionY", new Integer(44));
                xTempCtlProps.setPropertyValue("TabIndex", new Short(iTabIdx++));
                xTempCtlProps.setPropertyValue("TriState", new Boolean(true));
                xTempCtlProps.setPropertyValue("Name", "ItalicBox");
                xModelContainer.insertByName("ItalicBox", oTempCtlModel);

                oTempCtlModel = xModelFactory.createInstance(
                        "com.sun.star.awt.UnoControlFixedTextModel");
                xTempCtlProps = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class,
                        oTempCtlModel);
                xTempCtlProps.setPropertyValue("Width", new Integer(24));
                xTempCtlProps.setPropertyValue("Height", new Integer(8));
                xTempCtlProps.setPropertyValue("PositionX", new Integer(160));
                xTempCtlProps.setPropertyValue("PositionY", new Integer(32));
                xTempCtlProps.setPropertyValue("TabIndex", new Short(iTabIdx++));
                xTempCtlProps.setPropertyValue("Name", "SizeLabel");
                xModelContainer.insertByName("SizeLabel", oTempCtlModel);

                // Free-text size field. Its text goes to the descriptor through setStringPointSize
                // and comes back through getStringPointSize.
                oTempCtlModel = xModelFactory.createInstance("com.sun.star.awt.UnoControlEditModel");
                xTempCtlProps = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class,
                        oTempCtlModel);
                xTempCtlProps.setPropertyValue("Width", new Integer(24));
                xTempCtlProps.setPropertyValue("Height", new Integer(12));
                xTempCtlProps.setPropertyValue("PositionX", new Integer(160));
                xTempCtlProps.setPropertyValue("PositionY", new Integer(40));
                xTempCtlProps.setPropertyValue("TabIndex", new Short(iTabIdx++));
                xTempCtlProps.setPropertyValue("Name", "SizeField");
                xModelContainer.insertByName("SizeField", oTempCtlModel);

                oTempCtlModel = xModelFactory.createInstance(
                        "com.sun.star.awt.UnoControlFixedTextModel");
                xTempCtlProps = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class,
                        oTempCtlModel);
                xTempCtlProps.setPropertyValue("Width", new Integer(80));
                xTempCtlProps.setPropertyValue("Height", new Integer(8));
                xTempCtlProps.setPropertyValue("PositionX", new Integer(105));
                xTempCtlProps.setPropertyValue("PositionY", new Integer(54));
                xTempCtlProps.setPropertyValue("TabIndex", new Short(iTabIdx++));
                xTempCtlProps.setPropertyValue("Name", "LangLabel");
                xModelContainer.insertByName("LangLabel", oTempCtlModel);

                oTempCtlModel = xModelFactory.createInstance(
                        "com.sun.star.awt.UnoControlListBoxModel");
                xTempCtlProps = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class,
                        oTempCtlModel);
                xTempCtlProps.setPropertyValue("Width", new Integer(80));
                xTempCtlProps.setPropertyValue("Height", new Integer(12));
                xTempCtlProps.setPropertyValue("PositionX", new Integer(105));
                xTempCtlProps.setPropertyValue("PositionY", new Integer(64));
                xTempCtlProps.setPropertyValue("TabIndex", new Short(iTabIdx++));
                xTempCtlProps.setPropertyValue("Dropdown", new Boolean(true));
                xTempCtlProps.setPropertyValue("Name", "LangBox");
                xModelContainer.insertByName("LangBox", oTempCtlModel);

                // SaveButton's OK type and CancelButton's CANCEL type end execute with the
                // matching result. DefaultButton makes SaveButton the default button of the
                // dialog.
                oTempCtlModel = xModelFactory.createInstance(
                        "com.sun.star.awt.UnoControlButtonModel");
                xTempCtlProps = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class,
                        oTempCtlModel);
                xTempCtlProps.setPropertyValue("Width", new Integer(42));
                xTempCtlProps.setPropertyValue("Height", new Integer(15));
                xTempCtlProps.setPropertyValue("PositionX", new Integer(4));
                xTempCtlProps.setPropertyValue("PositionY", new Integer(86));
                xTempCtlProps.setPropertyValue("TabIndex", new Short(iTabIdx++));
                xTempCtlProps.setPropertyValue("Name", "SaveButton");
                xTempCtlProps.setPropertyValue("DefaultButton", new Boolean(true));
                xTempCtlProps.setPropertyValue("PushButtonType", new Short((short) PushButtonType.OK_value));
                xModelContainer.insertByName("SaveButton", oTempCtlModel);

                oTempCtlModel = xModelFactory.createInstance(
                        "com.sun.star.awt.UnoControlButtonModel");
                xTempCtlProps = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class,
                        oTempCtlModel);
                xTempCtlProps.setPropertyValue("Width", new Integer(42));
                xTempCtlProps.setPropertyValue("Height", new Integer(15));
                xTempCtlProps.setPropertyValue("PositionX", new Integer(52));
                xTempCtlProps.setPropertyValue("PositionY", new Integer(86));
                xTempCtlProps.setPropertyValue("TabIndex", new Short(iTabIdx++));
                xTempCtlProps.setPropertyValue("Name", "CancelButton");
                xTempCtlProps.setPropertyValue("PushButtonType", new Short((short) PushButtonType.CANCEL_value));
                xModelContainer.insertByName("CancelButton", oTempCtlModel);

                // HelpButton and AboutButton use the STANDARD type, so pressing them leaves the
                // dialog open and only reaches ButtonListener.
                oTempCtlModel = xModelFactory.createInstance(
                        "com.sun.star.awt.UnoControlButtonModel");
                xTempCtlProps = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class,
                        oTempCtlModel);
                xTempCtlProps.setPropertyValue("Width", new Integer(42));
                xTempCtlProps.setPropertyValue("Height", new Integer(15));
                xTempCtlProps.setPropertyValue("PositionX", new Integer(100));
                xTempCtlProps.setPropertyValue("PositionY", new Integer(86));
                xTempCtlProps.setPropertyValue("TabIndex", new Short(iTabIdx++));
                xTempCtlProps.setPropertyValue("Name", "HelpButton");
                xTempCtlProps.setPropertyValue("PushButtonType", new Short((short) PushButtonType.STANDARD_value));
                xModelContainer.insertByName("HelpButton", oTempCtlModel);

                oTempCtlModel = xModelFactory.createInstance(
                        "com.sun.star.awt.UnoControlButtonModel");
                xTempCtlProps = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class,
                        oTempCtlModel);
                xTempCtlProps.setPropertyValue("Width", new Integer(42));
                xTempCtlProps.setPropertyValue("Height", new Integer(15));
                xTempCtlProps.setPropertyValue("PositionX", new Integer(148));
                xTempCtlProps.setPropertyValue("PositionY", new Integer(86));
                xTempCtlProps.setPropertyValue("TabIndex", new Short(iTabIdx++));
                xTempCtlProps.setPropertyValue("Name", "AboutButton");
                xTempCtlProps.setPropertyValue("PushButtonType", new Short((short) PushButtonType.STANDARD_value));
                xModelContainer.insertByName("AboutButton", oTempCtlModel);

            } catch (UnknownPropertyException oException) {
            } catch (PropertyVetoException oException) {
            } catch (com.sun.star.lang.IllegalArgumentException oException) {
            } catch (WrappedTargetException oException) {
            } catch (ElementExistException oException) {
            } catch (com.sun.star.uno.Exception oException) {}

        Object oDialog = null;
        Object oToolkit = null;

        try {
            // The toolkit is needed by createPeer below to build the native windows.
            oToolkit = xServiceManager.createInstanceWithContext("com.sun.star.awt.ExtToolkit",
                                                                 xComponentContext);
            oDialog = xServiceManager.createInstanceWithContext("com.sun.star.awt.UnoControlDialog",
                                                                xComponentContext);
        }
        catch (com.sun.star.uno.Exception oException) {}

        XToolkit xToolkit= (XToolkit) UnoRuntime.queryInterface(XToolkit.class, oToolkit);

        xDialog = (XDialog) UnoRuntime.queryInterface(XDialog.class, oDialog);
        XControl xDlgControl = (XControl) UnoRuntime.queryInterface(XControl.class, oDialog);
        XControlContainer xDlgContainer =
            (XControlContainer) UnoRuntime.queryInterface(XControlContainer.class, oDialog);
        XWindow xDlgWindow = (XWindow) UnoRuntime.queryInterface(XWindow.class, oDialog);

        XControlModel xDlgControlModel =
            (XControlModel) UnoRuntime.queryInterface(XControlModel.class, oDlgModel);
        // The model is bound before the peer is created, so createPeer builds windows for every
        // control model inserted above.
        xDlgControl.setModel(xDlgControlModel);
        // Kept hidden while labels and lists are filled; execute shows it later.
        xDlgWindow.setVisible(false);

        // A null parent creates the dialog's peer without a parent window.
        xDlgControl.createPeer(xToolkit, null);

        Object oDlgAccess = null;

        try {
            // DialogAccess lets the rest of this class read and set control texts and states by
            // control name.
            oDlgAccess = xServiceManager.createInstanceWithContext(
                "org.pelrarix.comp.thessalonica.DialogAccess", xComponentContext);
        } catch (com.sun.star.uno.Exception oException) {}

        xDlgAccess = (XDialogAccess) UnoRuntime.queryInterface(XDialogAccess.class, oDlgAccess);

        try {
            // Must precede any xDlgAccess call; initIMeDialog and getIMeSettings both depend on
            // this attachment.
            xDlgAccess.attachDialog(oDialog);
        } catch (com.sun.star.lang.IllegalArgumentException oException) {}

        Object oLayoutBox = xDlgContainer.getControl("LayoutBox");
        XListBox xLayoutBox = (XListBox) UnoRuntime.queryInterface(XListBox.class, oLayoutBox);
        // ListListener is an inner class, so its handleIMeValues calls act on this instance's maps
        // and sCurLayoutName.
        XItemListener xListListener = new ListListener(xComponentContext, xLayoutBox);

        xLayoutBox.addItemListener(xListListener);

        Object oHelpButton = xDlgContainer.getControl("HelpButton");
        XButton xHelpButton = (XButton) UnoRuntime.queryInterface(XButton.class, oHelpButton);

        // The action commands set here are the strings ButtonListener.actionPerformed compares
        // against.
        xHelpButton.setActionCommand("Help");

        Object oAboutButton = xDlgContainer.getControl("AboutButton");
        XButton xAboutButton = (XButton) UnoRuntime.queryInterface(XButton.class, oAboutButton);

        xAboutButton.setActionCommand("About");

        // A single listener serves both buttons and tells them apart by action command.
        XActionListener xButtonListener =
            new ButtonListener(xComponentContext, xDlgAccess);

        xHelpButton.addActionListener(xButtonListener);
        xAboutButton.addActionListener(xButtonListener);
    }

    private void initIMeDialog() {

        // Centers the attached dialog; the null argument is passed straight to DialogAccess.
        xDlgAccess.center(null);
        getIMeUI();

        // Fonts fill FontBox first; which font is shown is decided later by handleIMeValues.
        String[] sFontList = xCommonProv.getFontList();
        xDlgAccess.setListItems("FontBox", sFontList);
        String[] sLayoutNames;
        String[] sLanguages;

        // Languages arrive as named values. Only their names fill LangBox, in the order the map's
        // keySet yields them.
        NamedValue[] aNamedLangs = xCommonProv.getLanguageList();
        aLangMap = new PropertyMap(aNamedLangs);
        Set<String> aLangSet = aLangMap.keySet();
        // toArray fills a new array of the full length whenever the one passed in is too short, so
        // the result holds every key.
        sLanguages = aLangSet.toArray(new String[aLangSet.size()-1]);
        xDlgAccess.setListItems("LangBox", sLanguages);

        NamedValue[] aNamedLayouts = xCommonProv.getItemList(
            "org.pelrarix.comp.thessalonica.InputMethods/Root/", "Title");
        aLayoutMap = new PropertyMap(aNamedLayouts);
        Set<String> aLayoutSet = aLayoutMap.keySet();
        // Layout names are ordered by LayoutComparator, which is built from aLayoutMap. A TreeSet
        // drops any name its comparator ranks equal to one already added.
        TreeSet<String> aSortedLaySet = new TreeSet<String>(new LayoutComparator(aLayoutMap));
        aSortedLaySet.addAll(aLayoutSet);
        sLayoutNames = aSortedLaySet.toArray(new String[aSortedLaySet.size()-1]);
        xDlgAccess.setListItems("LayoutBox", sLayoutNames);

        // aKeyMap and sKeyList come from the same array in one loop. Every listed name therefore
        // has a map entry, and a repeated name keeps the later code in the map while appearing
        // twice in the list.
        NamedValue[] aNamedKeys = xCommonProv.getKeyList();
        aKeyMap = new HashMap<String, Short>();
        sKeyList = new String[aNamedKeys.length];

        for (int i=0; i<aNamedKeys.length; i++) {
            aKeyMap.put(aNamedKeys[i].Name, (Short) aNamedKeys[i].Value);
            sKeyList[i] = aNamedKeys[i].Name;
        }

        // Key names are shown in the provider's order, unsorted.
        xDlgAccess.setListItems("LayoutKeyBox", sKeyList);
    }

    private void getIMeUI() {

        XRegistryAccess xRootAccess = null;
        XRegistryAccess xBranchAccess = null;

        XLocalizable xLocalizableRoot = null;
        XLocalizable xLocalizableBranch = null;

        // Two separate readers, one per root path set below. A failure here leaves them null and
        // skips all labelling.
        try {
            Object oRootAccess = xServiceManager.createInstanceWithContext(
                "org.pelrarix.comp.thessalonica.RegistryAccess", xComponentContext);
            xRootAccess = (XRegistryAccess) UnoRuntime.queryInterface(
                XRegistryAccess.class, oRootAccess);
            Object oBranchAccess = xServiceManager.createInstanceWithContext(
                "org.pelrarix.comp.thessalonica.RegistryAccess", xComponentContext);
            xBranchAccess = (XRegistryAccess) UnoRuntime.queryInterface(
                XRegistryAccess.class, oBranchAccess);

            xLocalizableRoot = (XLocalizable) UnoRuntime.queryInterface(
                XLocalizable.class, oRootAccess);
            xLocalizableBranch = (XLocalizable) UnoRuntime.queryInterface(
                XLocalizable.class, oBranchAccess);
        }
        catch (com.sun.star.uno.Exception oException) {}

        // Labels and title are set only when both readers exist; otherwise the controls keep
        // whatever text the model gave them.
        if (xRootAccess != null && xBranchAccess != null) {

            Locale aGUILocale = xCommonProv.getGUILocale();

            // The locale is applied only when the GUI locale names a language; an empty language
            // leaves each reader's own locale in force.
            if (!aGUILocale.Language.equals("")) {
                xLocalizableRoot.setLocale(aGUILocale);
                xLocalizableBranch.setLocale(aGUILocale);
            }

            // The root reader supplies the dialog title from the IMeDialog entry. The branch
            // reader supplies each control's Label from the IMeDialog children.
            xRootAccess.setRootInstance("org.pelrarix.comp.thessalonica.StringsLocal/Root/");
            xBranchAccess.setRootInstance(
                "org.pelrarix.comp.thessalonica.StringsLocal/Root/IMeDialog/Children/");

            xDlgAccess.setControlText("LayoutFrame",
                xBranchAccess.getRegistryString("LayoutFrame", "Label"));
            xDlgAccess.setControlText("LayoutKeyLabel",
                xBranchAccess.getRegistryString("LayoutKeyLabel", "Label"));
            // The three modifier captions are fixed strings and are not read from the registry.
            xDlgAccess.setControlText("LayoutAltBox", "Alt");
            xDlgAccess.setControlText("LayoutCtrlBox", "Ctrl");
            xDlgAccess.setControlText("LayoutShiftBox", "Shift");
            xDlgAccess.setControlText("FontFrame",
                xBranchAccess.getRegistryString("FontFrame", "Label"));
            xDlgAccess.setControlText("BoldBox",
                xBranchAccess.getRegistryString("BoldBox", "Label"));
            xDlgAccess.setControlText("ItalicBox",
                xBranchAccess.getRegistryString("ItalicBox", "Label"));
            xDlgAccess.setControlText("SizeLabel",
                xBranchAccess.getRegistryString("SizeLabel", "Label"));
            xDlgAccess.setControlText("LangLabel",
                xBranchAccess.getRegistryString("LangLabel", "Label"));
            xDlgAccess.setControlText("SaveButton",
                xBranchAccess.getRegistryString("SaveButton", "Label"));
            xDlgAccess.setControlText("CancelButton",
                xBranchAccess.getRegistryString("CancelButton", "Label"));
            xDlgAccess.setControlText("HelpButton",
                xBranchAccess.getRegistryString("HelpButton", "Label"));
            xDlgAccess.setControlText("AboutButton",
                xBranchAccess.getRegistryString("AboutButton", "Label"));

            // The title comes from the root reader, so it is localized with the same locale as the
            // control labels.
            String sDlgTitle = xRootAccess.getRegistryString("IMeDialog", "Label");
            xDialog.setTitle(sDlgTitle);
        }
    }

    private void getIMeSettings() {

        XMultiServiceFactory xFormatFactory = null;

        // If the factory cannot be created, xFormatFactory stays null.
        try {
            Object oFormatFactory = xServiceManager.createInstanceWithContext(
                "org.pelrarix.comp.thessalonica.FormatFactory", xComponentContext);
            xFormatFactory = (XMultiServiceFactory) UnoRuntime.queryInterface(
                XMultiServiceFactory.class, oFormatFactory);
        } catch (com.sun.star.uno.Exception oException) {}

        // Both maps are rebuilt on each trigger, so nothing carries over between runs.
        aFormatMap = new TreeMap<String, XFormatDescriptor>();
        aAccelMap = new HashMap<String, KeyEvent>();

        // Iterates the layout strings (the map's values), not the listed names, because registry
        // paths and command URLs are built from the strings.
        Collection<Object> aLayoutColl = aLayoutMap.values();
        String[] sLayouts = aLayoutColl.toArray(new String[aLayoutColl.size()-1]);

        for (int i=0; i<sLayouts.length; i++) {

            XFormatDescriptor xFormat = null;

            try {
                Object oFormat = xFormatFactory.createInstance(
                                     "org.pelrarix.comp.thessalonica.FormatDescriptor");
                xFormat = (XFormatDescriptor) UnoRuntime.queryInterface(
                            XFormatDescriptor.class, oFormat);
            } catch (com.sun.star.uno.Exception oException) {}

            // For a layout string L, the format is read from L/Format/ with the keys Family,
            // Language, Bold, Italic and Size; saveIMeSettings writes the same keys.
            String sRegPath = sLayouts[i] + "/Format/";

            xFormat.setFontName(xRegAccess.getRegistryString(sRegPath, "Family"));
            xFormat.setLanguage(xRegAccess.getRegistryString(sRegPath, "Language"));
            xFormat.setBold(xRegAccess.getRegistryFlag(sRegPath, "Bold"));
            xFormat.setItalic(xRegAccess.getRegistryFlag(sRegPath, "Italic"));
            // Size is stored in the registry as a double and held in the descriptor as a float.
            xFormat.setPointSize((float) xRegAccess.getRegistryDouble(sRegPath, "Size"));

            aFormatMap.put(sLayouts[i], xFormat);

            // The command URL is the fixed prefix followed by the layout string. saveIMeSettings
            // builds the same URL when it binds the key.
            String sCmdURL = "org.pelrarix.comp.thessalonica.layout:" + sLayouts[i];

            // Fallback kept when the lookup throws: a single fresh KeyEvent with KeyCode 0 and no
            // modifiers.
            KeyEvent[] aEvents = new KeyEvent[1];
            aEvents[0] = new KeyEvent();

            try {
                aEvents = getKeyEventsByCommand(sCmdURL);
            } catch (NoSuchElementException oException) {
            } catch (com.sun.star.lang.IllegalArgumentException oException) {}

            // Only the first event bound to the command is kept, even when the shortcut manager
            // holds several.
            aAccelMap.put(sLayouts[i], aEvents[0]);
        }

        // The preference stores a listed name, not a layout string, so it is checked against
        // aLayoutMap's keys.
        sCurLayoutName = xRegPrefAccess.getRegistryString("Input/", "DialogLayout");

        // A stored name still in the list is shown again. Otherwise the first entry in sorted
        // order is selected and its text read back, so sCurLayoutName always matches what
        // LayoutBox shows.
        if (aLayoutMap.containsKey(sCurLayoutName)) {
            xDlgAccess.setControlText("LayoutBox", sCurLayoutName);
        }
        else {
            xDlgAccess.setSelectedPos("LayoutBox", (short) 0);
            sCurLayoutName = xDlgAccess.getControlText("LayoutBox");
        }
    }

    /**
     * The events bound to the command, as the shortcut manager's getKeyEventsByCommand gives them;
     * this office's throws for a command bound in its primary set alone.
     */
    private KeyEvent[] getKeyEventsByCommand(String sCmdURL)
        throws NoSuchElementException, com.sun.star.lang.IllegalArgumentException {
        // Scans every key event the manager knows and asks for each one's command, collecting
        // those whose command equals sCmdURL exactly. The cost grows with the total number of
        // bindings.
        ArrayList<KeyEvent> aEvents = new ArrayList<KeyEvent>();
        KeyEvent[] aAllEvents = xWriterAccelCfgMgr.getAllKeyEvents();
        for (int i=0; i<aAllEvents.length; i++) {
            if (sCmdURL.equals(xWriterAccelCfgMgr.getCommandByKeyEvent(aAllEvents[i])))
                aEvents.add(aAllEvents[i]);
        }
        // An empty result throws. Callers catch the exception and treat it as "no shortcut".
        if (aEvents.isEmpty()) throw new NoSuchElementException(sCmdURL);
        return aEvents.toArray(new KeyEvent[aEvents.size()]);
    }

    /**
     * Linear reverse lookup; the first name with the code wins. KeyCode 0 of a layout without a
     * shortcut finds "[None]". Returns "" when none matches, and that "" is then written into
     * LayoutKeyBox.
     */
    private String getKeyNameByValue(short iKey) {
        // Every name in sKeyList has an aKeyMap entry, since initIMeDialog fills both from one
        // array.
        for (int i=0; i<sKeyList.length; i++) {
            short iKeyVal = aKeyMap.get(sKeyList[i]).shortValue();
            if (iKeyVal == iKey) {
                return sKeyList[i];
            }
        }
        return "";
    }

    private KeyEvent getDlgKeyEvent() {

        // Builds the key event the shortcut controls describe. The LayoutKeyBox text must be one
        // of aKeyMap's names to yield a code.
        KeyEvent aEvent = new KeyEvent();

        short iMod = 0;

        String sKeyName = xDlgAccess.getControlText("LayoutKeyBox");
        short iAlt = xDlgAccess.getCheckBoxState("LayoutAltBox");
        short iCtrl = xDlgAccess.getCheckBoxState("LayoutCtrlBox");
        short iShift = xDlgAccess.getCheckBoxState("LayoutShiftBox");

        aEvent.KeyCode = aKeyMap.get(sKeyName).shortValue();

        // Alt maps to MOD2, Ctrl to MOD1 and Shift to SHIFT. With the API values SHIFT 1, MOD1 2
        // and MOD2 4, checking Alt and Shift gives 4 + 1 = 5.
        if (iAlt == 1) iMod = (short) (iMod + KeyModifier.MOD2);
        if (iCtrl == 1) iMod = (short) (iMod + KeyModifier.MOD1);
        if (iShift == 1) iMod = (short) (iMod + KeyModifier.SHIFT);

        aEvent.Modifiers = iMod;

        return aEvent;
    }

    /**
     * Reverses getDlgKeyEvent by testing the flags from the largest down and subtracting each one
     * found. For example, Modifiers 6 checks Alt and leaves 2, checks Ctrl and leaves 0, then
     * clears Shift.
     */
    private void setDlgKeyEvent(KeyEvent aEvent) {

        short iMod = aEvent.Modifiers;

        if (iMod >= KeyModifier.MOD2) {
            xDlgAccess.setCheckBoxState("LayoutAltBox", (short) 1);
            iMod -= KeyModifier.MOD2;
        }
        else {
            xDlgAccess.setCheckBoxState("LayoutAltBox", (short) 0);
        }

        if (iMod >= KeyModifier.MOD1) {
            xDlgAccess.setCheckBoxState("LayoutCtrlBox", (short) 1);
            iMod -= KeyModifier.MOD1;
        }
        else {
            xDlgAccess.setCheckBoxState("LayoutCtrlBox", (short) 0);
        }

        if (iMod >= KeyModifier.SHIFT) {
            xDlgAccess.setCheckBoxState("LayoutShiftBox", (short) 1);
            iMod -= KeyModifier.SHIFT;
        }
        else {
            xDlgAccess.setCheckBoxState("LayoutShiftBox", (short) 0);
        }

        // Shows the key name for the event's code. A fallback event with code 0 selects the name
        // mapped to 0.
        xDlgAccess.setControlText("LayoutKeyBox", getKeyNameByValue(aEvent.KeyCode));
    }

    /**
     * bRetrieve copies the controls into the layout named by sCurLayoutName; bSet loads
     * sLayoutName's values into the controls and makes it current. With both set, showing A and
     * choosing B reads A's values, shows B's, stores the read values under A and sets
     * sCurLayoutName to B.
     */
    private void handleIMeValues(String sLayoutName, boolean bRetrieve, boolean bSet) {

        String sCurLayout = "";

        String sTempFont = "";
        String sTempLang = "";
        short iTempBold = 0;
        short iTempItalic = 0;
        String sTempPoints = "";
        KeyEvent aTempKeyEvent = new KeyEvent();

        // Translates the chosen listed name to its layout string; only the bSet branch uses it.
        String sLayout = (String) aLayoutMap.get(sLayoutName);

        if (bRetrieve) {

            // The current layout is translated here, before the bSet step at the end can change
            // sCurLayoutName.
            sCurLayout = (String) aLayoutMap.get(sCurLayoutName);

            // Reading must come before the bSet branch below, which overwrites these same controls
            // with the next layout's values.
            sTempFont = xDlgAccess.getControlText("FontBox");
            sTempLang = xDlgAccess.getControlText("LangBox");
            iTempBold = xDlgAccess.getCheckBoxState("BoldBox");
            iTempItalic = xDlgAccess.getCheckBoxState("ItalicBox");
            sTempPoints = xDlgAccess.getControlText("SizeField");

            aTempKeyEvent = getDlgKeyEvent();
        }

        // Loads the chosen layout's stored format and shortcut into the controls.
        if (bSet) {

            Object oFormat = aFormatMap.get(sLayout);
            XFormatDescriptor xFormat =
                (XFormatDescriptor) UnoRuntime.queryInterface(
                    XFormatDescriptor.class, oFormat);

             xDlgAccess.setControlText("FontBox", xFormat.getFontName());
             xDlgAccess.setControlText("LangBox", xFormat.getLanguage());
             xDlgAccess.setCheckBoxState("BoldBox", xFormat.getBold());
             xDlgAccess.setCheckBoxState("ItalicBox", xFormat.getItalic());
             xDlgAccess.setControlText("SizeField", xFormat.getStringPointSize());

             // Shows the stored shortcut, or the code-0 fallback from getIMeSettings.
             setDlgKeyEvent(aAccelMap.get(sLayout));
        }

        // The values read earlier go to the previous layout. In the retrieve-only call from
        // trigger, that is the layout still on screen.
        if (bRetrieve) {

            Object oFormat = aFormatMap.get(sCurLayout);
            XFormatDescriptor xFormat =
                (XFormatDescriptor) UnoRuntime.queryInterface(
                    XFormatDescriptor.class, oFormat);

             xFormat.setFontName(sTempFont);
             xFormat.setLanguage(sTempLang);
             xFormat.setBold(iTempBold);
             xFormat.setItalic(iTempItalic);
             xFormat.setStringPointSize(sTempPoints);

             // Replaces the layout's whole shortcut entry with the event built from the controls.
             aAccelMap.put(sCurLayout, aTempKeyEvent);
        }

        // Switching layouts happens only when controls were loaded, so a retrieve-only call leaves
        // the current layout unchanged.
        if (bSet) {
            sCurLayoutName = sLayoutName;
        }
    }

    private void saveIMeSettings() {

        // Walks the layout strings, as getIMeSettings does, so every layout loaded there is
        // written back.
        Collection<Object> aLayoutColl = aLayoutMap.values();
        String[] sLayouts = aLayoutColl.toArray(new String[aLayoutColl.size()-1]);

        for (int i=0; i<sLayouts.length; i++) {

            Object oFormat = aFormatMap.get(sLayouts[i]);
            XFormatDescriptor xFormat =
                (XFormatDescriptor) UnoRuntime.queryInterface(XFormatDescriptor.class, oFormat);

            // Writes the same five keys under L/Format/ that getIMeSettings read.
            String sRegPath = sLayouts[i] + "/Format/";

            xRegAccess.setRegistryString(sRegPath, "Family", xFormat.getFontName());
            xRegAccess.setRegistryString(sRegPath, "Language", xFormat.getLanguage());
            xRegAccess.setRegistryFlag(sRegPath, "Bold", xFormat.getBold());
            xRegAccess.setRegistryFlag(sRegPath, "Italic", xFormat.getItalic());
            // getPointSize yields a float, which is widened to the double the registry entry
            // holds.
            xRegAccess.setRegistryDouble(sRegPath, "Size", xFormat.getPointSize());

            KeyEvent aNewKeyEvent = aAccelMap.get(sLayouts[i]);
            KeyEvent[] aOldEvents;
            String sCmdURL;

            sCmdURL = "org.pelrarix.comp.thessalonica.layout:" + sLayouts[i];

            // Only a positive key code rewrites the binding. A layout whose entry has KeyCode 0
            // keeps whatever binding the shortcut manager already holds for its command.
            if (aNewKeyEvent.KeyCode > 0) {

                aOldEvents = new KeyEvent[0];

                try {
                    // Removes the first old event bound to the command before binding the new one.
                    // With several old bindings, the others remain.
                    aOldEvents = getKeyEventsByCommand(sCmdURL);
                    if (aOldEvents.length > 0)
                        xWriterAccelCfgMgr.removeKeyEvent(aOldEvents[0]);
                } catch (NoSuchElementException oException) {
                } catch (com.sun.star.lang.IllegalArgumentException oException) {}

                try {
                    System.out.println("setting event");
                    // Binds the chosen key event to the layout's command in the text-document
                    // shortcut configuration.
                    xWriterAccelCfgMgr.setKeyEvent(aNewKeyEvent, sCmdURL);
                } catch (NoSuchElementException oException) {
                } catch (com.sun.star.lang.IllegalArgumentException oException) {}
            }

        }

        // Saves the listed name of the layout last shown, which getIMeSettings selects again on
        // the next run.
        xRegPrefAccess.setRegistryString("Input/", "DialogLayout", sCurLayoutName);

        try {
            // Persists the shortcut changes made in the loop above; a failure only prints a
            // message.
            xWriterAccelCfgMgr.store();
        } catch (com.sun.star.uno.Exception oException) { System.out.println("not stored");}
    }

	/**
	 * Handle dialog button events for the
     * IME Dialog
	 */
	protected class ButtonListener implements XActionListener {

        /**
         * Context and dialog access the listener keeps for creating its services and for reaching
         * the dialog's peer.
         */
        private XComponentContext xLocalContext = null;
        private XMultiComponentFactory xLocalServiceManager = null;
        private XDialogAccess xLocalDlgAccess = null;
        private XJobExecutor xHelp = null;
        private Object oInfoProvider = null;

        /**
         * Help and information services are created once per listener. A failed creation leaves
         * the field null, and the matching button then does nothing.
         */
        public ButtonListener(XComponentContext xContext, XDialogAccess xDlgAccess) {
            xLocalContext = xContext;
            xLocalDlgAccess = xDlgAccess;

            xLocalServiceManager = xLocalContext.getServiceManager();

            try {

                Object oHelpProvider = xLocalServiceManager.createInstanceWithContext(
                  "org.pelrarix.comp.thessalonica.HelpProvider", xLocalContext);
                xHelp = (XJobExecutor) UnoRuntime.queryInterface(XJobExecutor.class, oHelpProvider);

                oInfoProvider = xLocalServiceManager.createInstanceWithContext(
                  "org.pelrarix.comp.thessalonica.InformationProvider", xLocalContext);
            }
            catch (com.sun.star.uno.Exception oException) {}
        }

		public void disposing(EventObject oEvent) {
		} // disposing

		/**
		 * Dispatches on the action commands createIMeDialog assigned to the Help and About
		 * buttons.
		 */
		public void actionPerformed(ActionEvent oEvent) {

            if (oEvent.ActionCommand.equals("About")) {
                if (oInfoProvider != null) {

                    XJobExecutor xInfo =
                        (XJobExecutor) UnoRuntime.queryInterface(XJobExecutor.class, oInfoProvider);
                    XInitialization xInfoInit =
                        (XInitialization) UnoRuntime.queryInterface(XInitialization.class, oInfoProvider);

                    // The dialog's window peer is handed to the information service through
                    // initialize before trigger is called.
                    Object oDlg = xLocalDlgAccess.getDialog();
                    XControl xDlgControl = (XControl) UnoRuntime.queryInterface(XControl.class, oDlg);
                    Object oPeer = xDlgControl.getPeer();

                    try {
                        xInfoInit.initialize(new Object[] {oPeer});
                    }
                    catch (com.sun.star.uno.Exception oException) {}

                    xInfo.trigger("");
                }
            }
            else if (oEvent.ActionCommand.equals("Help")) {
                if (xHelp != null) {
                    // Starts the help service with the "keyboard" argument.
                    xHelp.trigger("keyboard");
                }
            }
		}
	}

	/**
	 * Handle list events for the
     * IME Dialog
	 */

	protected class ListListener implements XItemListener {

        private XComponentContext xLocalContext = null;
        private XMultiComponentFactory xLocalServiceManager = null;
        private XListBox xLocalControl = null;
        /**
         * Last layout name seen. It stays empty until the first selection event.
         */
        private String sPrevItem = "";

        public ListListener(XComponentContext xContext, XListBox xControl) {
            xLocalContext = xContext;
            xLocalServiceManager = xLocalContext.getServiceManager();
            xLocalControl = xControl;
        }

		public void disposing(EventObject oEvent) {
		} // disposing

		/**
		 * Reads the newly selected name from the list box itself, not from the event.
		 */
		public void itemStateChanged(ItemEvent oEvent) {

            String sBoundItem = xLocalControl.getSelectedItem();

            // Before the first event no layout's values have been loaded into the controls, since
            // getIMeSettings only selects the LayoutBox entry. The first event therefore only
            // loads; later events save the previous layout's controls first.
            if (sPrevItem.equals("")) handleIMeValues(sBoundItem, false, true);
            else handleIMeValues(sBoundItem, true, true);

            // Remembered so that every later event takes the save-then-load path.
            sPrevItem = sBoundItem;
        }
	}
}

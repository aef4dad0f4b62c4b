package org.pelrarix.comp.thessalonica;

import com.sun.star.awt.FontDescriptor;
import com.sun.star.awt.XDevice;
import com.sun.star.awt.XWindow;
import com.sun.star.beans.NamedValue;
import com.sun.star.container.NoSuchElementException;
import com.sun.star.container.XNameAccess;
import com.sun.star.frame.XController;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XFramesSupplier;
import com.sun.star.frame.XModel;
import com.sun.star.i18n.LanguageCountryInfo;
import com.sun.star.i18n.XLocaleData;
import com.sun.star.lang.Locale;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.text.XTextViewCursor;
import com.sun.star.text.XTextViewCursorSupplier;
import com.sun.star.ucb.XFileIdentifierConverter;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.XMacroExpander;
import com.sun.star.util.XStringSubstitution;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import org.pelrarix.comp.thessalonica.helper.PropertyMap;
import org.pelrarix.comp.thessalonica.helper.ServiceBase;

/**
 * Service giving access to various Office bits and pieces
 * (locales, fonts, languages, keys, paths, document types).
 */
public class CommonItemsProvider extends ServiceBase implements XCommonItemsProvider {

    private Object xRegistryRoot = null;

    public static String aImplServiceName = "org.pelrarix.comp.thessalonica.CommonItemsProvider";
    /**
     * Compared with implName in Thessalonica.__getServiceFactory and written to the registry
     * there. Changing it changes the name that callers must use to create this service.
     */
    public static String aImplName = "thessalonica.CommonItemsProvider";
    
    private XComponentContext xComponentContext;
    // reference to the Service Manager itself
    private XMultiComponentFactory xServiceManager = null;
    // LocaleData component
    private XLocaleData xLocData = null;
    // RegistryAccess component
    private XRegistryAccess xRegAccess = null;
    
    //constructor for the service uno service framework
    // XComponentContext xContext -> the component context
    public CommonItemsProvider( XComponentContext xContext ) {
        // Save the context and service manager
        xComponentContext = xContext;
        // Every later createInstanceWithContext call goes through this service manager and the
        // saved context.
        xServiceManager = xComponentContext.getServiceManager();
        // Initialize the Locale Data component
        try {
            // Creation failures are swallowed. xLocData then stays null, and getLanguageByLocale
            // and getLanguageList fall back to their reduced output.
            Object oLocSrv = xServiceManager.createInstanceWithContext( 
                "com.sun.star.i18n.LocaleData", xComponentContext );
            xLocData = (XLocaleData) UnoRuntime.queryInterface(
                XLocaleData.class, oLocSrv );
        }     
        catch (com.sun.star.uno.Exception oException) {
        }        
        // Initialize the RegistryAccess component
        try {
            Object oRegAccess = null;
            // xRegAccess stays null if creation fails or the instance does not offer
            // XRegistryAccess. getOfficeLocale, getGUILocale and getItemList use it without a null
            // check.
            oRegAccess = xServiceManager.createInstanceWithContext( 
                "org.pelrarix.comp.thessalonica.RegistryAccess", xComponentContext );
            xRegAccess = (XRegistryAccess) UnoRuntime.queryInterface(
                XRegistryAccess.class, oRegAccess );
        }     
        catch (com.sun.star.uno.Exception oException) {
        }
    }

    //XCommonItemsProvider:
    
	//----------------------------------------------------------------------
	// Get Office Locale
	// Gets the language used by OpenOffice - ie the language of the 
	// current installation
	//
	// returns: com.sun.star.lang.Locale 
	public Locale getOfficeLocale() {
        // Change to the registry for OpenOffice
        xRegAccess.setRootInstance( "org.openoffice.Setup" );
        // The root is set again on every call because it is state shared by all users of
        // xRegAccess. Each getter must not depend on the root left behind by an earlier call.
        String sLocale = xRegAccess.getRegistryString( "L10N", "ooLocale" );
        return convertStringToLocale( sLocale );      
    }
    //----------------------------------------------------------------------
	// 
	// returns: com.sun.star.lang.Locale 
	public Locale getGUILocale() {
        // Change to the registry for Thessalonica to get the GUI locale
        xRegAccess.setRootInstance( "org.pelrarix.comp.thessalonica.Preferences/" );
        // The trailing slash in the root path is part of the name as it is passed.
        String sLocale = xRegAccess.getRegistryString( "Installation", "GUILocale" );
        return convertStringToLocale( sLocale );      
    }
    //----------------------------------------------------------------------
    // Convert String to Locale
    // Converts the string representation of the Locale in the method call into
    // a com.sun.star.lang.Locale
    // 
    // String     sLocale: Language code
    // returns:   com.sun.star.lang.Locale
    public Locale convertStringToLocale( String sLocale ) {
	    // Splits on '-' or '_' into at most Language, Country and Variant, and drops any further
	    // tokens. Empty tokens are skipped, so "en--US" gives the same result as "en-US". For
	    // example, "de_AT" gives Language "de" and Country "AT". An empty string leaves all three
	    // fields at their defaults.
	    Locale aLocale = new Locale();
	    StringTokenizer oST = new StringTokenizer(sLocale, "-_");
	    if(oST.hasMoreTokens()){
            aLocale.Language = oST.nextToken();
            if(oST.hasMoreTokens()) {
                aLocale.Country  = oST.nextToken();
                if(oST.hasMoreTokens()) {
                    aLocale.Variant  = oST.nextToken();
                }
            }
        }
        return aLocale;
    }
    //----------------------------------------------------------------------
    // Convert Locale to String
    // Converts the com.sun.star.lang.Locale into a string representation
    // 
    // com.sun.star.lang.Locale aLocale
    // returns:   String representation
    public String convertLocaleToString( Locale aLocale ) {
        // Inverse of convertStringToLocale, always using '-'. Variant is ignored when Country is
        // empty, so Language "de", Country "", Variant "x" gives "de". None of the fields may be
        // null, because equals is called on them.
        if (aLocale.Country.equals("")) {
            return aLocale.Language;
        } else if( aLocale.Variant.equals("") ) {
            return aLocale.Language + "-" + aLocale.Country;
        } else {
            return aLocale.Language + "-" + aLocale.Country + "-" + aLocale.Variant;
        }
    }
    //----------------------------------------------------------------------
    // Get Langauge By Locale
    // Converts the com.sun.star.lang.Locale into the language definition
    // using the LocaleData service
    // 
    // com.sun.star.lang.Locale aLocale
    // returns:   String language name
    public String getLanguageByLocale( Locale aLocale ) {
        // Returns "" when the LocaleData service is unavailable. The two parenthesised labels must
        // stay identical to the keys used in getLanguageList, so that a name maps back to its
        // locale.
        String sLanguage = "";
        if( xLocData != null ) {
            if( aLocale == null ) {
                sLanguage = "(No changes)";
            } else if( aLocale.Language.equals("") ) {
                sLanguage = "(No language)";
            } else {
                LanguageCountryInfo aLangCountryInfo = xLocData.getLanguageCountryInfo(aLocale);
	            String sCountry = aLangCountryInfo.CountryDefaultName;
	            // An empty country name yields the language name alone. Otherwise the form is
	            // "language (country)", for example "English (United States)".
	            if(sCountry.equals("")) {
                    sLanguage = aLangCountryInfo.LanguageDefaultName;
                } else {
                    sLanguage = aLangCountryInfo.LanguageDefaultName + " (" + sCountry + ")";
                }           
            }           
        }               
        
        return sLanguage;
    }
    //----------------------------------------------------------------------
    // Get Font List
    // Returns a list of all fonts available to Thessalonica
    // Adds the "(No changes)" string to the list
    // 
    // returns:   String Array
    public String[] getFontList() {
        // Build the XDevice interface
        Object oDesktop = null;
        // To obtain a list of fonts we have to obtain a XDevice reference
        // Bind to the desktop service
        try {
            // Any failure to bind the desktop returns an empty array, not null.
            oDesktop = xServiceManager.createInstanceWithContext( 
                "com.sun.star.frame.Desktop", xComponentContext );
        }     
        catch (com.sun.star.uno.Exception oException) {
            String[] sEmptyArray = new String[0];
            return sEmptyArray;
        }
        // Get the frames supplier to access the frames
        XFramesSupplier xFramesSupplier = (XFramesSupplier) UnoRuntime.queryInterface(
            XFramesSupplier.class, oDesktop );
        // Get the currently active frame
        XFrame xFrame = xFramesSupplier.getActiveFrame();
        // Get the currently visible container window
        XWindow oContWindow = xFrame.getContainerWindow();
        // Get the pointer to the interface
        XDevice xDevice = (XDevice) UnoRuntime.queryInterface(
            XDevice.class, oContWindow );
        // Get the font list from the XDevice interface
        FontDescriptor[] aDescriptors = xDevice.getFontDescriptors();
        // Add the "(No changes)" entry to the list of fonts using a TreeSet to get rid
        // of duplicates and sort the font list.
        TreeSet<String> aFontSet = new TreeSet<String>();
        // The TreeSet sorts by String order. '(' sorts before letters and digits, so "(No
        // changes)" normally comes first, but names starting with a space or some punctuation sort
        // ahead of it.
        aFontSet.add("(No changes)");
        for(int i=0; i < aDescriptors.length; i++) {
            // Check for a duplicate
            if( !aFontSet.contains( aDescriptors[i].Name ) ) {
                aFontSet.add( aDescriptors[i].Name );
            }           
        }
        // The set always holds at least "(No changes)", so the requested size is never negative.
        // toArray returns an array whose length equals the set size.
        String[] sFonts = aFontSet.toArray(new String[aFontSet.size() - 1]);
        return sFonts;
    }
    //----------------------------------------------------------------------
    // Get Language List
    // Returns a list of all languages available to Thessalonica
    // Adds the "(No changes)" and "(No language)" string to the list
    // 
    // returns:   NamedValue Array
    public NamedValue[] getLanguageList() {
        // For the NamedValue construction we would also have to specify
        // the value in each case. For that reason we specify the overhead of 
        // a "no locale object" reference for the comparison.
        Locale aNoLocale = new Locale();
        // Empty Language and Country make getLanguageByLocale return "(No language)" for this
        // locale and make convertLocaleToString return "". Variant is never read, because Country
        // is checked first.
        aNoLocale.Language = "";
        aNoLocale.Country  = "";
        // Using a PropertyMap as it allows easy mapping between property names and values
	    PropertyMap aLangMap = new PropertyMap();
        // A null value stands for "(No changes)", matching getLanguageByLocale(null).
        aLangMap.setProperty( "(No changes)", null );
        aLangMap.setProperty( "(No language)", aNoLocale );
        // Are we having a LocaleData component?
        if(xLocData != null) {
	        // Read locales from LocaleData
	        Locale[] aAvailableLocales = xLocData.getAllInstalledLocaleNames();
	        // The display name is the key and the Locale is the value. Locales that produce the
	        // same display name land on the same key.
	        for(int i = 0; i < aAvailableLocales.length; i++) {           
	            // Now add a property name for the language to the map
	            aLangMap.setProperty( getLanguageByLocale( aAvailableLocales[i] ), aAvailableLocales[i] );
            }           
        } 
        // Convert the PropertyMap into an array of NamedValues prior to return
        NamedValue[] aNamedLanguages = aLangMap.toNamedValues();
        return aNamedLanguages;          
    }
    //----------------------------------------------------------------------
    // This is used for the subpackages in the Thessalonica configuration
    // This returns a defined array of items
    // 
    // returns: NamedValue Array
    public NamedValue[] getItemList( String sRegistryRoot, String sItemKey ) {
        // Set the RegistryRoot
        xRegAccess.setRootInstance( sRegistryRoot );
        // Get the pointer to the real service reference and get the list of elements
        Object oRegRoot = xRegAccess.getRootInstance();
        // Check if the RegistryRoot is a valid component & get the element names if it is
        if( oRegRoot != null ) {
            // The mapping is inverted: each child's sItemKey value becomes the NamedValue name,
            // and the child node name becomes its value.
            XNameAccess xRootAccess = (XNameAccess) UnoRuntime.queryInterface( 
                XNameAccess.class, oRegRoot );
            // Use a PropertyMap to quickly organize all bound items
            PropertyMap aItemMap = new PropertyMap();
            String[] sBoundItems = xRootAccess.getElementNames();
            // Now traverse the list and get the names to put into the property map
            for(int i = 0; i < sBoundItems.length; i++) {
                // Get the command dispatched to
                aItemMap.setProperty( xRegAccess.getRegistryString( sBoundItems[i], 
                    sItemKey ), sBoundItems[i]);
            }           
            // Convert the PropertyMap into an array of NamedValues prior to return
            NamedValue[] aNamedItems = aItemMap.toNamedValues();
            return aNamedItems;
        }   else { // if( oRegRoot ...
            // An empty list when the root cannot be found: a null sequence cannot cross UNO.
            return new NamedValue[0];
        }  
    }
    //----------------------------------------------------------------------
    // Get the type of a document
    // must get the document passed and check for the services the document
    // supports
    // Object oDocument
    // returns:   String type of document
    public String getDocumentType(java.lang.Object oDocument) {
        // Get an interface to the document
        XServiceInfo xDocServiceInfo = (XServiceInfo) UnoRuntime.queryInterface(
            XServiceInfo.class, oDocument);
        // "Unknown" is returned for objects without XServiceInfo and for documents matching none
        // of the checked services.
        String sDocType = "Unknown";
        // The first check must be for non-NULL to avoid exceptions
        if( xDocServiceInfo != null ) {
		    if(xDocServiceInfo.supportsService("com.sun.star.text.TextDocument")) {
                sDocType = "Text";
            } else if (xDocServiceInfo.supportsService("com.sun.star.sheet.SpreadsheetDocument")) {
                sDocType = "Spreadsheet";
            } else if (xDocServiceInfo.supportsService("com.sun.star.drawing.DrawingDocument")) {
                // Impress also supports DrawingDocument service so we have to check this before
                if(xDocServiceInfo.supportsService("com.sun.star.presentation.PresentationDocument")) {
                    sDocType = "Presentation";
                }   else {
                    sDocType = "Drawing";
                }           
		    }
		}
		return sDocType;
        
    }
    //----------------------------------------------------------------------
    // Check if anything is selected in the current document.
    // Only text documents are supported.
    // Object oDocument
    // returns:   boolean indicates if anything was selected or not
    public boolean isAnythingSelected(java.lang.Object oDocument) 
        throws com.sun.star.lang.IllegalArgumentException {
        // See what this is ...
        String sDocType = getDocumentType(oDocument);
        
        // Only text documents are inspected. Every other result, including "Unknown", raises
        // IllegalArgumentException.
        if(sDocType == "Text") {
            // Get the document model
            XModel xDocModel = (XModel) UnoRuntime.queryInterface(XModel.class,oDocument);
            // Get the current controller from the model
            XController xDocController = xDocModel.getCurrentController();
            // Get the Text Cursor Supplier to get a valid text cursor
            XTextViewCursorSupplier xCursorSupplier = (XTextViewCursorSupplier) UnoRuntime.queryInterface(
                XTextViewCursorSupplier.class, xDocController);
            // Finally we get to the view cursor
            XTextViewCursor xViewCursor = xCursorSupplier.getViewCursor();
            // Now check if the view cursor is actually selecting anything
            // isCollapsed just means that the cursor is not spanning a range of characters
            if(xViewCursor.isCollapsed() ) {
                // A collapsed view cursor has equal start and end positions, so it counts as no
                // selection.
                return false;
            } else {
                return true;
            }           
        } else {
            // Throw new IllegalArgumentException
            throw new com.sun.star.lang.IllegalArgumentException("Wrong document type for isAnythingSelected ()");
        }           
    }
    //----------------------------------------------------------------------
    // Demacrofy a string - returns a string with all macros substituted by
    // the broadest possible substitution value - if no macros are 
    // substituted the method returns the string just as it was
    // 
    // String sMacroString
    // returns:   String pure string
    public String demacrofyString( String sMacroString ) {
        // Stripped only when it is at the very start of the expanded result. For example,
        // "vnd.sun.star.expand:/opt/x" becomes "/opt/x".
        String sMacroPrefix = "vnd.sun.star.expand:";
        String sPureString = "";
        // Instantiate the MacroExpander
        Object oExpander = xComponentContext.getValueByName(
            "/singletons/com.sun.star.util.theMacroExpander" );
        // Get an interface to the Expander       
        XMacroExpander xExpander = (XMacroExpander) UnoRuntime.queryInterface(
            XMacroExpander.class, oExpander );
        // Expand the string
        try {
            sPureString = xExpander.expandMacros(sMacroString);
        }     
        catch (com.sun.star.lang.IllegalArgumentException oException) {
            // Since we couldn't expand the macro we just pass the macro valued string back
            return sMacroString;
        }
        // Remove the leading "vnd.sun.star.expand:" from the string if it is at the 
        // beginning of the string
        StringBuffer sPureBuffer = new StringBuffer(sPureString);
        if( sPureString.startsWith(sMacroPrefix) ) {
            // Deletes the prefix's 20 characters.
            sPureBuffer.delete(0,sMacroPrefix.length());
        }           
        return sPureBuffer.toString();
    }
    //----------------------------------------------------------------------
    // This method is used to expand a variable name - usually a part of the
    // file name in preparation to search the path for an executable and the
    // like. If the variable cannot be expanded the method returns it unchanged.
    // 
    // java.lang.String sVariable
    // returns:       java.lang.String
    public String expandVariable( java.lang.String sVariable ) {
        String sPureString = "";
        // Instantiate the Path Substitution service
        Object oSubst = null;       
        // Bind to the Path Substitution
        try {
            // On any failure the input variable is returned unchanged, matching the method's
            // contract.
            oSubst = xServiceManager.createInstanceWithContext( 
                "com.sun.star.util.PathSubstitution", xComponentContext );
        }     
        catch (com.sun.star.uno.Exception oException) {
            return sVariable;
        }
        // Get an interface to the PathSubstitution
        XStringSubstitution xSubst = (XStringSubstitution) UnoRuntime.queryInterface(
            XStringSubstitution.class, oSubst );
        // Expand the string
        try {
            // An unknown variable name raises NoSuchElementException, which also returns the input
            // unchanged.
            sPureString = xSubst.getSubstituteVariableValue(sVariable);
        }     
        catch (NoSuchElementException oException) {
            return sVariable;
        }
        // Each successful expansion is also written to standard output.
        System.out.println(sPureString);
        return sPureString;
    }
    //----------------------------------------------------------------------
    // Check if a command exists on the system
    // 
    // java.lang.String sCommand
    // returns:   boolean
    public boolean isCommand( java.lang.String sCommand ) {
        // Check for the path - if the command already is a path verify if this path is valid
        File oTestFile = new File(sCommand);
        // Converter between file URLs and system paths
        XFileIdentifierConverter xConverter = null;
        String sPath = "";
        // Check for the file separator
        String sFileSep = System.getProperty( "file.separator" );
        // Only an absolute path to an existing regular file is accepted directly. A relative name
        // is always searched along the path, even if it exists in the working directory.
        if( oTestFile.isAbsolute() && oTestFile.isFile() ) {
            // A command with an absolute path has been passed to the method
            return true;
        }   else {
            // Command without path or invalid path, so we have to check the $PATH
            // contents
            // First bind to the FileContentProvider
            // We need this for URL to system path conversion
            try {
                // Both services are needed. If either cannot be created, or the "path" variable is
                // unknown, the result is false.
                Object oTrans = xServiceManager.createInstanceWithContext(
                    "com.sun.star.ucb.FileContentProvider", xComponentContext );
                // Get the interface to the converter
                xConverter = (XFileIdentifierConverter) UnoRuntime.queryInterface(
                    XFileIdentifierConverter.class, oTrans );				
                // Now substitute the path
                Object oEnvSubst = xServiceManager.createInstanceWithContext(
                    "com.sun.star.util.PathSubstitution", xComponentContext );
                XStringSubstitution xEnvSubst = (XStringSubstitution) UnoRuntime.queryInterface(
                    XStringSubstitution.class, oEnvSubst );
                // Use the "path" path spec to refer to the system path variable
                sPath = xEnvSubst.getSubstituteVariableValue("path");
            }
            catch (NoSuchElementException oException) {
                return false;
            }
            catch (com.sun.star.uno.Exception oException) {
                return false;
            }

            // The path value is split on ';' only. Each entry is treated as a file URL and
            // converted to a system directory before testing.
            if( !sPath.equals( "" ) ) {
                // The path environment variable is filled and not empty, now we can do the
                // StringTokenizer
                StringTokenizer oST = new StringTokenizer( sPath, ";" );
                while( oST.hasMoreTokens() ) {
                    String sTestURL = oST.nextToken();
                    // Now get the System path for this URL
                    String sTestDir = xConverter.getSystemPathFromFileURL( sTestURL );
                    // Append the separator only if the directory doesn't end with one
                    if( sTestDir.endsWith( sFileSep ) ) {
                        // Avoids a doubled separator. For example, "/usr/bin/" + "ls" and
                        // "/usr/bin" + "/" + "ls" both give "/usr/bin/ls".
                        oTestFile = new File( sTestDir + sCommand );
                    }   else {
                        oTestFile = new File( sTestDir + sFileSep + sCommand );
                    }           
                    // The first directory holding a regular file with that exact name wins. A
                    // directory of that name does not count.
                    if(oTestFile.isFile()) {
		            return true;
		        }
                }           
            }           
        }
        return false;
    }       
    //----------------------------------------------------------------------
    // Key List
    // Get a list of key names and values using reflection from the
    // com.sun.star.awt.Key class - this list is sorted by key ID
    // 
    // returns:   NamedValue
    public NamedValue[] getKeyList() {    
        // Public fields of Key are static, so getShort ignores its object argument.
        Field[] oFields = com.sun.star.awt.Key.class.getFields();
        // Sort the field by key value into a tree map
        TreeMap<Short, String> aSortedFieldMap = new TreeMap<Short, String>();
        // Add the [None] entry for removing a key accelerator
        aSortedFieldMap.put((short) 0, "[None]");        
        // Keyed by value, so field names sharing a value overwrite one another, and a field with
        // value 0 replaces "[None]". Because getFields has no defined order, which name survives
        // is not fixed.
        for(int i = 0; i < oFields.length; i++) {
			try {
                // Put the data into the tree map
                aSortedFieldMap.put( oFields[i].getShort(com.sun.star.awt.Key.class), oFields[i].getName() );
			}           
			catch (IllegalAccessException oException) {
			    // Ignore in case we can't read a value
			}
        }           
        // Get all keys from the tree
        Set<Short> aKeySet = aSortedFieldMap.keySet();
        // "[None]" guarantees at least one key, so the requested size is never negative. The keys
        // come out in ascending numeric order.
        Short[] iKeyList = aKeySet.toArray(new Short[aKeySet.size() - 1]);
        NamedValue[] aFieldProps = new NamedValue[iKeyList.length];
        for(int i = 0; i < iKeyList.length; i++) {
            aFieldProps[i] = new NamedValue();
            aFieldProps[i].Name = aSortedFieldMap.get(iKeyList[i]);
            // Value is the boxed key code and Name is the Key field name, or "[None]" for 0.
            aFieldProps[i].Value = iKeyList[i];
        }           
		return aFieldProps;        
    }    
    
}

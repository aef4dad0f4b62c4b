package org.pelrarix.comp.thessalonica;

import com.sun.star.lang.Locale;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.system.SystemShellExecuteException;
import com.sun.star.system.SystemShellExecuteFlags;
import com.sun.star.system.XSystemShellExecute;
import com.sun.star.task.XJobExecutor;
import com.sun.star.ucb.XFileIdentifierConverter;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import java.io.File;

import org.pelrarix.comp.thessalonica.helper.ServiceBase;

/**
 * Implementation of external help page browser control.
 * Opens the next best HTML file in the Thessalonica
 * documentation tree.
 * <ul>
 * <li> exact locale: language, country and variant
 * <li> exact locale language and country: e.g. de-DE
 * <li> exact locale language: e.g. de
 * <li> English default
 * </ul>
 * An empty argument opens the index.html file.
 *
 */
public class HelpProvider extends ServiceBase
    implements XJobExecutor {

    private Object xRegistryRoot = null;
    private XCommonItemsProvider xCommonProv = null;
    private XRegistryAccess xRegAccess = null;
    private XMultiComponentFactory xServiceManager = null;
    private XFileIdentifierConverter xConverter = null;
    private XSystemShellExecute xShell = null;
    private String sFileSep = "";
    public static String aImplServiceName = "org.pelrarix.comp.thessalonica.HelpProvider";
    public static String aImplName = "thessalonica.HelpProvider";
    private XComponentContext xComponentContext = null;

    /**
     * Sole constructor.
     *
     */
    public HelpProvider(XComponentContext xContext) {
	xComponentContext = xContext;
	xServiceManager = xComponentContext.getServiceManager();

        // If any creation fails, the remaining fields stay null, and the getters check for null
        // before use.
        try {
                Object oRegAccess = xServiceManager.createInstanceWithContext(
		    "org.pelrarix.comp.thessalonica.RegistryAccess", xComponentContext);
		xRegAccess = (XRegistryAccess)UnoRuntime.queryInterface(
		    XRegistryAccess.class, oRegAccess);

	    Object oCommonProv = xServiceManager.createInstanceWithContext(
		    "org.pelrarix.comp.thessalonica.CommonItemsProvider", xComponentContext);
		xCommonProv = (XCommonItemsProvider)UnoRuntime.queryInterface(
		    XCommonItemsProvider.class, oCommonProv);

            Object oTrans = xServiceManager.createInstanceWithContext(
                    "com.sun.star.ucb.FileContentProvider", xComponentContext);
            xConverter = (XFileIdentifierConverter)UnoRuntime.queryInterface(
                XFileIdentifierConverter.class, oTrans);

            Object oShell = xServiceManager.createInstanceWithContext(
                    "com.sun.star.system.SystemShellExecute", xComponentContext);
            xShell = (XSystemShellExecute)UnoRuntime.queryInterface(
                XSystemShellExecute.class, oShell);

        } catch( com.sun.star.uno.Exception oException ) {
            // Handled below by checking result of instantiation.
        }

        // The separator is read once here and is used to build every help path.
        sFileSep = System.getProperty("file.separator");
    }

    /**
     * Determines locale to use. Either
     * retrieves the locale from the preference (if any)
     * or the Office locale (as default).
     *
     * @return The locale to use.
     *
     */
    private Locale getHelpLocale() {
	// Without either service, a default Locale is returned rather than null, so getHelpPath can
	// still build its candidate list.
	if ((xRegAccess == null) || (xCommonProv == null)) {
	    Locale aNoLocale = new Locale();
	    return aNoLocale;
	}

	// The root is set before every read because getProductURL uses the same shared registry access
	// object.
	xRegAccess.setRootInstance(
	    "org.pelrarix.comp.thessalonica.Preferences/");

	String sLocale = xRegAccess.getRegistryString("Installation", "HelpLocale");

	// An empty preference means no explicit choice, so the Office locale applies.
	if (!sLocale.equals(""))
	    return xCommonProv.convertStringToLocale(sLocale);
	else
	    return xCommonProv.getOfficeLocale();
    }

    /**
     * Determines path to Thessalonica documentation root
     * and selects best parent subdirectory, given
     * the locale to use.
     *
     * @return The path to use.
     *
     */
    private String getHelpPath() {
	File oFile = null;
	String sHelpPath = "";
	Locale aHelpLocale = getHelpLocale();

	// Determine doc root
	if (xConverter != null)
	    sHelpPath = xConverter.getSystemPathFromFileURL(
		getProductURL());

	// A trailing separator is not doubled, so "/opt/t/" and "/opt/t" both become
	// "/opt/t/doc/html".
	if (sHelpPath.endsWith(sFileSep))
	    sHelpPath = sHelpPath.concat(
		"doc"
		+ sFileSep + "html");
	else
	    sHelpPath = sHelpPath.concat(
		sFileSep + "doc"
		+ sFileSep + "html");

	/**
	 * Maintained in a string list,
	 * the most exact of these paths
	 * will be used, to the most generic.
	 * <ul>
	 * <li> exact locale
	 * <li> exact locale language and country
	 * <li> exact locale language
	 * <li> English default
	 * </ul>
	 */
	String sLocaleFull = aHelpLocale.Language + "-" + aHelpLocale.Country
	    + "-" + aHelpLocale.Variant;
	String sLocaleNoVar =
	    aHelpLocale.Language + "-" + aHelpLocale.Country;
	String sLocaleLangOnly = aHelpLocale.Language;
	// The first existing directory wins, from most specific to "en". For language "de", country
	// "DE" and an empty variant, the candidates are "de-DE-", "de-DE", "de" and "en", each ending
	// with a separator.
	String[] sTestPaths = {
	    sHelpPath + sFileSep + sLocaleFull + sFileSep,
	    sHelpPath + sFileSep + sLocaleNoVar + sFileSep,
	    sHelpPath + sFileSep + sLocaleLangOnly + sFileSep,
	    sHelpPath + sFileSep + "en" + sFileSep};

	// Check locales
	for (int i=0; i<sTestPaths.length; i++) {
	    oFile = new File(sTestPaths[i]);
	    if (oFile.isDirectory())
		return sTestPaths[i];
	} // for

	// Empty when none of the candidate directories exists.
	return "";
    }

    /**
     * Get main installation path.
     *
     * @return The installation URL with macros expanded. Empty string
     *         if the required services are unavailable.
     *
     */
    private String getProductURL() {
	if ((xRegAccess == null) || (xCommonProv == null))
	    return "";

	xRegAccess.setRootInstance(
	    "org.pelrarix.comp.thessalonica.Preferences/");

	String sConfigURL = xRegAccess.getRegistryString("Installation", "Path");

	// Macros in the stored installation path are expanded before it is converted to a system path.
	return xCommonProv.demacrofyString(sConfigURL);
    }

    /**
     * Attempt to determine the most useful default
     * or fall-back browser. Works UNIX only.
     *
     * @return Command of the browser. Empty string
     *         if not found.
     *
     */
    private String getUnixBrowser() {
        String sEnvBrowser = System.getenv("BROWSER");
        String[] sBrowsers = {"firefox", "seamonkey", "konqueror",
            "opera", "epiphany", "galeon", "mozilla", "netscape"};

       if (xCommonProv == null)
	   return "";

       // The BROWSER variable only takes precedence if it names a usable command. Otherwise the
       // fixed list is tried in order.
       if ((sEnvBrowser != null) && xCommonProv.isCommand(sEnvBrowser))
           return sEnvBrowser;

       for (int i=0; i<sBrowsers.length; i++) {
           if (xCommonProv.isCommand(sBrowsers[i]))
               return sBrowsers[i];
       } // for

       return "";
    }

    /**
     * Load specified help file in system default browser.
     *
     * @param sHelpFile Name of the help file to load, without extension.
     *        If empty, loads index.html file.
     *
     */
    public void trigger(String sHelpFile) {
        // An empty argument opens the index page.
        if (sHelpFile.equals(""))
            sHelpFile = "index";

        String sHelpPath = getHelpPath() + sFileSep + sHelpFile + ".html";
        File oHelpFile = new File(sHelpPath);

        // Only an existing regular file is opened. Otherwise the call returns without any message.
        if (!oHelpFile.isFile())
            return; // No messaging to user.

        String sHelpURL = xConverter.getFileURLFromSystemPath("", sHelpPath);
        String sOSName = System.getProperty("os.name");

        try {
            // Windows receives the plain system path, and other systems receive the file URL.
            if (sOSName.startsWith("Windows")) {
                xShell.execute(sHelpPath, "", SystemShellExecuteFlags.DEFAULTS);

            } else {
                xShell.execute(sHelpURL, "", SystemShellExecuteFlags.DEFAULTS);
            }
        } catch (com.sun.star.lang.IllegalArgumentException oException) {
            // Resume silently.
        } catch (SystemShellExecuteException oException) {
            // Resume silently.
        }
    }

}

package org.pelrarix.comp.thessalonica;

import com.sun.star.container.XHierarchicalNameAccess;
import com.sun.star.lang.IllegalArgumentException;
import com.sun.star.lang.Locale;
import com.sun.star.lang.XLocalizable;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.uno.AnyConverter;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import org.pelrarix.comp.thessalonica.helper.PropertyMap;
import org.pelrarix.comp.thessalonica.helper.ServiceBase;

/**
 * Reads the office configuration below a root node such as
 * "org.pelrarix.comp.thessalonica.Preferences/Converter/" (component, then nodes). The getters
 * take a section relative to the root ("ANSIText/Font/", "a/After/semicolon") and a key, and
 * give "", 0 or false where the root, the node or the key is missing. After setLocale the
 * localized values of that locale are read.
 */
public class RegistryAccess extends ServiceBase implements XRegistryAccess, XLocalizable {

    public static String aImplServiceName = "org.pelrarix.comp.thessalonica.RegistryAccess";
    public static String aImplName = "thessalonica.RegistryAccess";

    private XComponentContext xComponentContext = null;
    private XMultiComponentFactory xServiceManager = null;

    private String sRootPath = "";
    private Locale aLocale = null;
    private Object oRoot = null;

    public RegistryAccess(XComponentContext xContext) {
        xComponentContext = xContext;
        xServiceManager = xComponentContext.getServiceManager();
    }

    // The configuration service that opens the root node
    protected String getAccessService() {
        return "com.sun.star.configuration.ConfigurationAccess";
    }

    // Drops the trailing slashes of a path
    protected static String trimPath(String sPath) {
        while (sPath.endsWith("/")) {
            sPath = sPath.substring(0, sPath.length() - 1);
        }
        return sPath;
    }

    public void setRootInstance(String sRoot) {
        sRootPath = sRoot;
        oRoot = null;
        try {
            Object oProvider = xServiceManager.createInstanceWithContext(
                "com.sun.star.configuration.ConfigurationProvider", xComponentContext);
            XMultiServiceFactory xProvider = (XMultiServiceFactory) UnoRuntime.queryInterface(
                XMultiServiceFactory.class, oProvider);
            PropertyMap aArgs = new PropertyMap();
            aArgs.setProperty("nodepath", "/" + trimPath(sRoot));
            if (aLocale != null) {
                String sLocale = aLocale.Language;
                if (!aLocale.Country.equals("")) sLocale = sLocale + "-" + aLocale.Country;
                aArgs.setProperty("Locale", sLocale);
            }
            oRoot = xProvider.createInstanceWithArguments(getAccessService(), aArgs.toNamedValues());
        } catch (com.sun.star.uno.Exception | com.sun.star.uno.RuntimeException oException) {
            // A path that does not exist leaves no root
        }
    }

    public Object getRootInstance() {
        return oRoot;
    }

    // The value of sKey in the node at sSection below the root, or null
    protected Object getValue(String sSection, String sKey) {
        XHierarchicalNameAccess xRoot = (XHierarchicalNameAccess) UnoRuntime.queryInterface(
            XHierarchicalNameAccess.class, oRoot);
        String sPath = trimPath(sSection);
        sPath = sPath.equals("") ? sKey : sPath + "/" + sKey;
        try {
            if (xRoot != null && xRoot.hasByHierarchicalName(sPath)) {
                return xRoot.getByHierarchicalName(sPath);
            }
        } catch (com.sun.star.uno.Exception oException) {}
        return null;
    }

    public String getRegistryString(String sSection, String sKey) {
        try {
            return AnyConverter.toString(getValue(sSection, sKey));
        } catch (IllegalArgumentException oException) {
            return "";
        }
    }

    public short getRegistryFlag(String sSection, String sKey) {
        try {
            return AnyConverter.toShort(getValue(sSection, sKey));
        } catch (IllegalArgumentException oException) {
            return 0;
        }
    }

    public boolean getRegistryBool(String sSection, String sKey) {
        try {
            return AnyConverter.toBoolean(getValue(sSection, sKey));
        } catch (IllegalArgumentException oException) {
            return false;
        }
    }

    public int getRegistryInt(String sSection, String sKey) {
        try {
            return AnyConverter.toInt(getValue(sSection, sKey));
        } catch (IllegalArgumentException oException) {
            return 0;
        }
    }

    public double getRegistryDouble(String sSection, String sKey) {
        try {
            return AnyConverter.toDouble(getValue(sSection, sKey));
        } catch (IllegalArgumentException oException) {
            return 0;
        }
    }

    // XLocalizable: an open root is opened again in the new locale
    public void setLocale(Locale aNewLocale) {
        aLocale = aNewLocale;
        if (oRoot != null) setRootInstance(sRootPath);
    }

    public Locale getLocale() {
        return aLocale != null ? aLocale : new Locale();
    }
}

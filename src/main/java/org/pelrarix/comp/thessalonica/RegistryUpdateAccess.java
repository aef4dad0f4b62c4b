/*
 * Writes single configuration values under the same root node the read side opens, using the
 * update-access service in place of the read-only one. setRootInstance must be called first. Each
 * setter boxes its value and passes it to setValue, which finds the node, replaces the key and
 * commits at once.
 */
package org.pelrarix.comp.thessalonica;

import com.sun.star.container.XHierarchicalNameAccess;
import com.sun.star.container.XNameReplace;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.XChangesBatch;

/**
 * RegistryAccess that also writes: each setter writes the key and commits at once.
 */
public class RegistryUpdateAccess extends RegistryAccess implements XRegistryUpdateAccess {

    public static String aImplServiceName = "org.pelrarix.comp.thessalonica.RegistryUpdateAccess";
    public static String aImplName = "thessalonica.RegistryUpdateAccess";

    public RegistryUpdateAccess(XComponentContext xContext) {
        super(xContext);
    }

    /**
     * setRootInstance asks for this service, so the root it opens here can be written to.
     */
    protected String getAccessService() {
        return "com.sun.star.configuration.ConfigurationUpdateAccess";
    }

    // Writes sKey of the node at sSection and commits; a missing root, node or key writes nothing
    private void setValue(String sSection, String sKey, Object oValue) {
        Object oRoot = getRootInstance();
        // No root is open, either because setRootInstance was not called or because its path did
        // not exist, so nothing is written.
        if (oRoot == null) return;
        String sPath = trimPath(sSection);
        try {
            Object oNode = oRoot;
            // An empty section, once trailing slashes are dropped, means the key lies on the root
            // node itself.
            if (!sPath.equals("")) {
                XHierarchicalNameAccess xRoot = (XHierarchicalNameAccess) UnoRuntime.queryInterface(
                    XHierarchicalNameAccess.class, oRoot);
                oNode = xRoot.getByHierarchicalName(sPath);
            }
            XNameReplace xNode = (XNameReplace) UnoRuntime.queryInterface(XNameReplace.class, oNode);
            if (xNode != null) {
                // replaceByName only changes an existing key; a missing key throws, and the catch
                // below drops the write.
                xNode.replaceByName(sKey, oValue);
                XChangesBatch xBatch = (XChangesBatch) UnoRuntime.queryInterface(
                    XChangesBatch.class, oRoot);
                // The commit goes through the root object, which the configuration update access
                // offers as XChangesBatch, and covers the node below it.
                xBatch.commitChanges();
            }
        } catch (com.sun.star.uno.Exception oException) {}
    }

    public void setRegistryString(String sSection, String sKey, String sValue) {
        setValue(sSection, sKey, sValue);
    }

    public void setRegistryFlag(String sSection, String sKey, short iValue) {
        // Boxed as Short so that the stored value keeps the UNO short type that getRegistryFlag
        // reads back.
        setValue(sSection, sKey, Short.valueOf(iValue));
    }

    public void setRegistryInt(String sSection, String sKey, int iValue) {
        setValue(sSection, sKey, Integer.valueOf(iValue));
    }

    public void setRegistryDouble(String sSection, String sKey, double fValue) {
        setValue(sSection, sKey, Double.valueOf(fValue));
    }
}

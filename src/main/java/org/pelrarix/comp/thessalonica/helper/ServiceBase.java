package org.pelrarix.comp.thessalonica.helper;

import com.sun.star.lang.XServiceInfo;
import com.sun.star.lib.uno.helper.WeakBase;

/**
 * Base class of every Thessalonica service: a UNO object (XWeak and XTypeProvider from WeakBase)
 * whose XServiceInfo answers from the public static aImplName and aImplServiceName of the
 * class itself.
 */
public class ServiceBase extends WeakBase implements XServiceInfo {

    // Reads a public static String of the concrete class; a subclass's field hides its parent's
    private String getStaticName(String sField) {
        try {
            return (String) getClass().getField(sField).get(null);
        } catch (Exception oException) {
            return "";
        }
    }

    public String getImplementationName() {
        return getStaticName("aImplName");
    }

    public boolean supportsService(String sServiceName) {
        return sServiceName.equals(getStaticName("aImplServiceName"));
    }

    public String[] getSupportedServiceNames() {
        return new String[] { getStaticName("aImplServiceName") };
    }
}

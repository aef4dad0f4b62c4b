/*
 * Calls the extension's registration entry point with a recording registry key and checks that the
 * office creates each service named there, with the matching implementation name. It also checks
 * that the protocol handler of the second package can be created.
 */
package org.pelrarix.comp.thessalonica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.star.lang.XServiceInfo;
import com.sun.star.registry.XRegistryKey;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.pelrarix.comp.Thessalonica;

/**
 * Both extensions are installed in the office and every service they register can be created.
 */
public class RegistrationIT {

    @Test
    public void everyRegisteredServiceIsCreatedByTheOffice() throws Exception {
        // the keys __writeRegistryServiceInfo writes: /<implementation>/UNO/SERVICES, then the service
        List<String> aKeys = new ArrayList<String>();
        // A dynamic proxy stands in for the registry key: it records each createKey argument and
        // returns itself, so nested createKey calls are recorded too; other methods return null.
        XRegistryKey xKey = (XRegistryKey) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { XRegistryKey.class }, (oProxy, aMethod, aArgs) -> {
                if (aMethod.getName().equals("createKey")) aKeys.add((String) aArgs[0]);
                return aMethod.getName().equals("createKey") ? oProxy : null;
            });
        assertTrue(Thessalonica.__writeRegistryServiceInfo(xKey));
        // The 26 keys are 13 pairs of implementation path and service name, read two at a time
        // below.
        assertEquals(26, aKeys.size());
        for (int i = 0; i < aKeys.size(); i += 2) {
            // Drops the suffix and the leading slash, e.g. "/a.Impl/UNO/SERVICES" becomes
            // "a.Impl".
            String sImplementation = aKeys.get(i).replace("/UNO/SERVICES", "").substring(1);
            Object oService = Office.create(aKeys.get(i + 1));
            assertNotNull(aKeys.get(i + 1), oService);
            assertEquals(sImplementation, Office.query(XServiceInfo.class, oService).getImplementationName());
        }
        XServiceInfo xHandler = Office.create(XServiceInfo.class, "org.pelrarix.test.jarindex.ProtocolHandler");
        assertEquals("org.pelrarix.test.jarindex.ProtocolHandler", xHandler.getImplementationName());
        assertTrue(xHandler.supportsService("com.sun.star.frame.ProtocolHandler"));
    }
}

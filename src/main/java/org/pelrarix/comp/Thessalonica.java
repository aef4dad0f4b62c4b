/*
 * Acts as the entry point that the UNO Java loader calls through these two static method names.
 * One method hands back a factory for a requested implementation, and the other records the
 * implementations in a registry key. Both methods cover the same thirteen classes of the
 * thessalonica package, in the same order. Each class is identified by its public static aImplName
 * and aImplServiceName fields. No state is kept between calls, because both methods use only
 * locals and read the name fields at call time. A class added to one method must also be added to
 * the other, or it will be registered without a factory, or have a factory that is never
 * registered.
 */
package org.pelrarix.comp;

/**
 * Declares no fields or constructors, so all work happens in the two static methods.
 */
public class Thessalonica {
    /**
     * Returns a factory for the class whose aImplName equals implName exactly and
     * case-sensitively. FactoryHelper builds it from that class, its aImplServiceName, the service
     * manager and the registry key. The nested ifs form one else-if chain, so the first match wins
     * and later comparisons are skipped.
     */
    public static com.sun.star.lang.XSingleServiceFactory __getServiceFactory(
        String implName, 
        com.sun.star.lang.XMultiServiceFactory multiFactory, 
        com.sun.star.registry.XRegistryKey regKey)
        {
            // Stays null when no branch matches, and that null is what the method returns for an
            // unknown implementation name.
            com.sun.star.lang.XSingleServiceFactory xSingleServiceFactory = null;
            
            // implName is dereferenced here, so a null name throws NullPointerException instead of
            // returning null. The comparisons run in the same order as the registration list in
            // __writeRegistryServiceInfo.
            if (implName.equals(org.pelrarix.comp.thessalonica.RegistryAccess.aImplName)) {
                // FactoryHelper receives the Class object rather than an instance, and the factory
                // it returns creates RegistryAccess objects when asked.
                xSingleServiceFactory = com.sun.star.comp.loader.FactoryHelper.getServiceFactory(org.pelrarix.comp.thessalonica.RegistryAccess.class, org.pelrarix.comp.thessalonica.RegistryAccess.aImplServiceName, multiFactory, regKey);
            } else {
                if (implName.equals(org.pelrarix.comp.thessalonica.RegistryUpdateAccess.aImplName)) {
                    xSingleServiceFactory = com.sun.star.comp.loader.FactoryHelper.getServiceFactory(org.pelrarix.comp.thessalonica.RegistryUpdateAccess.class, org.pelrarix.comp.thessalonica.RegistryUpdateAccess.aImplServiceName, multiFactory, regKey);
                } else {
                    if (implName.equals(org.pelrarix.comp.thessalonica.CommonItemsProvider.aImplName)) {
                        // For example, implName "thessalonica.CommonItemsProvider" fails the
                        // RegistryAccess and RegistryUpdateAccess tests and matches here. It
                        // yields a factory for CommonItemsProvider under the service name
                        // "org.pelrarix.comp.thessalonica.CommonItemsProvider".
                        xSingleServiceFactory = com.sun.star.comp.loader.FactoryHelper.getServiceFactory(org.pelrarix.comp.thessalonica.CommonItemsProvider.class, org.pelrarix.comp.thessalonica.CommonItemsProvider.aImplServiceName, multiFactory, regKey);
                    } else {
                        if (implName.equals(org.pelrarix.comp.thessalonica.DialogAccess.aImplName)) {
                            xSingleServiceFactory = com.sun.star.comp.loader.FactoryHelper.getServiceFactory(org.pelrarix.comp.thessalonica.DialogAccess.class, org.pelrarix.comp.thessalonica.DialogAccess.aImplServiceName, multiFactory, regKey);
                        } else {
                            if (implName.equals(org.pelrarix.comp.thessalonica.FormatFactory.aImplName)) {
                                xSingleServiceFactory = com.sun.star.comp.loader.FactoryHelper.getServiceFactory(org.pelrarix.comp.thessalonica.FormatFactory.class, org.pelrarix.comp.thessalonica.FormatFactory.aImplServiceName, multiFactory, regKey);
                            } else {
                                if (implName.equals(org.pelrarix.comp.thessalonica.FormattedRangesProvider.aImplName)) {
                                    xSingleServiceFactory = com.sun.star.comp.loader.FactoryHelper.getServiceFactory(org.pelrarix.comp.thessalonica.FormattedRangesProvider.class, org.pelrarix.comp.thessalonica.FormattedRangesProvider.aImplServiceName, multiFactory, regKey);
                                } else {
                                    if (implName.equals(org.pelrarix.comp.thessalonica.HelpProvider.aImplName)) {
                                        xSingleServiceFactory = com.sun.star.comp.loader.FactoryHelper.getServiceFactory(org.pelrarix.comp.thessalonica.HelpProvider.class, org.pelrarix.comp.thessalonica.HelpProvider.aImplServiceName, multiFactory, regKey);                                    
                                    } else {
                                        if (implName.equals(org.pelrarix.comp.thessalonica.ConversionProvider.aImplName)) {
                                            xSingleServiceFactory = com.sun.star.comp.loader.FactoryHelper.getServiceFactory(org.pelrarix.comp.thessalonica.ConversionProvider.class, org.pelrarix.comp.thessalonica.ConversionProvider.aImplServiceName, multiFactory, regKey);                                    
                                        } else {
                                            if (implName.equals(org.pelrarix.comp.thessalonica.InformationProvider.aImplName)) {
                                                xSingleServiceFactory = com.sun.star.comp.loader.FactoryHelper.getServiceFactory(org.pelrarix.comp.thessalonica.InformationProvider.class, org.pelrarix.comp.thessalonica.InformationProvider.aImplServiceName, multiFactory, regKey);                                    
                                            } else {
                                                if (implName.equals(org.pelrarix.comp.thessalonica.KeyboardHandler.aImplName)) {
                                                    xSingleServiceFactory = com.sun.star.comp.loader.FactoryHelper.getServiceFactory(org.pelrarix.comp.thessalonica.KeyboardHandler.class, org.pelrarix.comp.thessalonica.KeyboardHandler.aImplServiceName, multiFactory, regKey);                                    
                                                } else {
                                                    if (implName.equals(org.pelrarix.comp.thessalonica.KeyboardManager.aImplName)) {
                                                        xSingleServiceFactory = com.sun.star.comp.loader.FactoryHelper.getServiceFactory(org.pelrarix.comp.thessalonica.KeyboardManager.class, org.pelrarix.comp.thessalonica.KeyboardManager.aImplServiceName, multiFactory, regKey);                                    
                                                    } else {
                                                        if (implName.equals(org.pelrarix.comp.thessalonica.ConversionManager.aImplName)) {
                                                            xSingleServiceFactory = com.sun.star.comp.loader.FactoryHelper.getServiceFactory(org.pelrarix.comp.thessalonica.ConversionManager.class, org.pelrarix.comp.thessalonica.ConversionManager.aImplServiceName, multiFactory, regKey);                                    
                                                        } else {
                                                            if (implName.equals(org.pelrarix.comp.thessalonica.ProtocolHandler.aImplName)) {
                    // This is the last test in the chain. If ProtocolHandler does not match
                    // either, no else follows and the variable keeps its null.
                    xSingleServiceFactory = com.sun.star.comp.loader.FactoryHelper.getServiceFactory(org.pelrarix.comp.thessalonica.ProtocolHandler.class, org.pelrarix.comp.thessalonica.ProtocolHandler.aImplServiceName, multiFactory, regKey);
                                                            }
                                                        }           
                                                    }           
                                                }           
                                            }           
                                        }           
                                    }           
                                }           
                            }           
                        }
                    }
                }
            }
        
            // A null result here means none of the thirteen implementation names matched.
            return xSingleServiceFactory;
        }

    /**
     * Writes the implementation name and service name of each of the thirteen classes into regKey,
     * in the same order as the factory chain. It returns true only if every write reports success.
     */
    public static boolean __writeRegistryServiceInfo(com.sun.star.registry.XRegistryKey regKey) {
        // The && chain short-circuits. If, say, the fourth write (DialogAccess) returns false, the
        // nine entries after it are never written and the method returns false. This method does
        // not remove the entries already written before the failure.
        return 
            com.sun.star.comp.loader.FactoryHelper.writeRegistryServiceInfo(org.pelrarix.comp.thessalonica.RegistryAccess.aImplName, org.pelrarix.comp.thessalonica.RegistryAccess.aImplServiceName, regKey)
             && com.sun.star.comp.loader.FactoryHelper.writeRegistryServiceInfo(org.pelrarix.comp.thessalonica.RegistryUpdateAccess.aImplName, org.pelrarix.comp.thessalonica.RegistryUpdateAccess.aImplServiceName, regKey)
             && com.sun.star.comp.loader.FactoryHelper.writeRegistryServiceInfo(org.pelrarix.comp.thessalonica.CommonItemsProvider.aImplName, org.pelrarix.comp.thessalonica.CommonItemsProvider.aImplServiceName, regKey)
             && com.sun.star.comp.loader.FactoryHelper.writeRegistryServiceInfo(org.pelrarix.comp.thessalonica.DialogAccess.aImplName, org.pelrarix.comp.thessalonica.DialogAccess.aImplServiceName, regKey)
             && com.sun.star.comp.loader.FactoryHelper.writeRegistryServiceInfo(org.pelrarix.comp.thessalonica.FormatFactory.aImplName, org.pelrarix.comp.thessalonica.FormatFactory.aImplServiceName, regKey)
             && com.sun.star.comp.loader.FactoryHelper.writeRegistryServiceInfo(org.pelrarix.comp.thessalonica.FormattedRangesProvider.aImplName, org.pelrarix.comp.thessalonica.FormattedRangesProvider.aImplServiceName, regKey)
             && com.sun.star.comp.loader.FactoryHelper.writeRegistryServiceInfo(org.pelrarix.comp.thessalonica.HelpProvider.aImplName, org.pelrarix.comp.thessalonica.HelpProvider.aImplServiceName, regKey)
             && com.sun.star.comp.loader.FactoryHelper.writeRegistryServiceInfo(org.pelrarix.comp.thessalonica.ConversionProvider.aImplName, org.pelrarix.comp.thessalonica.ConversionProvider.aImplServiceName, regKey)
             && com.sun.star.comp.loader.FactoryHelper.writeRegistryServiceInfo(org.pelrarix.comp.thessalonica.InformationProvider.aImplName, org.pelrarix.comp.thessalonica.InformationProvider.aImplServiceName, regKey)
             && com.sun.star.comp.loader.FactoryHelper.writeRegistryServiceInfo(org.pelrarix.comp.thessalonica.KeyboardHandler.aImplName, org.pelrarix.comp.thessalonica.KeyboardHandler.aImplServiceName, regKey)
             && com.sun.star.comp.loader.FactoryHelper.writeRegistryServiceInfo(org.pelrarix.comp.thessalonica.KeyboardManager.aImplName, org.pelrarix.comp.thessalonica.KeyboardManager.aImplServiceName, regKey)
             && com.sun.star.comp.loader.FactoryHelper.writeRegistryServiceInfo(org.pelrarix.comp.thessalonica.ConversionManager.aImplName, org.pelrarix.comp.thessalonica.ConversionManager.aImplServiceName, regKey)
             && com.sun.star.comp.loader.FactoryHelper.writeRegistryServiceInfo(org.pelrarix.comp.thessalonica.ProtocolHandler.aImplName, org.pelrarix.comp.thessalonica.ProtocolHandler.aImplServiceName, regKey);
    }
}

/*
 * Hands out FormatDescriptor objects, each holding a sparse set of character properties (font
 * name, locale, height, weight, posture) that can be copied from, applied to, or tested against
 * any text range exposing XPropertySet. The factory recognises one child service name and builds a
 * fresh descriptor per call. A descriptor keeps its values in a PropertyMap built with
 * PropsComparator. Its setters store a key for a defined value and remove it for an undefined one,
 * so only present keys reach a range. The complex flag makes copy, apply and test use each
 * property name with "Complex" appended, and language names are turned into locales through a
 * CommonItemsProvider.
 */
package org.pelrarix.comp.thessalonica;

import com.sun.star.awt.FontSlant;
import com.sun.star.awt.FontWeight;
import com.sun.star.beans.NamedValue;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.UnknownPropertyException;
import com.sun.star.beans.XPropertySet;
import com.sun.star.lang.Locale;
import com.sun.star.lang.WrappedTargetException;
import com.sun.star.lang.XLocalizable;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import java.util.Comparator;

import org.pelrarix.comp.thessalonica.helper.PropertyMap;
import org.pelrarix.comp.thessalonica.helper.ServiceBase;

/** 
 * XMultiServiceFactory implementation for thessalonica.FormatDescriptor 
 */
public class FormatFactory extends ServiceBase
                                implements XMultiServiceFactory  {

    public static String aImplServiceName
            = "org.pelrarix.comp.thessalonica.FormatFactory";
    public static String aImplName
            = "thessalonica.FormatFactory";

    private XComponentContext xComponentContext = null;
    private XMultiComponentFactory xServiceManager = null;

    /**
     * The only service name the two create methods answer to; it matches
     * FormatDescriptor.aImplServiceName.
     */
    private static String sChildServiceName
            = "org.pelrarix.comp.thessalonica.FormatDescriptor";


    /** Creates a new instance of FormatFactory */
    public FormatFactory(XComponentContext xContext) {
        xComponentContext = xContext;
        xServiceManager = xComponentContext.getServiceManager();
    }


    public String[] getAvailableServiceNames() {

        String[] aAvailableServices = new String[1];
        aAvailableServices[0] = sChildServiceName;
        return aAvailableServices;
    }

    /**
     * Needs an exact, case-sensitive match; any other name yields null rather than an exception,
     * and a null name throws NullPointerException from equals.
     */
    public Object createInstance(String sServiceSpec) {
        if (sServiceSpec.equals(sChildServiceName)) {
            return new FormatDescriptor(xComponentContext);
        }
        return null;
    }

    /**
     * The arguments are ignored, so this behaves exactly like createInstance.
     */
    public Object createInstanceWithArguments(String sServiceSpec, Object[] aArgs) {
        if (sServiceSpec.equals(sChildServiceName)) {
            return new FormatDescriptor(xComponentContext);
        }
        return null;
    }

    /** Comparator used to sort the arrays containing property names and values.
     * It places the CharFontName property to the last place.
     */
    protected static class PropsComparator implements Comparator<String> {

        /**
         * Puts CharFontName after every other name and orders the rest with String.compareTo, e.g.
         * ("CharHeight", "CharFontName") gives -1 and ("CharFontName", "CharWeight") gives 1.
         */
        public int compare(String s1, String s2) {
            if (s1.equals(s2)) {
                return 0;
            } else if (s1.equals("CharFontName")) {
                return 1;
            } else if (s2.equals("CharFontName")) {
                return -1;
            } else {
                return s1.compareTo(s2);
            }
        }
    }


    /** Implementation of XFormatDescriptor and XLocalizable
     */
    protected static class FormatDescriptor extends ServiceBase
                            implements XFormatDescriptor, XLocalizable {

        public static String aImplServiceName
                = "org.pelrarix.comp.thessalonica.FormatDescriptor";
        public static String aImplName
                = "thessalonica.FormatDescriptor";

        private XComponentContext xComponentContext = null;
        private XMultiComponentFactory xServiceManager = null;
        private XCommonItemsProvider   xCommonProv = null;

        /**
         * Inclusive bounds checked by setPointSize; a size outside 5..96 clears the height instead
         * of being stored.
         */
        private final static float fMinPointSize = 5;
        private final static float fMaxPointSize = 96;

        private final static String sNoTextRange
                = "Wrong argument -- a valid swTextRange object is required";

        /**
         * Only keys present here are written by setFormat and checked by testFormat, so a missing
         * key means the property is left as it is.
         */
        private PropertyMap aFormatProps = null;
        private PropertyMap aFormatPropsDefault = null;

        /**
         * When true, copyFormat, setFormat and testFormat append "Complex" to each name, e.g.
         * CharHeight becomes CharHeightComplex, while the keys in aFormatProps keep the plain
         * names.
         */
        private boolean bIsComplex = false;

        /**
         * Tri-state values used by the italic and bold accessors; any short other than 1 or 0 is
         * treated like ATTR_UNKNOWN by the setters.
         */
        private final static short ATTR_TRUE = 1;
        private final static short ATTR_FALSE = 0;
        private final static short ATTR_UNKNOWN = 2;


         /** Creates a new instance of FormatDescriptor */
        public FormatDescriptor(XComponentContext xContext) {
            xComponentContext = xContext;
            xServiceManager = xComponentContext.getServiceManager();

            aFormatPropsDefault = new PropertyMap(new PropsComparator());
            aFormatProps = new PropertyMap(new PropsComparator());

            aFormatPropsDefault.setProperty("CharFontName", "(No changes)");
            aFormatPropsDefault.setProperty("CharLocale", null);
            aFormatPropsDefault.setProperty("CharHeight", new Float(0));
            aFormatPropsDefault.setProperty("CharWeight", new Float(FontWeight.DONTKNOW));
            aFormatPropsDefault.setProperty("CharPosture", FontSlant.DONTKNOW);

            try {
                // If creation fails, the exception is swallowed and xCommonProv may stay null, in
                // which case setLanguage does nothing and getLanguage returns "(No changes)".
                Object oCommonProv = xServiceManager.createInstanceWithContext(
                        "org.pelrarix.comp.thessalonica.CommonItemsProvider", xComponentContext);
                xCommonProv = (XCommonItemsProvider) UnoRuntime.queryInterface(
                        XCommonItemsProvider.class, oCommonProv);
            }
            catch (com.sun.star.uno.Exception oException) {

            }
        }

        /**
         * Stores the value unchecked, unlike setLanguage, which removes the key for its "(No
         * changes)" input.
         */
        public void setLocale(Locale aLocale) {
            aFormatProps.setProperty("CharLocale", aLocale);
        }

        public Locale getLocale() {
            Object aFormatLocale = aFormatProps.getProperty("CharLocale");
            // Returns null both when no locale is set and when the stored value is not a Locale.
            if (aFormatLocale instanceof Locale) {
                Locale aLocale = (Locale) aFormatLocale;
                return aLocale;
            } else {
                return null;
            }
        }

        public void setPointSize(float fNewPointSize) {
            // For example 12 is stored as Float 12.0, while 4.5 or 0 removes any earlier height.
            if ((fNewPointSize >= fMinPointSize) && (fNewPointSize <= fMaxPointSize)) {
                aFormatProps.setProperty("CharHeight", new Float(fNewPointSize));
            } else {
                if (aFormatProps.containsKey("CharHeight")) {
                    aFormatProps.remove("CharHeight");
                }
            }
        }

        public float getPointSize() {
            if (aFormatProps.containsKey("CharHeight")) {
                return ((Float) aFormatProps.getProperty("CharHeight")).floatValue();
            } else {
                // Zero stands for "no size set"; setPointSize never stores it because it is below
                // the minimum.
                return 0;
            }
        }

        public void setStringPointSize(String sNewPointSize) {
            float fNewPointSize = 0;
            try {
                // An unparsable string leaves 0, which setPointSize treats as out of range, so bad
                // input clears the height.
                fNewPointSize = (new Float(sNewPointSize)).floatValue();
            }
            catch (java.lang.NumberFormatException oException) {

            }
            setPointSize(fNewPointSize);
        }

        public String getStringPointSize() {
            float fPointSize = getPointSize();
            // Turns the "no size" zero into an empty string; a stored 12 comes back as "12.0".
            if (fPointSize == 0) {
                return "";
            } else {
                return (new Float(fPointSize)).toString();
            }
        }

        public void setFontName(String sNewFontName) {
            // The placeholder text in any letter case, or an empty string, clears the font name; a
            // null argument throws NullPointerException.
            if (sNewFontName.equalsIgnoreCase("(No changes)") || sNewFontName.equals("")) {
                if (aFormatProps.containsKey("CharFontName")) {
                    aFormatProps.remove("CharFontName");
                }
            } else {
                aFormatProps.setProperty("CharFontName", sNewFontName);
            }
        }

        public String getFontName() {
            if (aFormatProps.containsKey("CharFontName")) {
                return (String) aFormatProps.getProperty("CharFontName");
            } else {
                // Same placeholder that setFontName accepts as "clear", so the two round-trip.
                return "(No changes)";
            }
        }

        public void setItalic(short iNewItalic) {
            switch (iNewItalic) {
                case ATTR_TRUE:
                // ATTR_TRUE maps to ITALIC and ATTR_FALSE to NONE; every other value removes
                // CharPosture.
                aFormatProps.setProperty("CharPosture", FontSlant.ITALIC);
                    break;
                case ATTR_FALSE:
                aFormatProps.setProperty("CharPosture", FontSlant.NONE);
                    break;
                default:
                    if (aFormatProps.containsKey("CharPosture")) {
                        aFormatProps.remove("CharPosture");
                    }
                    break;
            }
        }

        public short getItalic() {
            if (aFormatProps.containsKey("CharPosture")) {
                FontSlant iSlant = (FontSlant) aFormatProps.getProperty("CharPosture");
                // OBLIQUE also counts as italic, so a range copied with an oblique posture reads
                // true even though setItalic would write ITALIC back; other slants such as
                // DONTKNOW read unknown.
                if (iSlant == FontSlant.ITALIC || iSlant == FontSlant.OBLIQUE) {
                    return ATTR_TRUE;
                } else if (iSlant == FontSlant.NONE) {
                    return ATTR_FALSE;
                } else {
                    return ATTR_UNKNOWN;
                }
            } else {
                return ATTR_UNKNOWN;
            }
        }

        /**
         * Bold is written as weight BOLD and not bold as NORMAL. Other values remove CharWeight.
         */
        public void setBold(short iNewBold) {
            switch (iNewBold) {
                case ATTR_TRUE:
                // FontWeight constants are floats; wrapping them in Float keeps the cast in
                // getBold valid.
                aFormatProps.setProperty("CharWeight", new Float(FontWeight.BOLD));
                    break;
                case ATTR_FALSE:
                aFormatProps.setProperty("CharWeight", new Float(FontWeight.NORMAL));
                    break;
                default:
                    if (aFormatProps.containsKey("CharWeight")) {
                        aFormatProps.remove("CharWeight");
                    }
                    break;
            }
        }

        /**
         * Only the listed weights map to true or false. A weight copied from a range outside this
         * set, such as DONTKNOW, reads as ATTR_UNKNOWN.
         */
        public short getBold() {
            if (aFormatProps.containsKey("CharWeight")) {
                // The cast assumes a Float, which holds for values stored by setBold.
                float fWeight = ((Float) aFormatProps.getProperty("CharWeight")).floatValue();
                if (fWeight == FontWeight.SEMIBOLD || fWeight == FontWeight.BOLD
                        || fWeight == FontWeight.ULTRABOLD || fWeight == FontWeight.BLACK) {
                    return ATTR_TRUE;
                } else if (fWeight == FontWeight.NORMAL || fWeight == FontWeight.THIN || fWeight == FontWeight.SEMILIGHT
                                          || fWeight == FontWeight.LIGHT || fWeight == FontWeight.ULTRALIGHT) {
                    return ATTR_FALSE;
                } else {
                    return ATTR_UNKNOWN;
                }
            } else {
                return ATTR_UNKNOWN;
            }
        }

        public void setLanguage(String sNewLanguage) {

            // Without a provider the call is a no-op, even for the "(No changes)" input.
            if (xCommonProv != null) {
                if (sNewLanguage.equalsIgnoreCase("(No changes)") || sNewLanguage.equals("")) {
                    if (aFormatProps.containsKey("CharLocale")) {
                        aFormatProps.remove("CharLocale");
                    }
                } else {
                    NamedValue[] aNamedLanguages = xCommonProv.getLanguageList();
                    // Names are matched exactly against the provider's list and the first hit
                    // wins; an unknown name leaves any existing locale untouched.
                    for (int i=0; i<aNamedLanguages.length; i++) {
                        if (sNewLanguage.equals(aNamedLanguages[i].Name)) {
                            aFormatProps.setProperty("CharLocale", aNamedLanguages[i].Value);
                            return;
                        }
                    }
                }
            }
        }

        public String getLanguage() {
            String sLanguage = "(No changes)";
            if (aFormatProps.containsKey("CharLocale")) {
                // The provider maps the stored locale back to a display name; without a provider
                // the placeholder is returned even if a locale is set.
                Locale oLocale = (Locale) aFormatProps.getProperty("CharLocale");
                if (xCommonProv != null) {
                    sLanguage = xCommonProv.getLanguageByLocale(oLocale);
                }
            }
            return sLanguage;
        }

        public void setComplex(boolean bComplex) {
            bIsComplex = bComplex;
        }

        public boolean getComplex() {
            return bIsComplex;
        }


        /**
         * Reads all five properties and overwrites each key, so after a full copy every key is
         * present even if a setter had removed it. If one read fails, the keys already copied stay
         * overwritten before IllegalArgumentException is thrown. With the complex flag, e.g.
         * CharFontNameComplex is stored under CharFontName.
         */
        public void copyFormat(Object oRange) throws com.sun.star.lang.IllegalArgumentException {
            XPropertySet xRangeProps = (XPropertySet) UnoRuntime.queryInterface(
                                                        XPropertySet.class, oRange);
            // The order of the property names is not important here
            String[] sCharProps = {"CharLocale", "CharFontName", "CharHeight",
                                   "CharWeight", "CharPosture"};

            if (xRangeProps != null) {
                for (int i=0; i<sCharProps.length; i++) {
                    String sTestProp = sCharProps[i];
                    if (bIsComplex) {
                        sTestProp = sTestProp.concat("Complex");
                    }
                    try {
                        aFormatProps.setProperty(sCharProps[i], 
                                                xRangeProps.getPropertyValue(sTestProp));
                    }
                    catch (Exception oException) {
                        throw new com.sun.star.lang.IllegalArgumentException(sNoTextRange);
                    }
                }
            } else {
                throw new com.sun.star.lang.IllegalArgumentException(sNoTextRange);
            }
        }

        public void setFormat(Object oRange) throws com.sun.star.lang.IllegalArgumentException {
            XPropertySet xRangeProps = (XPropertySet) UnoRuntime.queryInterface(
                                                        XPropertySet.class, oRange);
            // Only keys currently present are written, in the order toPropertyValues returns them.
            PropertyValue[] aProperties = aFormatProps.toPropertyValues();

            if (xRangeProps != null) {
                try {
                    for (int i=0; i<aProperties.length; i++) {
                        String sPropName = aProperties[i].Name;
                        if (bIsComplex) {
                            sPropName = sPropName.concat("Complex");
                        }
                        // A failure part way stops the loop, leaving the properties written so far
                        // applied to the range.
                        xRangeProps.setPropertyValue(sPropName, aProperties[i].Value);
                    }
                }
                catch (Exception oException) {
                    throw new com.sun.star.lang.IllegalArgumentException(sNoTextRange);
                }
            } else {
                throw new com.sun.star.lang.IllegalArgumentException(sNoTextRange);
            }
        }

        public boolean testFormat(Object oRange) throws com.sun.star.lang.IllegalArgumentException {
            XPropertySet xRangeProps = (XPropertySet) UnoRuntime.queryInterface(
                                                        XPropertySet.class, oRange);

            // With no keys set the loop body never runs and any range with XPropertySet passes.
            PropertyValue[] aProperties = aFormatProps.toPropertyValues();

            if (xRangeProps != null) {
                for (int i=0; i<aProperties.length; i++) {
                    try {
                        String sPropName = aProperties[i].Name;
                        if (bIsComplex) {
                            sPropName = sPropName.concat("Complex");
                        }
                        Object oRealVal = xRangeProps.getPropertyValue(sPropName);

                        // The first mismatching property ends the test with false; later
                        // properties are not read.
                        if (compareValues(aProperties[i].Value, oRealVal) != 0) {
                            return false;
                        }
                    }
                    catch (UnknownPropertyException oException) {
                        throw new com.sun.star.lang.IllegalArgumentException(sNoTextRange);
                    }
                    catch (WrappedTargetException oException) {
                        throw new com.sun.star.lang.IllegalArgumentException(sNoTextRange);
                    }
                }
                return true;   // All properties are tested
            } else {
                throw new com.sun.star.lang.IllegalArgumentException(sNoTextRange);
            }
        }

        /**
         * Only zero versus non-zero matters to testFormat. Locales are compared field by field:
         * the sum of absolute compareTo results is zero only when language, country and variant
         * are all equal. Other values fall back to equals.
         */
        private int compareValues(Object oVal1, Object oVal2) {

             // Can compare only simple properties but it's enough here
            if ((oVal1 instanceof Locale) && (oVal2 instanceof Locale)) {
                Locale aLocale1 = (Locale) oVal1;
                Locale aLocale2 = (Locale) oVal2;
                return Math.abs(aLocale1.Language.compareTo(aLocale2.Language))
                + Math.abs(aLocale1.Country.compareTo(aLocale2.Country))
                + Math.abs(aLocale1.Variant.compareTo(aLocale2.Variant));
            } else {
                if (oVal1.equals(oVal2)) {
                    return 0;
                } else {
                    return 1;
                }
            }
        }
    }


}

package org.pelrarix.comp.thessalonica.helper;

import java.util.Comparator;

/**
 * Orders the shown layout names: the name whose layout id is "Disabled" comes first, the others
 * in String order.
 */
public class LayoutComparator implements Comparator<String> {

    private PropertyMap aLayoutMap = null;

    // aLayoutMap maps each shown name to its layout id
    public LayoutComparator(PropertyMap aLayoutMap) {
        this.aLayoutMap = aLayoutMap;
    }

    public int compare(String s1, String s2) {
        boolean bDisabled1 = "Disabled".equals(aLayoutMap.get(s1));
        boolean bDisabled2 = "Disabled".equals(aLayoutMap.get(s2));
        if (bDisabled1 != bDisabled2) {
            return bDisabled1 ? -1 : 1;
        }
        return s1.compareTo(s2);
    }
}

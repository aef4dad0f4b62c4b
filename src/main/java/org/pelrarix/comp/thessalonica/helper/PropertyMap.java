package org.pelrarix.comp.thessalonica.helper;

import com.sun.star.beans.NamedValue;
import com.sun.star.beans.PropertyValue;
import com.sun.star.uno.Any;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A map of property names to values, sorted by name (or by the given comparator), that converts
 * from and to the UNO NamedValue and PropertyValue sequences.
 */
public class PropertyMap extends TreeMap<String, Object> {

    public PropertyMap() {
        super();
    }

    public PropertyMap(Comparator<String> aComparator) {
        super(aComparator);
    }

    /**
     * Takes NamedValue and PropertyValue entries (as they come, or wrapped in an Any); other
     * entries are skipped. A null array gives an empty map.
     */
    public PropertyMap(Object[] aValues) {
        super();
        if (aValues == null) return;
        for (int i = 0; i < aValues.length; i++) {
            Object oValue = aValues[i] instanceof Any ? ((Any) aValues[i]).getObject() : aValues[i];
            if (oValue instanceof NamedValue) {
                put(((NamedValue) oValue).Name, ((NamedValue) oValue).Value);
            } else if (oValue instanceof PropertyValue) {
                put(((PropertyValue) oValue).Name, ((PropertyValue) oValue).Value);
            }
        }
    }

    public void setProperty(String sName, Object oValue) {
        put(sName, oValue);
    }

    public Object getProperty(String sName) {
        return get(sName);
    }

    public NamedValue[] toNamedValues() {
        NamedValue[] aNamedValues = new NamedValue[size()];
        int i = 0;
        for (Map.Entry<String, Object> aEntry : entrySet()) {
            aNamedValues[i++] = new NamedValue(aEntry.getKey(), aEntry.getValue());
        }
        return aNamedValues;
    }

    public PropertyValue[] toPropertyValues() {
        PropertyValue[] aPropValues = new PropertyValue[size()];
        int i = 0;
        for (Map.Entry<String, Object> aEntry : entrySet()) {
            aPropValues[i] = new PropertyValue();
            aPropValues[i].Name = aEntry.getKey();
            aPropValues[i++].Value = aEntry.getValue();
        }
        return aPropValues;
    }
}

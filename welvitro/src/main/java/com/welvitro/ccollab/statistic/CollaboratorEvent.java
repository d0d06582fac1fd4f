/*
 * Subclasses give a name and mark public zero-argument getters with the annotation. getProperties
 * reads those getters by reflection into a map keyed by the annotation's name, and toString joins
 * the name and that map, as in "Login {count=1}".
 */
package com.welvitro.ccollab.statistic;

import com.welvitro.statistic.StatisticCollectionSystemEventProperty;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;

/**
 * A usage-statistics event: its name and the values of its getters marked with
 * {@link StatisticCollectionSystemEventProperty}.
 */
public abstract class CollaboratorEvent {

    public abstract String getName();

    /**
     * @return the reported values by their labels, sorted by label.
     */
    public Map<String, Object> getProperties() {
        Map<String, Object> properties = new TreeMap<String, Object>();
        // getMethods includes inherited public methods; if two getters share a label the later one
        // found wins, and Java gives getMethods no fixed order.
        for (Method method : getClass().getMethods()) {
            StatisticCollectionSystemEventProperty property = method.getAnnotation(StatisticCollectionSystemEventProperty.class);
            if (property == null || method.getParameterTypes().length != 0) {
                continue;
            }
            try {
                properties.put(property.name(), method.invoke(this));
            } catch (IllegalAccessException e) {
                // A failing getter leaves its failure's text as the value, so the other values are
                // still reported.
                properties.put(property.name(), e.toString());
            } catch (InvocationTargetException e) {
                properties.put(property.name(), e.getCause().toString());
            }
        }
        return properties;
    }

    @Override
    public String toString() {
        return getName() + " " + getProperties();
    }
}

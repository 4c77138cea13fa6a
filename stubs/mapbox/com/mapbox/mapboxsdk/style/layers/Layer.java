// Stand-in for the Mapbox Maps SDK's style Layer (the SDK is a native renderer that cannot run on
// a JVM): an id, the source it draws and its properties by name.
package com.mapbox.mapboxsdk.style.layers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Layer {

    private final String id;
    private final String sourceId;
    private final Map<String, PropertyValue<?>> properties = new LinkedHashMap<>();

    protected Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() {
        return id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> value : values) {
            properties.put(value.name, value);
        }
    }

    public Layer withProperties(PropertyValue<?>... values) {
        setProperties(values);
        return this;
    }

    /** The property of that name; its value is null when it was never set. */
    public PropertyValue<?> getProperty(String name) {
        PropertyValue<?> value = properties.get(name);
        return value != null ? value : new PropertyValue<>(name, null);
    }

    @SuppressWarnings("unchecked")
    public PropertyValue<String> getVisibility() {
        PropertyValue<?> value = properties.get("visibility");
        return value != null ? (PropertyValue<String>) value : new PropertyValue<>("visibility", Property.VISIBLE);
    }
}

package com.zoho.trident.lucene;

/**
 * A holder for the lucene indexable values of property and its respective value.
 */
public class ZMailIndexData {

    /**
     * Nothing here checks that the untyped value suits the property's field type.
     */
    private final ZMailProperty property;
    private final Object value;

    public ZMailIndexData(ZMailProperty property, Object value) {
        this.property = property;
        this.value = value;
    }

    public ZMailProperty getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }
}

/* Stand-in for the Paper API's org.bukkit.attribute.AttributeInstance: a base value, no modifiers. */
package org.bukkit.attribute;

public class AttributeInstance {
    private double base;

    public AttributeInstance(Attribute attribute) { this.base = attribute.defaultValue(); }

    public double getValue() { return base; }
}

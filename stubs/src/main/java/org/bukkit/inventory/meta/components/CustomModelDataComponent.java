/* Stand-in for the Paper API's org.bukkit.inventory.meta.components.CustomModelDataComponent. */
package org.bukkit.inventory.meta.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.bukkit.Color;

/**
 * Only the float and string lists are reachable in this stub; Paper's component also has getters
 * and setters for flags and colors.
 */
public class CustomModelDataComponent {
    private List<Float> floats = new ArrayList<>();
    private List<Boolean> flags = new ArrayList<>();
    private List<String> strings = new ArrayList<>();
    private List<Color> colors = new ArrayList<>();

    public List<Float> getFloats() { return List.copyOf(floats); }
    public void setFloats(List<Float> v) { floats = new ArrayList<>(v); }
    public List<String> getStrings() { return List.copyOf(strings); }
    public void setStrings(List<String> v) { strings = new ArrayList<>(v); }

    /** Stand-in: a copy. */
    public CustomModelDataComponent copy() {
        CustomModelDataComponent c = new CustomModelDataComponent();
        c.floats = new ArrayList<>(floats); c.flags = new ArrayList<>(flags);
        c.strings = new ArrayList<>(strings); c.colors = new ArrayList<>(colors);
        return c;
    }

    @Override public boolean equals(Object o) {
        return o instanceof CustomModelDataComponent c && c.floats.equals(floats) && c.flags.equals(flags)
                && c.strings.equals(strings) && c.colors.equals(colors);
    }
    @Override public int hashCode() { return Objects.hash(floats, flags, strings, colors); }
}

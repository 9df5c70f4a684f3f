/* Stand-in for the Paper API's org.bukkit.entity.TextDisplay. */
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Color;
import org.bukkit.Location;

public class TextDisplay extends Display {

    public TextDisplay(Location at) { super(EntityType.TEXT_DISPLAY, at); }

    /**
     * These three setters store nothing in this stub, unlike Paper, where they change the
     * display's text, background and shadow.
     */
    public void text(Component c) { }
    public void setBackgroundColor(Color c) { }
    public void setShadowed(boolean b) { }
}

/* Stand-in for the Paper API's org.bukkit.entity.TextDisplay. */
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Color;
import org.bukkit.Location;

public class TextDisplay extends Display {
    public enum TextAlignment { CENTER, LEFT, RIGHT }

    private Component text = Component.empty();
    private Color background;
    private boolean shadowed, seeThrough, defaultBackground;
    private int lineWidth = 200;
    private byte opacity = -1;
    private TextAlignment alignment = TextAlignment.CENTER;

    public TextDisplay(Location at) { super(EntityType.TEXT_DISPLAY, at); }

    public Component text() { return text; }
    public void text(Component c) { text = c == null ? Component.empty() : c; }
    public Color getBackgroundColor() { return background; }
    public void setBackgroundColor(Color c) { background = c; }
    public boolean isShadowed() { return shadowed; }
    public void setShadowed(boolean b) { shadowed = b; }
    public boolean isSeeThrough() { return seeThrough; }
    public void setSeeThrough(boolean b) { seeThrough = b; }
    public boolean isDefaultBackground() { return defaultBackground; }
    public void setDefaultBackground(boolean b) { defaultBackground = b; }
    public int getLineWidth() { return lineWidth; }
    public void setLineWidth(int w) { lineWidth = w; }
    public byte getTextOpacity() { return opacity; }
    public void setTextOpacity(byte o) { opacity = o; }
    public TextAlignment getAlignment() { return alignment; }
    public void setAlignment(TextAlignment a) { alignment = a; }
}

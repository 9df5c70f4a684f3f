/* Stand-in for the Paper API's org.bukkit.entity.Display: the shared display-entity settings. */
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.util.Transformation;

public class Display extends Entity {
    public enum Billboard { FIXED, VERTICAL, CENTER }

    public static final class Brightness {
        public Brightness(int blockLight, int skyLight) {
            if (blockLight < 0 || blockLight > 15 || skyLight < 0 || skyLight > 15) throw new IllegalArgumentException("Light must be 0-15");
        }
    }

    public Display(EntityType type, Location at) { super(type, at); }

    /**
     * These setters ignore their arguments in this stub, while Paper applies each one to the
     * display.
     */
    public void setTransformation(Transformation t) { }
    public void setBillboard(Billboard b) { }
    public void setBrightness(Brightness b) { }
    public void setGlowColorOverride(Color c) { }
    public void setInterpolationDelay(int t) { }
    public void setInterpolationDuration(int t) { }
    public void setViewRange(float r) { }
}

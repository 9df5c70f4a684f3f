/* Stand-in for the Paper API's org.bukkit.entity.Display: the shared display-entity settings. */
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Display extends Entity {
    public enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    public static final class Brightness {
        private final int block, sky;

        public Brightness(int blockLight, int skyLight) {
            if (blockLight < 0 || blockLight > 15 || skyLight < 0 || skyLight > 15) throw new IllegalArgumentException("Light must be 0-15");
            block = blockLight; sky = skyLight;
        }
        public int getBlockLight() { return block; }
        public int getSkyLight() { return sky; }
    }

    private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
    private Billboard billboard = Billboard.FIXED;
    private Brightness brightness;
    private Color glowColor;
    private int interpolationDelay, interpolationDuration, teleportDuration;
    private float viewRange = 1f, shadowRadius, shadowStrength = 1f;

    public Display(EntityType type, Location at) { super(type, at); }

    public Transformation getTransformation() { return transformation; }
    public void setTransformation(Transformation t) { transformation = t; }
    public Billboard getBillboard() { return billboard; }
    public void setBillboard(Billboard b) { billboard = b; }
    public Brightness getBrightness() { return brightness; }
    public void setBrightness(Brightness b) { brightness = b; }
    public Color getGlowColorOverride() { return glowColor; }
    public void setGlowColorOverride(Color c) { glowColor = c; }
    public int getInterpolationDelay() { return interpolationDelay; }
    public void setInterpolationDelay(int t) { interpolationDelay = t; }
    public int getInterpolationDuration() { return interpolationDuration; }
    public void setInterpolationDuration(int t) { interpolationDuration = t; }
    public int getTeleportDuration() { return teleportDuration; }
    public void setTeleportDuration(int t) { teleportDuration = t; }
    public float getViewRange() { return viewRange; }
    public void setViewRange(float r) { viewRange = r; }
    public float getShadowRadius() { return shadowRadius; }
    public void setShadowRadius(float r) { shadowRadius = r; }
    public float getShadowStrength() { return shadowStrength; }
    public void setShadowStrength(float s) { shadowStrength = s; }
}

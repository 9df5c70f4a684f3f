/* Stand-in for the Paper API's org.bukkit.util.Transformation (display entity transform). */
package org.bukkit.util;

import org.joml.AxisAngle4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Transformation {
    private final Vector3f translation, scale;
    private final Quaternionf leftRotation, rightRotation;

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = new Vector3f(translation); this.leftRotation = new Quaternionf(leftRotation);
        this.scale = new Vector3f(scale); this.rightRotation = new Quaternionf(rightRotation);
    }

    public Transformation(Vector3f translation, AxisAngle4f leftRotation, Vector3f scale, AxisAngle4f rightRotation) {
        this(translation, new Quaternionf(leftRotation), scale, new Quaternionf(rightRotation));
    }

    @Override public boolean equals(Object o) {
        return o instanceof Transformation t && t.translation.equals(translation) && t.scale.equals(scale)
                && t.leftRotation.equals(leftRotation) && t.rightRotation.equals(rightRotation);
    }
    /**
     * Leaves both rotations out of the hash, unlike Bukkit's Transformation, which hashes all four
     * parts; equal objects still hash alike.
     */
    @Override public int hashCode() { return translation.hashCode() * 31 + scale.hashCode(); }
    @Override public String toString() { return "Transformation{t=" + translation + ",l=" + leftRotation + ",s=" + scale + ",r=" + rightRotation + "}"; }
}

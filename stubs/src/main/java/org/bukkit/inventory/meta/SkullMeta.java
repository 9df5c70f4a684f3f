/* Stand-in for the Paper API's org.bukkit.inventory.meta.SkullMeta: the owner of a player head. */
package org.bukkit.inventory.meta;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.UUID;
import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {
    private UUID owner;
    private String ownerName;

    public boolean setOwningPlayer(OfflinePlayer p) {
        owner = p == null ? null : p.getUniqueId();
        ownerName = p == null ? null : p.getName();
        return true;
    }

    @Override protected boolean extraEquals(ItemMeta m) {
        return super.extraEquals(m) && Objects.equals(((SkullMeta) m).owner, owner);
    }

    /**
     * Stub-only stream form: an empty string stands for null, so an owner name that is empty reads
     * back as null.
     */
    @Override public void write(DataOutputStream out) throws IOException {
        super.write(out);
        out.writeUTF(owner == null ? "" : owner.toString());
        out.writeUTF(ownerName == null ? "" : ownerName);
    }
    @Override public void read(DataInputStream in) throws IOException {
        super.read(in);
        String id = in.readUTF(), name = in.readUTF();
        owner = id.isEmpty() ? null : UUID.fromString(id);
        ownerName = name.isEmpty() ? null : name;
    }
}

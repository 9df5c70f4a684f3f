package com.ixvenix.economy.bank.site;

import static com.ixvenix.economy.bank.site.SitePlan.Action.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import com.ixvenix.economy.bank.site.SitePlan.Mode;
import com.ixvenix.economy.bank.site.SitePlan.Place;
import org.junit.jupiter.api.Test;

/** The rules the site and the warp rest on: SitePlan, WarpRules and the .bhs reader. */
class SiteRulesTest {
    static final Place OWN = new Place(Mode.WORLD, "botched_bank", -58, 40, -58, null);
    static final Place HUB = new Place(Mode.HUB, "hub", 0, 50, 0, "main");
    static final Place HERE = new Place(Mode.CUSTOM, "world", 36, 64, 39, null);

    @Test
    void decideTakesHubThenSavedThenZonesThenOwnWorld() {
        var d = SitePlan.decide(HERE, "branch", true, HUB, true, OWN, true);
        assertEquals(BUILD, d.action());
        assertEquals(HUB, d.target());
        assertTrue(d.clearOld());
        assertEquals(KEEP, SitePlan.decide(HUB, "branch", false, HUB, true, OWN, true).action());
        d = SitePlan.decide(HERE, "branch", true, null, true, OWN, true);
        assertEquals(KEEP, d.action());
        assertEquals(HERE, d.target());
        d = SitePlan.decide(HERE, "gilded", false, null, true, OWN, true);
        assertEquals(REBUILD, d.action());
        assertEquals("branch", d.design());
        d = SitePlan.decide(null, null, true, null, true, OWN, true);
        assertEquals(ADOPT, d.action());
        assertEquals(Mode.ZONES, d.target().mode());
        d = SitePlan.decide(null, null, false, null, true, OWN, true);
        assertEquals(BUILD, d.action());
        assertEquals(OWN, d.target());
        assertFalse(d.clearOld());
        assertEquals(NONE, SitePlan.decide(null, null, false, null, false, OWN, true).action());
        assertFalse(SitePlan.inBox(1, 1, 1, null));
        assertTrue(SitePlan.inBox(1, 1, 1, new int[] {0, 0, 0, 1, 1, 1}));
        assertFalse(SitePlan.fits(116, 63, 116, 116, 64, 116));
    }

    @Test
    void warpRulesCooldownCombatBypassAndRounding() {
        WarpRules r = new WarpRules();
        UUID a = UUID.randomUUID();
        assertEquals(WarpRules.Verdict.OK, r.check(a, 0, 60_000, 15_000, false).verdict());
        r.warped(a, 1_000);
        var c = r.check(a, 1_001, 60_000, 15_000, false);
        assertEquals(WarpRules.Verdict.COOLDOWN, c.verdict());
        assertEquals(60, c.secondsLeft());
        assertEquals(1, r.check(a, 60_999, 60_000, 15_000, false).secondsLeft());
        assertEquals(WarpRules.Verdict.OK, r.check(a, 61_000, 60_000, 15_000, false).verdict());
        r.fought(a, 50_000);
        c = r.check(a, 50_500, 60_000, 15_000, false);
        assertEquals(WarpRules.Verdict.IN_COMBAT, c.verdict());
        assertEquals(15, c.secondsLeft());
        assertEquals(WarpRules.Verdict.OK, r.check(a, 50_500, 60_000, 15_000, true).verdict());
        assertTrue(r.hurtSince(a, 50_000));
        assertFalse(r.hurtSince(a, 50_001));
        r.hurt(a, 70_000);
        assertTrue(r.hurtSince(a, 60_000));
        assertEquals(WarpRules.Verdict.OK, r.check(a, 70_000, 60_000, 15_000, false).verdict());
        assertFalse(WarpRules.moved(0, 64, 0, 0.2, 64, 0.2));
        assertTrue(WarpRules.moved(0, 64, 0, 1, 64, 0));
    }

    @Test
    void schematicReadsTheBundledBranchAndRefusesBrokenFiles() throws IOException {
        Schematic s;
        try (InputStream in = SiteRulesTest.class.getResourceAsStream("/bank/branch.bhs")) {
            s = Schematic.read(in);
        }
        assertEquals(9 * 5 * 9, s.volume());
        assertEquals(s.volume(), s.data.length);
        assertEquals("minecraft:ender_chest", s.palette[s.data[4 + 7 * 9 + 9 * 9]].replaceAll("\\[.*", ""));
        assertEquals(1, Schematic.read(bhs(0x42485331, 1, 1, 1, 1, 0)).volume());
        for (byte[] bad : new byte[][] {
                bhs(0x42485332, 1, 1, 1, 1, 0).readAllBytes(),   // not BHS1
                bhs(0x42485331, 1, -1, 1, 1, 0).readAllBytes(),  // negative size
                bhs(0x42485331, 1, 1, 2, 1, 0).readAllBytes(),   // one block short
                bhs(0x42485331, 1, 1, 1, 1, 1).readAllBytes(),   // index past the palette
                bhs(0x42485331, 1, 1, 1, 3, 0).readAllBytes(),   // palette cut short
                new byte[] {0x42, 0x48}}) {
            assertThrows(IOException.class, () -> Schematic.read(new ByteArrayInputStream(bad)));
        }
    }

    /** A .bhs with the given magic and size, n palette entries "air" and one block index. */
    private static InputStream bhs(int magic, int sx, int sy, int sz, int n, int index) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(magic);
        d.writeInt(sx);
        d.writeInt(sy);
        d.writeInt(sz);
        d.writeInt(n);
        d.writeUTF("air");
        d.writeInt(index);
        return new ByteArrayInputStream(b.toByteArray());
    }
}

/* Stand-in for the Paper API's io.papermc.paper.scoreboard.numbers.FixedFormat: fixed text instead of the number. */
package io.papermc.paper.scoreboard.numbers;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public interface FixedFormat extends NumberFormat {
    Component component();

    @Override default String render(int score) { return PlainTextComponentSerializer.plainText().serialize(component()); }
}

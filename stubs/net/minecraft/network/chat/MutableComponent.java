// Stand-in for the game's MutableComponent: text, one style and the siblings appended to it. Siblings
// without a style of their own take their parent's, as in the game.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private ChatFormatting style;

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        style = format;
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text);
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    /** The text as the stand-in console shows it: {style} where a style begins, {reset} where it ends. */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        show(out, null, null);
        return out.toString();
    }

    private ChatFormatting show(StringBuilder out, ChatFormatting inherited, ChatFormatting shown) {
        ChatFormatting own = style != null ? style : inherited;
        if (!text.isEmpty() && own != shown) {
            out.append('{').append((own == null ? ChatFormatting.RESET : own).name().toLowerCase(Locale.ROOT)).append('}');
            shown = own;
        }
        out.append(text);
        for (Component sibling : siblings) shown = ((MutableComponent) sibling).show(out, own, shown);
        return shown;
    }
}

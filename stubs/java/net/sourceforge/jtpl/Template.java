// Small replacement for the jtpl template engine (net.sourceforge.jtpl): variables, nested blocks, parse/assign/out.
package net.sourceforge.jtpl;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text template with variables and blocks.
 * <ul>
 * <li>Variables are written <code>{name}</code> (letters, digits, '_'); they are filled when the
 * block that holds them is parsed, and an unassigned one becomes empty text. Other braces (CSS,
 * script, <code>{%= key %}</code>) are left as they are.</li>
 * <li>Blocks are written <code>&lt;!-- BEGIN: name --&gt; ... &lt;!-- END: name --&gt;</code> and
 * may nest. The whole text is an implicit top block. {@link #parse(String)} takes a dotted path
 * from the top ("a", "a.b"); each call renders the block once more and appends it to what the
 * block has collected, and a parent takes in (and clears) what its children collected when it is
 * parsed. A block that is never parsed leaves nothing.</li>
 * <li>{@link #out()} renders the top block and returns the text.</li>
 * </ul>
 */
public class Template {

    private static final Pattern TAG = Pattern.compile("<!--\\s*(BEGIN|END)\\s*:\\s*([\\w.-]+)\\s*-->");
    private static final Pattern VARIABLE = Pattern.compile("\\{([\\p{L}\\p{N}_]+)\\}");

    private final Block mTop;
    private final Map<String, String> mVariables = new HashMap<String, String>();

    public Template(Reader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        int read;
        while ((read = reader.read(buffer)) != -1) {
            text.append(buffer, 0, read);
        }
        reader.close();
        mTop = build(text.toString());
    }

    /** Sets a variable; null counts as empty text. */
    public void assign(String name, String value) {
        mVariables.put(name, value == null ? "" : value);
    }

    /**
     * Renders the block at the dotted path (from the top; a leading "main." is also taken) with the
     * variables as they are now. An unknown path is ignored.
     */
    public void parse(String blockPath) {
        Block block = find(blockPath);
        if (block != null) {
            block.parse(mVariables);
        }
    }

    /** Renders the top block and returns the text. */
    public String out() {
        mTop.parse(mVariables);
        String result = mTop.parsed.toString();
        mTop.parsed.setLength(0);
        return result;
    }

    private Block find(String blockPath) {
        Block block = findFrom(mTop, blockPath);
        if (block == null && blockPath.startsWith("main.")) {
            block = findFrom(mTop, blockPath.substring("main.".length()));
        }
        return block;
    }

    private static Block findFrom(Block start, String blockPath) {
        Block block = start;
        for (String name : blockPath.split("\\.")) {
            block = block.children.get(name);
            if (block == null) {
                return null;
            }
        }
        return block;
    }

    private static Block build(String text) throws IOException {
        Block top = new Block("");
        List<Block> open = new ArrayList<Block>();
        open.add(top);
        Matcher matcher = TAG.matcher(text);
        int position = 0;
        while (matcher.find()) {
            Block current = open.get(open.size() - 1);
            current.parts.add(text.substring(position, matcher.start()));
            position = matcher.end();
            String name = matcher.group(2);
            if (matcher.group(1).equals("BEGIN")) {
                Block child = new Block(name);
                current.parts.add(child);
                current.children.put(name, child);
                open.add(child);
            } else {
                if (open.size() == 1 || !current.name.equals(name)) {
                    throw new IOException("template: END of block '" + name + "' does not close the open block '" + current.name + "'");
                }
                open.remove(open.size() - 1);
            }
        }
        if (open.size() > 1) {
            throw new IOException("template: block '" + open.get(open.size() - 1).name + "' has no END");
        }
        top.parts.add(text.substring(position));
        return top;
    }

    /** A block: text pieces and child blocks in order, plus what its parse calls collected. */
    private static class Block {
        final String name;
        final List<Object> parts = new ArrayList<Object>();
        final Map<String, Block> children = new HashMap<String, Block>();
        final StringBuilder parsed = new StringBuilder();

        Block(String name) {
            this.name = name;
        }

        void parse(Map<String, String> variables) {
            for (Object part : parts) {
                if (part instanceof Block) {
                    Block child = (Block) part;
                    parsed.append(child.parsed);
                    child.parsed.setLength(0);
                } else {
                    Matcher matcher = VARIABLE.matcher((String) part);
                    while (matcher.find()) {
                        String value = variables.get(matcher.group(1));
                        matcher.appendReplacement(parsed, Matcher.quoteReplacement(value == null ? "" : value));
                    }
                    matcher.appendTail(parsed);
                }
            }
        }
    }
}

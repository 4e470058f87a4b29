// Stand-in for Brigadier's CommandDispatcher (stubs/): a small working command tree.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike Brigadier's dispatcher, this stub has no separate parse step, redirects, forks, result
 * consumer, suggestions or usage listing; execute parses and runs in one backtracking walk.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /**
     * Runs the one command the whole input names (without a leading slash). Literals win over
     * arguments for the same word; nodes whose requirement fails for the source are invisible.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Attempt attempt = new Attempt();
        Match<S> match = walk(root, input, 0, new LinkedHashMap<>(), source, attempt);
        if (match == null) {
            if (attempt.error != null) throw attempt.error;
            String message = attempt.consumed ? "Unknown or incomplete command" : "Unknown command";
            throw new CommandSyntaxException(() -> message, input, attempt.deepest);
        }
        return match.node.getCommand().run(new CommandContext<>(source, match.arguments));
    }

    private record Match<S>(CommandNode<S> node, Map<String, Object> arguments) {}

    private static final class Attempt {
        CommandSyntaxException error;
        boolean consumed;
        int deepest;
    }

    private Match<S> walk(CommandNode<S> node, String input, int cursor, Map<String, Object> arguments,
                          S source, Attempt attempt) {
        attempt.deepest = Math.max(attempt.deepest, cursor);
        if (cursor >= input.length() && node != root) {
            return node.getCommand() != null ? new Match<>(node, arguments) : null;
        }
        int start = cursor;
        if (node != root) {
            // A separator must be followed by something, as in Brigadier ("cmd " is not "cmd").
            if (input.charAt(cursor) != ' ' || cursor + 1 >= input.length()) return null;
            start = cursor + 1;
        }
        int wordEnd = input.indexOf(' ', start);
        String word = input.substring(start, wordEnd < 0 ? input.length() : wordEnd);
        List<CommandNode<S>> candidates = new ArrayList<>();
        CommandNode<S> literal = node.getChild(word);
        if (literal instanceof LiteralCommandNode) {
            candidates.add(literal);
        } else {
            for (CommandNode<S> child : node.getChildren()) {
                if (!(child instanceof LiteralCommandNode)) candidates.add(child);
            }
        }
        for (CommandNode<S> child : candidates) {
            if (!child.canUse(source)) continue;
            StringReader reader = new StringReader(input);
            reader.setCursor(start);
            Map<String, Object> parsed = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, parsed);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException(
                            () -> "Expected whitespace to end one argument, but found trailing data",
                            input, reader.getCursor());
                }
            } catch (CommandSyntaxException e) {
                if (attempt.error == null) attempt.error = e;
                continue;
            }
            attempt.consumed = true;
            Match<S> match = walk(child, input, reader.getCursor(), parsed, source, attempt);
            if (match != null) return match;
        }
        return null;
    }
}

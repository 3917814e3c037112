// Stand-in for Brigadier's CommandDispatcher: it walks the words of the input through the registered literals and runs the command found.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
	private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

	/**
	 * A second root with the same literal replaces the first here, whereas Brigadier merges them.
	 */
	public void register(LiteralArgumentBuilder<S> command) {
		this.roots.put(command.getLiteral(), command);
	}

	/**
	 * A word that names no child, or a child whose requirement the source does not meet, makes the
	 * input unknown, as does input that ends on a node without a command.
	 */
	public int execute(String input, S source) throws CommandSyntaxException {
		Map<String, LiteralArgumentBuilder<S>> children = this.roots;
		LiteralArgumentBuilder<S> node = null;
		for (String word : input.trim().split("\\s+")) {
			node = children.get(word);
			if (node == null || !node.getRequirement().test(source)) {
				throw new CommandSyntaxException("Unknown or incomplete command: " + input);
			}
			children = node.getChildren();
		}
		if (node == null || node.getCommand() == null) {
			throw new CommandSyntaxException("Unknown or incomplete command: " + input);
		}
		return node.getCommand().run(new CommandContext<>(source));
	}
}

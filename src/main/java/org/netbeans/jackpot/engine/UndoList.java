package org.netbeans.jackpot.engine;

import com.sun.source.tree.Tree;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Remembers, for each tree that replaced another, the tree it replaced.
 */
public class UndoList
{
	/**
	 * Keyed by identity, so only the very tree object passed to put finds its old tree.
	 */
	private final Map<Tree,Tree> oldTrees = new IdentityHashMap<Tree,Tree>();

	public void put(Tree newTree, Tree oldTree)
	{
		oldTrees.put(newTree, oldTree);
	}

	/** Returns the tree that this one replaced, or null. */
	public Tree getOld(Tree tree)
	{
		return oldTrees.get(tree);
	}
}

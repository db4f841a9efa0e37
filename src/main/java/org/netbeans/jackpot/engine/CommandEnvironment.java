package org.netbeans.jackpot.engine;

import com.sun.source.tree.Tree;

/**
 * What a query works on: the root tree of all compilation units, the record of the trees that
 * transformations replaced, and the files behind them.
 */
public interface CommandEnvironment
{
	/**
	 * Query.apply scans from this tree; after a transformation it is the newest root.
	 */
	Tree getRootNode();

	UndoList getUndoList();

	ApplicationContext getApplicationContext();
}

package org.netbeans.jackpot.query;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCCompilationUnit;
import com.sun.tools.javac.tree.TreeInfo;
import com.sun.tools.javac.util.Position;

/** Answers where trees end in their unit's source. */
public class PositionModel
{
	/** Returns the end position of the tree, or -2 when it is unknown. */
	public int getEndPos(JCTree tree, JCCompilationUnit unit)
	{
		int pos = TreeInfo.getEndPos(tree, unit.endPositions);
		// NOPOS is mapped to -2, so callers must test for -2, not Position.NOPOS.
		return pos == Position.NOPOS ? -2 : pos;
	}
}

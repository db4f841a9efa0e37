package org.netbeans.jackpot.tree;

import com.sun.source.tree.Tree;
import com.sun.source.tree.TreeVisitor;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCCompilationUnit;
import com.sun.tools.javac.util.List;

/**
 * A scanner that also walks into the root tree, which holds all compilation units.
 */
public class TreeScanner<R,P> extends com.sun.source.util.TreeScanner<R,P>
{
	/**
	 * Only a RootTree is walked; other trees of kind OTHER yield null.
	 */
	@Override
	public R visitOther(Tree node, P p)
	{
		return node instanceof RootTree ? scan(((RootTree) node).units, p) : null;
	}

	/** The root of all compilation units of an environment. */
	public static class RootTree extends JCTree
	{
		public final List<JCCompilationUnit> units;

		public RootTree(List<JCCompilationUnit> units)
		{
			this.units = units;
		}

		@Override
		public Tag getTag()
		{
			return Tag.NO_TAG;
		}

		@Override
		public Kind getKind()
		{
			return Kind.OTHER;
		}

		@Override
		public void accept(Visitor v)
		{
			v.visitTree(this);
		}

		@Override
		public <R,D> R accept(TreeVisitor<R,D> v, D d)
		{
			return v.visitOther(this, d);
		}
	}
}

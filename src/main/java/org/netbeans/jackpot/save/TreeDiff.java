/*
 * Compares an old compilation unit with its transformed copy and collects the edits as Diff
 * records placed in the old source text. diff walks the top-level definitions with diffList.
 * diffList pairs old and new elements by identity, by shared child trees or by position, and hands
 * each changed pair to diffTree. diffTree descends into classes, methods, variables, blocks and
 * ifs, and otherwise records one MODIFY for the whole tree. All records go into one buffer in the
 * order they are found, and positions come from the old unit's end-position table and its source
 * text.
 */
package org.netbeans.jackpot.save;

import com.sun.source.tree.Tree;
import com.sun.source.util.TreeScanner;
import com.sun.tools.javac.code.Flags;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCBlock;
import com.sun.tools.javac.tree.JCTree.JCClassDecl;
import com.sun.tools.javac.tree.JCTree.JCCompilationUnit;
import com.sun.tools.javac.tree.JCTree.JCIf;
import com.sun.tools.javac.tree.JCTree.JCMethodDecl;
import com.sun.tools.javac.tree.JCTree.JCModifiers;
import com.sun.tools.javac.tree.JCTree.JCVariableDecl;
import com.sun.tools.javac.tree.TreeInfo;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.ListBuffer;
import com.sun.tools.javac.util.Name;
import com.sun.tools.javac.util.Position;

import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.netbeans.jackpot.engine.UndoList;
import org.netbeans.jackpot.query.PositionModel;

/**
 * Finds what changed between a compilation unit as parsed from disk and its transformed copy.
 * A subtree that the new unit shares with the old one is unchanged.
 */
public class TreeDiff
{
	public enum DiffTypes { INSERT, MODIFY, DELETE, NAME, FLAGS, INSERT_COMMENT, MODIFY_COMMENT, DELETE_COMMENT }

	/**
	 * Set only on INSERT diffs. AFTER means the new element goes at the start of its list; BEFORE
	 * means it follows an old element already passed.
	 */
	public enum LineInsertionType { NONE, BEFORE, AFTER }

	/** A comment's place in the old source and its whole text. */
	public record Comment(int pos, int endPos, String text)
	{
		public String getText()
		{
			return text;
		}
	}

	public static class Diff
	{
		public DiffTypes type;
		public int pos;
		public JCTree oldTree;
		public JCTree newTree;
		/**
		 * Set here only on DELETE_COMMENT diffs, spanning the doc comment from its opening to just
		 * past its closing.
		 */
		public Comment oldComment;
		public Comment newComment;
		public LineInsertionType newLine = LineInsertionType.NONE;

		Diff(DiffTypes type, int pos, JCTree oldTree, JCTree newTree)
		{
			this.type = type;
			this.pos = pos;
			this.oldTree = oldTree;
			this.newTree = newTree;
		}

		public int getPos()
		{
			return pos;
		}

		public JCTree getOld()
		{
			return oldTree;
		}

		public JCTree getNew()
		{
			return newTree;
		}
	}

	public static class NameDiff extends Diff
	{
		private final String oldName, newName;

		NameDiff(int pos, JCTree oldTree, JCTree newTree, Name oldName, Name newName)
		{
			super(DiffTypes.NAME, pos, oldTree, newTree);
			this.oldName = oldName.toString();
			this.newName = newName.toString();
		}

		public String getOldName()
		{
			return oldName;
		}

		public String getNewName()
		{
			return newName;
		}
	}

	public static class FlagsDiff extends Diff
	{
		/**
		 * End of the old modifier text, or the declaration's start when no modifiers were written,
		 * so pos to oldEndPos covers the old modifiers.
		 */
		private final int oldEndPos;
		/**
		 * Holds only the bits of the new flags that fall in Flags.ModifierFlags.
		 */
		private final long newFlags;

		FlagsDiff(int pos, int oldEndPos, JCTree oldTree, JCTree newTree, long newFlags)
		{
			super(DiffTypes.FLAGS, pos, oldTree, newTree);
			this.oldEndPos = oldEndPos;
			this.newFlags = newFlags;
		}

		public int getOldEndPos()
		{
			return oldEndPos;
		}

		public long getNewFlags()
		{
			return newFlags;
		}
	}

	private final JCCompilationUnit oldUnit;
	/**
	 * The old file's whole text, read while ignoring encoding errors. It is searched for name
	 * offsets and doc comment bounds.
	 */
	private final String src;
	private final ListBuffer<Diff> diffs = new ListBuffer<Diff>();

	private TreeDiff(JCCompilationUnit oldUnit)
		throws IOException
	{
		this.oldUnit = oldUnit;
		src = oldUnit.sourcefile.getCharContent(true).toString();
	}

	/** Returns the differences in source order. */
	public static List<Diff> diff(Context context, JCCompilationUnit oldUnit, JCCompilationUnit newUnit)
		throws IOException
	{
		TreeDiff td = new TreeDiff(oldUnit);
		// With an empty top-level list, insertions go at the end of the file.
		td.diffList(oldUnit.defs, newUnit.defs, td.src.length());
		return td.diffs.toList();
	}

	/** Returns where the old tree's text starts, modifiers included, or -2 when unknown. */
	public static int getOldPos(JCTree oldT, PositionModel model, UndoList undoList)
	{
		// Trees built after parsing have no position, so the undo list is followed back through
		// replaced trees until one has a start. The result is -2 when the chain ends first.
		int pos = TreeInfo.getStartPos(oldT);
		if (pos != Position.NOPOS)
			return pos;
		Tree replaced = undoList.getOld(oldT);
		return replaced == null ? -2 : getOldPos((JCTree) replaced, model, undoList);
	}

	/**
	 * Pairs identical elements; between two such pairs an old and a new element of the same kind
	 * pair as a change, a copy with the old element it shares a part with first. The rest are
	 * deleted or inserted.
	 */
	private void diffList(List<? extends JCTree> olds, List<? extends JCTree> news, int emptyPos)
	{
		// An insertion before any old element lands where the first old element's text starts, doc
		// comment included, or at emptyPos when there are no old elements.
		int firstPos = olds.isEmpty() ? emptyPos : startPos(olds.head);
		JCTree prev = null;
		while (olds.nonEmpty() || news.nonEmpty())
		{
			JCTree o = olds.head, n = news.head;
			// The same object in both lists is unchanged. It becomes prev, the anchor for later
			// insertions.
			if (o != null && o == n)
			{
				prev = o;
				olds = olds.tail;
				news = news.tail;
				continue;
			}
			// If o still appears further on in news, it is kept there, and the new head is handled
			// as an insertion.
			if (o != null && !news.contains(o))
			{
				// Prefers a new element that shares a child tree with o, such as a clone with one
				// part replaced.
				JCTree p = partner(o, news, olds);
				// Otherwise o pairs with the new head by position. This needs both to be of one
				// kind, the head not to be an old element kept further on, and the head to share
				// nothing with a remaining old element. For example, old [void f(){}] and new
				// [void g(){}] with no shared children pair here and go to diffTree.
				if (p == null && n != null && !olds.contains(n) && n.getKind() == o.getKind() && partner(n, olds, news) == null)
					p = n;
				if (p == null)
					delete(o);
				else if (p == n)
				{
					diffTree(o, n);
					news = news.tail;
				}
				if (p == null || p == n)
				{
					prev = o;
					olds = olds.tail;
					continue;
				}
			}
			// Reached when n has no old counterpart at this point, or when o's partner lies
			// further on in news. In that case o stays at the head and is matched again after n is
			// inserted.
			Diff d = new Diff(DiffTypes.INSERT, prev == null ? firstPos : endPos(prev), null, n);
			d.newLine = prev == null ? LineInsertionType.AFTER : LineInsertionType.BEFORE;
			diffs.append(d);
			news = news.tail;
		}
	}

	/** Returns the element of others, not one of own, that is of t's kind and shares a part with t. */
	private static JCTree partner(JCTree t, List<? extends JCTree> others, List<? extends JCTree> own)
	{
		// Compares by identity the direct children of t with those of each candidate; the first
		// match in list order wins.
		Set<Tree> parts = parts(t);
		for (JCTree x : others)
			if (x.getKind() == t.getKind() && !own.contains(x) && !Collections.disjoint(parts, parts(x)))
				return x;
		return null;
	}

	private static Set<Tree> parts(JCTree t)
	{
		// Collects only t's immediate child trees, not t itself or deeper ones. The overridden
		// scan records each tree it receives without descending, and list children arrive one
		// element at a time.
		Set<Tree> parts = Collections.newSetFromMap(new IdentityHashMap<Tree,Boolean>());
		t.accept(new TreeScanner<Void,Void>()
			{
				@Override
				public Void scan(Tree tree, Void p)
				{
					if (tree != null)
						parts.add(tree);
					return null;
				}
			},
			null
			);
		return parts;
	}

	private void diffTree(JCTree o, JCTree n)
	{
		if (o == n)
			return;
		// Descending requires the parts not diffed below to be the very same objects; otherwise
		// break leads to one MODIFY for the whole tree.
		if (o.getTag() == n.getTag())
			switch (o.getTag())
			{
				case CLASSDEF:
				{
					JCClassDecl oc = (JCClassDecl) o, nc = (JCClassDecl) n;
					if (oc.typarams != nc.typarams || oc.extending != nc.extending || oc.implementing != nc.implementing)
						break;
					// Skips the word at the class tree's pos and the whitespace after it. With pos
					// on the keyword of "class A", namePos ends on A.
					int namePos = oc.pos;
					while (Character.isJavaIdentifierPart(src.charAt(namePos)))
						namePos++;
					while (Character.isWhitespace(src.charAt(namePos)))
						namePos++;
					diffHead(o, n, oc.mods, nc.mods, oc.name, nc.name, namePos);
					// Insertions into an empty member list go before the class's last character,
					// its closing brace.
					diffList(members(oc.defs), members(nc.defs), endPos(o) - 1);
					return;
				}
				case METHODDEF:
				{
					JCMethodDecl om = (JCMethodDecl) o, nm = (JCMethodDecl) n;
					if (om.typarams != nm.typarams || om.restype != nm.restype || om.params != nm.params
						|| om.thrown != nm.thrown || (om.body == null) != (nm.body == null))
						break;
					// For methods and variables, javac puts the tree's pos at the name, so it
					// serves as the name offset.
					diffHead(o, n, om.mods, nm.mods, om.name, nm.name, o.pos);
					if (om.body != null)
						diffTree(om.body, nm.body);
					return;
				}
				case VARDEF:
				{
					JCVariableDecl ov = (JCVariableDecl) o, nv = (JCVariableDecl) n;
					if (ov.vartype != nv.vartype || (ov.init == null) != (nv.init == null))
						break;
					diffHead(o, n, ov.mods, nv.mods, ov.name, nv.name, o.pos);
					if (ov.init != null)
						diffTree(ov.init, nv.init);
					return;
				}
				case BLOCK:
					diffList(((JCBlock) o).stats, ((JCBlock) n).stats, endPos(o) - 1);
					return;
				case IF:
				{
					JCIf oi = (JCIf) o, ni = (JCIf) n;
					diffTree(oi.cond, ni.cond);
					diffTree(oi.thenpart, ni.thenpart);
					// An else part added or dropped is Commit's special case of a modified if.
					if ((oi.elsepart == null) != (ni.elsepart == null))
						diffs.append(new Diff(DiffTypes.MODIFY, TreeInfo.getStartPos(o), o, n));
					else if (oi.elsepart != null)
						diffTree(oi.elsepart, ni.elsepart);
					return;
				}
				default:
			}
		// Different tags, a break above or an unhandled tag all end here as one MODIFY from the
		// old tree's start.
		diffs.append(new Diff(DiffTypes.MODIFY, TreeInfo.getStartPos(o), o, n));
	}

	private void diffHead(JCTree o, JCTree n, JCModifiers oldMods, JCModifiers newMods, Name oldName, Name newName, int namePos)
	{
		// The XOR keeps the bits that differ. The mask limits them to written modifiers, so
		// internal flags such as GENERATEDCONSTR never count as a change.
		if (((oldMods.flags ^ newMods.flags) & Flags.ModifierFlags) != 0)
		{
			int pos = TreeInfo.getStartPos(o);
			int endPos = oldMods.pos == Position.NOPOS ? pos : endPos(oldMods);
			diffs.append(new FlagsDiff(pos, endPos, o, n, newMods.flags & Flags.ModifierFlags));
		}
		// Names are compared by identity, since javac interns them in its name table.
		if (oldName != newName)
			diffs.append(new NameDiff(namePos, o, n, oldName, newName));
	}

	/** A deleted declaration takes its doc comment with it. */
	private void delete(JCTree o)
	{
		if (oldUnit.docComments != null && oldUnit.docComments.hasComment(o))
		{
			Diff d = new Diff(DiffTypes.DELETE_COMMENT, startPos(o), o, null);
			int end = src.lastIndexOf("*/", TreeInfo.getStartPos(o)) + 2;
			d.oldComment = new Comment(d.pos, end, src.substring(d.pos, end));
			diffs.append(d);
		}
		// The declaration is a separate diff after its comment, starting at the tree itself, not
		// at the comment.
		diffs.append(new Diff(DiffTypes.DELETE, TreeInfo.getStartPos(o), o, null));
	}

	/** Where the tree's text starts, its doc comment included. */
	private int startPos(JCTree t)
	{
		int pos = TreeInfo.getStartPos(t);
		if (oldUnit.docComments != null && oldUnit.docComments.hasComment(t))
			pos = src.lastIndexOf("/**", src.lastIndexOf("*/", pos));
		return pos;
	}

	private int endPos(JCTree t)
	{
		// Reads the old unit's end-position table, so it applies to trees parsed from the old
		// source.
		return TreeInfo.getEndPos(t, oldUnit.endPositions);
	}

	/** The class's members less the default constructor that attribution generated. */
	private static List<JCTree> members(List<JCTree> defs)
	{
		ListBuffer<JCTree> members = new ListBuffer<JCTree>();
		// Skips methods flagged GENERATEDCONSTR, which have no source text to diff against; every
		// other member keeps its order.
		for (JCTree t : defs)
			if (!(t instanceof JCMethodDecl) || (((JCMethodDecl) t).mods.flags & Flags.GENERATEDCONSTR) == 0)
				members.append(t);
		return members.toList();
	}
}

/*
 * Writes the compilation units changed by a tree transformation back to their source files.
 * commit() first walks the undo list back to the original root to confirm that something changed,
 * then scans the current tree. visitCompilationUnit skips units whose tree is unchanged and
 * obtains a SourceRewriter for each of the others. It then either reprints the whole unit or
 * patches the original text: it diffs the original and new trees, copies untouched text from a
 * SourceReader and replaces only the spans named by each diff, in diff-list order. Files that
 * cannot be written are collected and reported together after every unit has been processed.
 */
package org.netbeans.jackpot.save;

import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.Tree.Kind;
import com.sun.tools.javac.code.Flags;
import com.sun.tools.javac.code.Symbol;
import com.sun.tools.javac.code.Symtab;
import com.sun.tools.javac.code.Types;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCClassDecl;
import com.sun.tools.javac.tree.JCTree.JCCompilationUnit;
import com.sun.tools.javac.tree.JCTree.JCIf;
import com.sun.tools.javac.tree.JCTree.JCImport;
import com.sun.tools.javac.tree.JCTree.JCMethodDecl;
import com.sun.tools.javac.tree.JCTree.JCVariableDecl;
import com.sun.tools.javac.tree.TreeInfo;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.Options;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.text.BadLocationException;

import org.netbeans.jackpot.builder.EngineEnvironment;
import org.netbeans.jackpot.engine.CommandEnvironment;
import org.netbeans.jackpot.engine.ExternalModificationException;
import org.netbeans.jackpot.engine.ReadOnlyFilesException;
import org.netbeans.jackpot.engine.SourceReader;
import org.netbeans.jackpot.engine.SourceRewriter;
import org.netbeans.jackpot.pretty.ImportAnalysis;
import org.netbeans.jackpot.pretty.VeryPretty;
import org.netbeans.jackpot.query.EnableTest;
import org.netbeans.jackpot.query.Query;
import org.netbeans.jackpot.query.QueryException;
import org.netbeans.jackpot.save.TreeDiff.Diff;
import org.netbeans.jackpot.save.TreeDiff.DiffTypes;
import org.netbeans.jackpot.save.TreeDiff.FlagsDiff;
import org.netbeans.jackpot.save.TreeDiff.LineInsertionType;
import org.netbeans.jackpot.save.TreeDiff.NameDiff;
import org.netbeans.jackpot.tree.TreeScanner;
import org.netbeans.jackpot.util.JavaFormatOptions;
import org.netbeans.jackpot.util.PropertySheetInfo;
import org.netbeans.jackpot.util.SourceBuffer;

public class Commit extends Query<Void,Object> implements EnableTest
{
	boolean displayedError;			// false initially, true if error message was logged
	Context context;
	Symtab symtab;
	Types types;
	/**
	 * Count of units saved during one commit() call; it is reset at the start of each call.
	 */
	int nWritten;
	/**
	 * Margin measured by the most recent setIndent call with a known position, reused when the
	 * position is -2.
	 */
	int lastMargin;
	private EngineEnvironment ee;
	/**
	 * Read from preferences in the constructor; commit(unit, out) may set it true for one unit and
	 * restores it in its finally block.
	 */
	private boolean fixImports;
	private boolean forceReformat;
	/**
	 * Moves the copy point one character past the end of the package name when there are no
	 * imports to anchor on.
	 */
	private static final int POSITION_OFFSET = 1;
	/**
	 * Paths of units whose rewriter could not be opened, reported in one exception after all units
	 * are processed.
	 */
	private ArrayList<String> readOnlyFiles = new ArrayList<String>();
	private final static Logger logger = Logger.getLogger("org.netbeans.jackpot");

	public Commit()
	{
		displayedError = false;
		// The preferences node path is the class name with dots turned into slashes; both flags
		// default to false when unset.
		Preferences prefs = Preferences.userRoot().node(getClass().getName().replace('.','/'));
		fixImports = prefs.getBoolean("fixImports", false);
		forceReformat = prefs.getBoolean("forceReformat", false);
	}

	public boolean isEnabled(CommandEnvironment env)
	{
		// Enabled only when the undo list holds an older tree for the current root, that is, after
		// at least one transformation.
		return env.getUndoList().getOld(env.getRootNode()) != null;
	}

	@Override
	public void attachTo(CommandEnvironment env)
	{
		super.attachTo(env);
		ee = (EngineEnvironment) env;
		context = ee.getContext();
		symtab = ee.getSymbolTable();
		types = Types.instance(context);
	}

	@Override
	public void apply()
	{
		// Writing must go through commit(), which loads property values, counts written files and
		// reports read-only files.
		throw new AssertionError("use commit() instead");
	}

	public void commit()
		throws IOException
	{
		// getOriginalRoot returns the current root itself when no older root exists, so identity
		// here means there is nothing to write.
		if (getOriginalRoot() == getRootNode())
			throw new QueryException("No changes to commit");
		PropertySheetInfo.find(Commit.class).loadValues(this);
		Options.instance(context);
		nWritten = 0;
		// Scanning the root reaches visitCompilationUnit once for each unit in the tree.
		apply(getRootNode());
		logger.info("Wrote " + nWritten + " files");
		// Raised only after all other units have been written, so one read-only file does not stop
		// the rest.
		if (readOnlyFiles.size() > 0)
			throwReadOnlyFilesException();
	}

	private void throwReadOnlyFilesException() throws IOException
	{
		StringBuffer sb = new StringBuffer();
		for (String s: readOnlyFiles)
			sb.append(s).append('\n');
		throw new ReadOnlyFilesException(sb.toString());
	}

	private JCTree getOriginalRoot()
	{
		JCTree root = (JCTree) getRootNode();
		// Follows the undo chain back to its start: if C's old tree is B and B's is A, and A has
		// none, the result is A.
		while (true)
		{
			JCTree oldRoot = (JCTree) env.getUndoList().getOld(root);
			if (oldRoot == null)
				return root;
			root = oldRoot;
		}
	}

	@Override
	public Void visitCompilationUnit(CompilationUnitTree node, Object p)
	{
		JCCompilationUnit topLevel = (JCCompilationUnit) node;
		// Units whose original tree is the same object are left untouched on disk.
		if (!isModified(topLevel))
			return null;

		SourceRewriter out = null;
		String srcFile = topLevel.sourcefile.toString();
		// Starts from the forceReformat preference and is forced true below when the original text
		// cannot be patched.
		boolean doReformat = forceReformat;
		boolean shouldSave = true;
		try
		{
			out = env.getApplicationContext().getSourceRewriter(node.getSourceFile());
		}
		catch (FileNotFoundException e)
		{	// new file - reformat
			logger.warning("couldn't open original file: " + srcFile);
			out = new SourceRewriter(node.getSourceFile());
			doReformat = true;
		}
		catch (ExternalModificationException e)
		{	// reformat
			note("source file modified, reformatting: " + srcFile);
			out = new SourceRewriter(node.getSourceFile());
			doReformat = true;
		}
		catch (IOException e)
		{	// usually file is read-only
			logger.warning("couldn't write to original file: " + srcFile);
			// The unit is skipped here and reported later through throwReadOnlyFilesException.
			readOnlyFiles.add(srcFile);
			return null;
		}
		logger.fine("original file: " + srcFile);

		try
		{
			if (doReformat)
			{
				reformat(topLevel, out);
			}
			else
			{
				commit(topLevel, out);
			}
			logger.info("Saved " + srcFile);
			nWritten++;
		}
	    catch (IOException e)
		{
			// Reports the underlying cause when the IOException wraps one.
			Throwable err = e.getCause() == null ? e : e.getCause();
			err.printStackTrace();
			String msg = "Error writing " + getSourceFileName(topLevel) + ": " + err;
			// If logging itself throws, msg stays non-null and the message is shown through
			// error() instead.
			try
			{
				logger.severe(msg);
				msg = null;			// don't display error below
			}
			catch (Throwable t)
			{
			}
			if (msg != null)
				error(msg);
			displayedError = true;
			// close in the finally block receives this flag, false after a write error and true
			// otherwise.
			shouldSave = false;
			return null;
		}
		catch (Throwable err)
		{
			// Any other failure is reported through error(), and shouldSave stays true.
			error(err);
			return null;
		}
		finally
		{
			if (out != null)
				out.close(shouldSave);
		}
		
		return null;
	}

	public void reformat(JCCompilationUnit topLevel, SourceRewriter out)
		throws IOException, BadLocationException
	{
		PrettyPrinter pretty = new PrettyPrinter(context);
		// Uses the printer's own star and use thresholds, and decideImports fixes the import set
		// before the unit is printed in full.
		ImportAnalysis imports = new ImportAnalysis(pretty.options.starThreshold, pretty.options.useThreshold, topLevel, symtab, types);
		imports.decideImports();
		pretty.setImports(imports);
		if (imports.containingClass != null)
			pretty.enclClassName = imports.containingClass.name;
		pretty.printUnit(topLevel);
		out.writeTo(pretty.toString());
	}
	
	/**
	 * Patches the original text: copies it up to each diff position, skips the old span and writes
	 * the newly printed text, then copies the rest.
	 */
	public void commit(CompilationUnitTree unit, SourceRewriter out)
		throws IOException, BadLocationException
	{
		JCCompilationUnit topLevel = (JCCompilationUnit) unit;
		SourceReader in = null;
		// Saved so the finally block can undo the per-unit switch of fixImports to true after the
		// import block is rewritten.
		boolean fixAllImports = fixImports;
		try
		{
			String srcFile = topLevel.sourcefile.toString();
			SourceBuffer srcBuffer = new SourceBuffer(topLevel.sourcefile);
			in = new SourceReader(srcBuffer.getChars());

			// Diff positions refer to this original tree and so to the text held in srcBuffer.
			JCCompilationUnit oldTL = (JCCompilationUnit) getOriginalTree(topLevel);
			List<Diff> diffs = TreeDiff.diff(context, oldTL, topLevel);

			// Token positions are needed by changeFlags to find individual modifier tokens.
			TokenList tokenList = TokenList.scan(context, srcFile, srcBuffer);

			PrettyPrinter pretty = new PrettyPrinter(context);
			JavaFormatOptions formatOptions = JavaFormatOptions.getDefault();
			// Unlike reformat, decideImports is not called here; neededImports below reports which
			// symbols still lack an import.
			ImportAnalysis imports = new ImportAnalysis(formatOptions.starThreshold, formatOptions.useThreshold, topLevel, symtab, types, false);
			if (imports.containingClass != null)
				pretty.enclClassName = imports.containingClass.name;
			pretty.setImports(imports);

			// print comment diffs that come before classes
			List<JCTree> defs = oldTL.defs;
			// Leading comment diffs are applied first, while they lie before the first definition
			// or belong to the unit itself.
			while (diffs.nonEmpty()
				&& (diffs.head.pos < defs.head.pos || diffs.head.oldTree instanceof JCCompilationUnit)
				&& (diffs.head.type == DiffTypes.INSERT_COMMENT
					|| diffs.head.type == DiffTypes.MODIFY_COMMENT
					|| diffs.head.type == DiffTypes.DELETE_COMMENT))
			{
				Diff d = diffs.head;
				applyCommentDiff(d, in, out, pretty, oldTL, srcBuffer);
				diffs = diffs.tail;
			}

			// assume imports are contiguous
			List<JCImport> importList = List.nil();
			// Skipping the package clause lets the scan below start at the first import.
			if (defs.head.hasTag(JCTree.Tag.PACKAGEDEF))
				defs = defs.tail;
			if (defs.head.hasTag(JCTree.Tag.IMPORT))
			{
				JCTree t = defs.head;
				// Original text is copied up to the first import before the consecutive imports
				// are collected.
				out.copyTo(in, t.pos);
				do
				{
					importList = importList.append((JCImport) t);
					defs = defs.tail;
					// Stops at the end of the definitions, where the javac List head is null, or
					// at the first non-import.
					if (defs.head == null || !defs.head.hasTag(JCTree.Tag.IMPORT))
						break;
					t = defs.head;
				}
				while (true);
			}
			Set<Symbol> missingImports = imports.neededImports(importList);
			// The import block is rewritten when a full import fix is requested or some needed
			// symbol lacks an import; fixImports is then true for this unit so shouldApplyDiff
			// skips the per-import diffs already covered by the printed block.
			if (fixImports || missingImports.size() > 0)
			{
				JCTree t = importList.last();
				// importList.last() is null when the unit has no imports.
				boolean hasImports = t != null;
				int lastPos;
				if (t != null)
				{
					lastPos = getOldEndPos(t, oldTL, srcBuffer);
				}
				else
				{
					t = (JCTree) oldTL.getPackageName();
					// With no imports the new block goes after the package clause instead.
					lastPos = getOldEndPos(t, oldTL, srcBuffer) + POSITION_OFFSET;
				}
				
				// t is still null only when the unit has neither imports nor a package clause; the
				// block is then printed at the current position.
				if (t != null)
				{
					// A full fix replaces the old import block; otherwise the old imports are kept
					// and the missing ones are appended after them.
					if (fixImports && hasImports)
						out.skipThrough(in, lastPos);
					else
						out.copyTo(in, lastPos);

					// Moves both streams to a fresh line so the printed imports start on their own
					// line.
					in.nextLine();
					out.writeTo("\n");
				}

				printSortedImports(fixImports, pretty, missingImports, out);
				fixImports = true;
			}

			while (diffs.nonEmpty())
			{
				// Clears the printer's output so text from the previous diff is not written twice.
				pretty.reset(0);
				Diff d = diffs.head;
				if (shouldApplyDiff(d))
				{
					switch (d.type)
					{
						case INSERT:
							// Copies original text up to the insertion point, then prints the new
							// tree there.
							out.copyTo(in, d.getPos());
							insertNewTree(d, in, out, pretty, d.pos, srcBuffer);
							break;
						case MODIFY:
							applyModifyDiff(d, in, out, pretty, oldTL, srcBuffer);
							break;
						case DELETE:
							removeOldTree(d, in, out, oldTL, srcBuffer);
							break;
						case NAME:
							changeName((NameDiff) d, in, out);
							break;
						case FLAGS:
							changeFlags((FlagsDiff) d, in, out, tokenList);
							break;
						case INSERT_COMMENT:
						case MODIFY_COMMENT:
						case DELETE_COMMENT:
							applyCommentDiff(d, in, out, pretty, oldTL, srcBuffer);
							break;
						default:
							throw new AssertionError("unknown TreeDiff type: " + d.type);
					}
				}
				diffs = diffs.tail;
			}

			// Copies everything after the last diff unchanged.
			out.copyRest(in);
		}
		finally
		{
			fixImports = fixAllImports;
			if (in != null)
				in.close();
		}
	}

	/**
	 * Adding or removing an else part is patched in place; every other modification removes the
	 * old span and prints the new tree at its start.
	 */
	private void applyModifyDiff(Diff d, SourceReader in, SourceRewriter out, PrettyPrinter pretty, JCCompilationUnit oldTL, SourceBuffer srcBuffer)
		throws IOException, BadLocationException
	{
		if (d.oldTree.getKind() == Kind.IF && d.newTree.getKind() == Kind.IF)
		{
			JCIf oldT = (JCIf) d.oldTree;
			JCIf newT = (JCIf) d.newTree;
			if (oldT.elsepart == null && newT.elsepart != null)
			{
				// Keeps the whole old if, then appends the else on the same line when the else is
				// a block and cuddleElse is set, otherwise on a new line at the old margin.
				int endPos = getOldEndPos(oldT, oldTL, srcBuffer);
				out.copyTo(in, endPos);
				setIndent(pretty, endPos, srcBuffer);
				if (newT.elsepart.getKind() == Kind.BLOCK && pretty.options.cuddleElse)
					pretty.print(' ');
				else
				{
					pretty.blankline();
					pretty.toLeftMargin();
				}
				pretty.print("else ");
				newT.elsepart.accept(pretty);
				out.writeTo(pretty.toString());
				return;
			}
			else if (oldT.elsepart != null && newT.elsepart == null)
			{
				// Keeps the text through the end of the then-part and drops the rest of the old
				// if, which is its else part.
				int endPos = getOldEndPos(oldT.thenpart, oldTL, srcBuffer);
				out.copyTo(in, endPos);
				out.skipThrough(in, getOldEndPos(oldT, oldTL, srcBuffer));
				return;
			}
		}
		int oldStartPos = removeOldTree(d, in, out, oldTL, srcBuffer);
		insertNewTree(d, in, out, pretty, oldStartPos, srcBuffer);
	}
		
	private void applyCommentDiff(Diff d, SourceReader in, SourceRewriter out, PrettyPrinter pretty, JCCompilationUnit oldTL, SourceBuffer srcBuffer)
		throws IOException, BadLocationException
	{
		// The span comes from the old comment when there is one, otherwise from the old tree it is
		// attached to.
		int pos = d.oldComment != null ? d.oldComment.pos() : getOldPos(d.oldTree);
		int endPos = d.oldComment != null ? d.oldComment.endPos() : getOldEndPos(d.oldTree, oldTL, srcBuffer);
		out.copyTo(in, pos);
		if (d.type == DiffTypes.INSERT_COMMENT)
		{
			out.writeTo(d.newComment.getText());
		}
		else if (d.type == DiffTypes.MODIFY_COMMENT)
		{
			out.skipThrough(in, endPos);
			out.writeTo(d.newComment.getText());
		}
		else if (d.type == DiffTypes.DELETE_COMMENT)
			out.skipThrough(in, endPos);
		
		// A BEFORE line insertion adds a blank line and the indentation of the line holding pos.
		if (d.newLine == LineInsertionType.BEFORE)
		{
			setIndent(pretty, pos, srcBuffer);
			pretty.blankline();
			pretty.toLeftMargin();
			out.writeTo(pretty.toString());
		}
	}

	/* returns true if this diff should be applied */
	private boolean shouldApplyDiff(Diff d)
	{
		// Deletes and modifies are judged by the old tree, inserts by the new one.
		JCTree t = d.getOld();
		if (t == null)
			t = d.getNew();
		// While the import block is being reprinted, import diffs are skipped except flag changes.
		return !fixImports || d.type == DiffTypes.FLAGS || !t.hasTag(JCTree.Tag.IMPORT);
	}
	
	private void insertNewTree(Diff d, SourceReader in, SourceRewriter out, PrettyPrinter pretty, int oldStartPos, SourceBuffer srcBuffer)
		throws IOException, BadLocationException
	{
		// With printBody false, the PrettyPrinter overrides omit class, method and variable
		// bodies.
		boolean printBody = d.type != DiffTypes.NAME && d.type != DiffTypes.FLAGS;
		pretty.setPrintBody(printBody);
		// Indents to match the line that contains oldStartPos.
		setIndent(pretty, oldStartPos, srcBuffer);
		if (d.newLine == LineInsertionType.BEFORE)
		{
			pretty.blankline();
			pretty.toLeftMargin();
		}
		JCTree newT = d.getNew();
		// A replaced variable declaration keeps its old semicolon, so it prints as an expression;
		// any other tree prints as a statement, a new variable with its semicolon.
		if (newT instanceof JCVariableDecl && d.type != DiffTypes.INSERT)
			pretty.printExpr(newT);
		else
			pretty.printStat(newT);
		if (d.newLine == LineInsertionType.AFTER)
		{
			pretty.newline();
			pretty.toLeftMargin();
		}
		out.writeTo(pretty.toString());
	}

	private int removeOldTree(Diff d, SourceReader in, SourceRewriter out, JCCompilationUnit oldTL, SourceBuffer srcBuffer)
		throws IOException, BadLocationException
	{
		JCTree oldT = d.getOld();
		// The start position is returned so a replacement can be printed at the same place and
		// indentation.
		int oldStartPos = getOldPos(oldT);
		out.copyTo(in, oldStartPos);
		out.skipThrough(in, getOldEndPos(oldT, oldTL, srcBuffer));
		return oldStartPos;
	}
		
	private static void changeName(NameDiff d, SourceReader in, SourceRewriter out)
		throws IOException, BadLocationException
	{
		// For an old name "foo" at offset 120, text up to 120 is copied, offsets 120 to 123 are
		// skipped and the new name is written.
		out.copyTo(in, d.getPos());
		out.skipThrough(in, d.getPos() + d.getOldName().length());
		out.writeTo(d.getNewName());
	}
	
	private void changeFlags(FlagsDiff d, SourceReader in, SourceRewriter out, TokenList tokenList)
		throws IOException, BadLocationException
	{
		int startPos = d.getPos();
		out.copyTo(in, startPos);
		
		// Old modifiers exist only when their end position lies past their start.
		boolean hasOldFlags = d.getOldEndPos() - startPos > 0;
		if (hasOldFlags)
		{
			int first = tokenList.indexOf(startPos);
			int last = tokenList.indexOfEndPos(d.getOldEndPos());
			assert first != -1 && last != -1;

			boolean hadAnnotation = false;
			// Flag tokens are dropped and other tokens are copied; whitespace after an identifier
			// token is copied so it stays separated from later text.
			for (int i = first; i <= last; i++)
			{
				TokenList.Token tok = tokenList.get(i);
				if (tok.isFlag())
				{
					if (hadAnnotation)
					{
						while (true)
						{
							int c = in.read();
							if (c == -1 || !Character.isWhitespace(c))
								break;
							out.writeTo((char)c);
						}
					}
					out.skipThrough(in, tok.getEndPos());
				}
				else
					out.copyTo(in, tok.getEndPos());
				hadAnnotation = tok.isIdentifier();
			}
			// Skips up to the first token after the old modifiers, dropping the whitespace that
			// followed them.
			out.skipThrough(in, tokenList.get(last+1).getPos());
		}
		String s = TreeInfo.flagNames(d.getNewFlags());
		// flagNames gives an empty string when there are no flags, and then nothing is written.
		if (s.length() > 0)
		{
			out.writeTo(s);
			out.writeTo(" ");
		}
	}
	
	static String getSourceFileName(JCCompilationUnit topLevel)
	{
		JCClassDecl mainClass = getMainClassDef(topLevel);
		// A class named a.b.C maps to a/b/C.java, using the platform's separator.
		return mainClass.sym.fullname.toString().replace('.',File.separatorChar) + ".java";
	}
	
	static JCClassDecl getMainClassDef(JCCompilationUnit topLevel)
	{
		List<JCTree> defs = topLevel.defs;
		JCClassDecl topClass = null;
		// Returns the first public class, otherwise the last class definition, or null when the
		// unit has none.
		while (defs.nonEmpty())
		{
			if (defs.head.hasTag(JCTree.Tag.CLASSDEF))
			{
				JCClassDecl tree = (JCClassDecl) defs.head;
				if ((tree.mods.flags & Flags.PUBLIC) != 0)
				{
					return tree;
				}
				topClass = tree;
			}
			defs = defs.tail;
		}
		return topClass;
	}
	
	// -2 marks an unknown position
	int getOldEndPos(JCTree oldT, JCCompilationUnit oldTL, SourceBuffer srcbuf)
	{
		if (oldT == null || oldTL == null)
			return -2;

		int pos = model.getEndPos(oldT, oldTL);
		assert pos != -2;

		// The end of a variable declaration is moved before its semicolon, so a printed
		// replacement keeps the original one.
		if (oldT.hasTag(JCTree.Tag.VARDEF) && srcbuf.src[pos - 1] == ';')
			pos--;

		return pos;
	}
	
	void setIndent(PrettyPrinter pretty, int oldStartPos, SourceBuffer srcBuffer)
	{
		// With an unknown position (-2) the previous lastMargin is reused.
		if ((oldStartPos != -2))
		{
			int lineNo = srcBuffer.getLineNumber(oldStartPos);
			char[] line = srcBuffer.getLine(lineNo);
			lastMargin = getMargin(line);
		}
		pretty.reset(lastMargin);
	}
	
	CompilationUnitTree getOriginalTree(final CompilationUnitTree t)
	{
		JCTree oldRoot = getOriginalRoot();
		if (oldRoot == t)
			return t;
		final CompilationUnitTree[] oldT = new CompilationUnitTree[1];
		// Finds the unit in the original tree whose source file is the same object as t's.
		oldRoot.accept(new TreeScanner<Void,Object>()
			{
				@Override
				public Void visitCompilationUnit(CompilationUnitTree tree, Object p)
				{
					if (tree.getSourceFile() == t.getSourceFile())
						oldT[0] = tree;
					return null;
				}
			},
			null
			);
		assert oldT[0] != null;
		return oldT[0];
	}
	
	private int getOldPos(JCTree oldT)
	{
		return TreeDiff.getOldPos(oldT, model, env.getUndoList());
	}

	private static boolean isDefaultConstructor(JCMethodDecl tree)
	{
		// True for any constructor without parameters.
		return tree.sym.isConstructor() && tree.params.isEmpty();
	}

	/**
	 * A VeryPretty whose printBody switch allows printing declarations without their bodies.
	 */
	static class PrettyPrinter extends VeryPretty
	{
		boolean printBody;
		
		PrettyPrinter(Context context)
		{
			super(context);
			printBody = true;
		}

		@Override
		public void toLeftMargin()
		{
			super.toLeftMargin();
		}

		void setPrintBody(boolean b)
		{
			printBody = b;
		}
		
		@Override
		protected void printClassBody(JCClassDecl tree)
		{
			if (printBody)
				super.printClassBody(tree);
		}

		@Override
		protected void printMethodBody(JCMethodDecl tree)
		{
			if (printBody)
				super.printMethodBody(tree);
		}
		
		@Override
		protected void printVarBody(JCVariableDecl tree)
		{
			if (printBody)
				super.printVarBody(tree);
		}
	}
	
	protected void printSortedImports(boolean fixImports, PrettyPrinter pretty, Set<Symbol> missingImports, SourceRewriter out)
		throws IOException, BadLocationException
	{
		// A full fix prints every import; otherwise only the missing ones are printed.
		if (fixImports)
			pretty.printImports(false);
		else
			pretty.printImports(missingImports);
		
		StringWriter sw = new StringWriter();
		pretty.writeTo(sw);
		String unsortedImports = sw.toString();
		BufferedReader br = new BufferedReader(new StringReader(unsortedImports));
	  
		TreeSet<String> sorter = new TreeSet<String>();
		String line;
		// Lines are read up to the first empty one; the TreeSet sorts them alphabetically and
		// drops duplicates.
		while ((line = br.readLine()) != null && line.length() > 0)
			sorter.add(line);
	  
		Iterator<String> iter = sorter.iterator();
		while (iter.hasNext())
			out.writeTo(iter.next() + '\n');

	}
	
	private int getMargin(char[] line)
	{
		int margin = 0;
		// Measures only leading spaces and tabs: for a line starting with a tab and two spaces the
		// result is 10.
		for (int i = 0; i < line.length; i++)
		{
			char c = line[i];
			if (c != ' ' && c != '\t')
				break;
			margin = calculateColumn(margin, c);
		}
		return margin;
	}
	
	private int calculateColumn(int curCol, char ch)
	{
		// A tab advances to the next multiple of 8, so column 3 becomes 8 and column 8 becomes 16.
		if (ch == '\f' || ch == '\n')
			return 1;
		else if (ch == '\t')
			return (curCol / 8) * 8 + 8;
		else
			return curCol + 1;
	}
	
	public boolean isModified(JCCompilationUnit tree)
	{
		// getOriginalTree returns the unit itself when there is no older root, so an unchanged
		// tree reports false.
		return getOriginalTree(tree) != tree;
	}
}

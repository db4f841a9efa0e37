/*
 * Extends javac's Pretty printer to write into an in-memory buffer through MarginWriter, which
 * indents each non-empty line after a line break by the current margin. When an ImportAnalysis is
 * set, class references print qualified or simple depending on what the analysis imports.
 * printUnit writes the package line, the imports and each type. Overrides print declarations, skip
 * generated constructors and name constructors after the enclosing class.
 */
package org.netbeans.jackpot.pretty;

import com.sun.tools.javac.code.Flags;
import com.sun.tools.javac.code.Kinds;
import com.sun.tools.javac.code.Symbol;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCClassDecl;
import com.sun.tools.javac.tree.JCTree.JCCompilationUnit;
import com.sun.tools.javac.tree.JCTree.JCFieldAccess;
import com.sun.tools.javac.tree.JCTree.JCIdent;
import com.sun.tools.javac.tree.JCTree.JCImport;
import com.sun.tools.javac.tree.JCTree.JCMethodDecl;
import com.sun.tools.javac.tree.JCTree.JCVariableDecl;
import com.sun.tools.javac.tree.Pretty;
import com.sun.tools.javac.tree.TreeInfo;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.Name;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Set;

import org.netbeans.jackpot.util.JavaFormatOptions;

/**
 * Prints trees as Java source into a buffer of its own, each line after the first indented to
 * the left margin, and names classes as the import analysis decides.
 */
public class VeryPretty extends Pretty
{
	public JavaFormatOptions options = JavaFormatOptions.getDefault();
	/**
	 * Name of the class being printed, used for constructors. visitClassDef sets it and restores
	 * the outer value afterwards.
	 */
	public Name enclClassName;
	private final MarginWriter out;
	private ImportAnalysis imports;
	/**
	 * Precedence of the printExpr call in progress. visitVarDef reads it to tell a statement from
	 * a parameter.
	 */
	private int prec;

	public VeryPretty(Context context)
	{
		this(new MarginWriter());
	}

	private VeryPretty(MarginWriter out)
	{
		super(out, true);
		this.out = out;
	}

	public void setImports(ImportAnalysis imports)
	{
		this.imports = imports;
	}

	/** Empties the buffer; the lines printed from now on start at the margin. */
	public void reset(int margin)
	{
		out.text.setLength(0);
		out.margin = margin;
		// Clearing lineStart means the first line printed gets no margin; only lines after a
		// newline are indented.
		out.lineStart = false;
	}

	public void newline()
	{
		out.write("\n");
	}

	public void blankline()
	{
		newline();
	}

	public void toLeftMargin()
	{
		out.toLeftMargin();
	}

	public void writeTo(Writer w)
		throws IOException
	{
		w.write(toString());
	}

	@Override
	public String toString()
	{
		return out.text.toString();
	}

	public void printUnit(JCCompilationUnit unit)
		throws IOException
	{
		if (unit.getPackageName() != null)
		{
			print("package " + unit.getPackageName() + ";");
			println();
			println();
		}
		// printImports reads imports, so setImports must be called before printUnit.
		printImports(true);
		for (JCTree t : unit.getTypeDecls())
		{
			printStat(t);
			println();
		}
	}

	/** Prints the import lines that the analysis decided, and the unit's static imports. */
	public void printImports(boolean blankLineAfter)
		throws IOException
	{
		// Recording the buffer length first lets the blank line be added only when some import
		// line was actually written.
		int start = out.text.length();
		printImports(imports.getImports());
		for (JCImport i : imports.unit.getImports())
			if (i.staticImport)
				printStat(i);
		if (blankLineAfter && out.text.length() > start)
			println();
	}

	/** Prints an import line for each class, or for each package a star import. */
	public void printImports(Set<Symbol> classes)
		throws IOException
	{
		for (Symbol sym : classes)
		{
			// Package symbols stand for star imports and get .* appended. The analysis set orders
			// symbols by their string form, so the lines come out sorted.
			print("import " + sym + (sym.kind == Kinds.Kind.PCK ? ".*;" : ";"));
			println();
		}
	}

	@Override
	public void printExpr(JCTree tree, int prec)
		throws IOException
	{
		// Restoring the previous precedence in finally keeps a nested expression's value from
		// lingering, even when printing throws.
		int prevPrec = this.prec;
		this.prec = prec;
		try
		{
			super.printExpr(tree, prec);
		}
		finally
		{
			this.prec = prevPrec;
		}
	}

	@Override
	public void visitImport(JCImport tree)
	{
		unchecked(() -> print(tree.toString()));
	}

	@Override
	public void visitIdent(JCIdent tree)
	{
		// A top-level class that the analysis does not print simple is written with its full
		// qualified name.
		if (isNamed(tree.sym, false))
			unchecked(() -> print(tree.sym.getQualifiedName()));
		else
			super.visitIdent(tree);
	}

	@Override
	public void visitSelect(JCFieldAccess tree)
	{
		// A qualified reference to a class that prints simple drops its qualifier, leaving only
		// the class name.
		if (isNamed(tree.sym, true))
			unchecked(() -> print(tree.name));
		else
			super.visitSelect(tree);
	}

	/** Whether sym is a top-level class that the analysis prints simple, or qualified. */
	private boolean isNamed(Symbol sym, boolean simple)
	{
		return imports != null && ImportAnalysis.isTopLevelClass(sym) && imports.isSimple(sym) == simple;
	}

	@Override
	public void visitClassDef(JCClassDecl tree)
	{
		Name prevName = enclClassName;
		enclClassName = tree.name;
		long flags = tree.mods.flags;
		unchecked(() -> {
			printAnnotations(tree.mods.annotations);
			// The interface bit is masked off so printFlags does not emit the keyword that the
			// next line prints itself.
			printFlags(flags & ~Flags.INTERFACE);
			print(((flags & Flags.INTERFACE) != 0 ? "interface " : (flags & Flags.ENUM) != 0 ? "enum " : "class ") + tree.name);
			printTypeParameters(tree.typarams);
			if (tree.extending != null)
			{
				print(" extends ");
				printExpr(tree.extending);
			}
			if (tree.implementing.nonEmpty())
			{
				print((flags & Flags.INTERFACE) != 0 ? " extends " : " implements ");
				printExprs(tree.implementing);
			}
		});
		printClassBody(tree);
		enclClassName = prevName;
	}

	protected void printClassBody(JCClassDecl tree)
	{
		List<JCTree> defs = tree.defs;
		// Generated constructors are filtered out of a local list before printing. javac lists are
		// immutable, so the tree keeps them.
		for (JCTree t : tree.defs)
			if (isGeneratedConstructor(t))
				defs = List.filter(defs, t);
		List<JCTree> members = defs;
		unchecked(() -> {
			print(" ");
			if ((tree.mods.flags & Flags.ENUM) != 0)
				printEnumBody(members);
			else
				printBlock(members);
		});
	}

	private static boolean isGeneratedConstructor(JCTree tree)
	{
		return tree instanceof JCMethodDecl && (((JCMethodDecl) tree).mods.flags & Flags.GENERATEDCONSTR) != 0;
	}

	@Override
	public void visitMethodDef(JCMethodDecl tree)
	{
		if (isGeneratedConstructor(tree))
			return;
		unchecked(() -> {
			printExpr(tree.mods);
			printTypeParameters(tree.typarams);
			// A constructor's name is the init name, so it prints the enclosing class name and no
			// result type.
			if (tree.name == tree.name.table.names.init)
				print(enclClassName);
			else
			{
				printExpr(tree.restype);
				print(" " + tree.name);
			}
			print("(");
			printExprs(tree.params);
			print(")");
			if (tree.thrown.nonEmpty())
			{
				print(" throws ");
				printExprs(tree.thrown);
			}
		});
		printMethodBody(tree);
	}

	protected void printMethodBody(JCMethodDecl tree)
	{
		unchecked(() -> {
			if (tree.body == null)
				print(";");
			else
			{
				print(" ");
				printStat(tree.body);
			}
		});
	}

	@Override
	public void visitVarDef(JCVariableDecl tree)
	{
		// Enum constants and varargs parameters go to Pretty, which handles their special syntax.
		if ((tree.mods.flags & (Flags.ENUM | Flags.VARARGS)) != 0)
		{
			super.visitVarDef(tree);
			return;
		}
		unchecked(() -> {
			printExpr(tree.mods);
			printExpr(tree.vartype);
			print(" " + tree.name);
		});
		printVarBody(tree);
		// Pretty's printStat passes TreeInfo.notExpression, so only a declaration printed as a
		// statement gets the semicolon. Parameters printed through printExprs get none.
		if (prec == TreeInfo.notExpression)
			unchecked(() -> print(";"));
	}

	protected void printVarBody(JCVariableDecl tree)
	{
		if (tree.init != null)
			unchecked(() -> {
				print(" = ");
				printExpr(tree.init);
			});
	}

	private interface Printing
	{
		void run() throws IOException;
	}

	private static void unchecked(Printing printing)
	{
		try
		{
			printing.run();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	/** Adds the left margin at the start of each line that has text. */
	private static class MarginWriter extends Writer
	{
		final StringBuilder text = new StringBuilder();
		int margin;
		boolean lineStart;

		@Override
		public void write(char[] chars, int off, int len)
		{
			for (int i = off; i < off + len; i++)
			{
				// Margin spaces are added before the first character of each new line, so blank
				// lines stay empty. With margin 4, writing a, newline, b gives a, newline, four
				// spaces, b.
				if (lineStart && chars[i] != '\n')
					toLeftMargin();
				text.append(chars[i]);
				lineStart = chars[i] == '\n';
			}
		}

		@Override
		public void write(String s)
		{
			write(s.toCharArray(), 0, s.length());
		}

		void toLeftMargin()
		{
			lineStart = false;
			text.append(" ".repeat(margin));
		}

		@Override
		public void flush()
		{
		}

		@Override
		public void close()
		{
		}
	}
}

package org.netbeans.jackpot.pretty;

import com.sun.tools.javac.code.Kinds;
import com.sun.tools.javac.code.Symbol;
import com.sun.tools.javac.code.Symbol.ClassSymbol;
import com.sun.tools.javac.code.Symtab;
import com.sun.tools.javac.code.Types;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCClassDecl;
import com.sun.tools.javac.tree.JCTree.JCCompilationUnit;
import com.sun.tools.javac.tree.JCTree.JCFieldAccess;
import com.sun.tools.javac.tree.JCTree.JCIdent;
import com.sun.tools.javac.tree.JCTree.JCImport;
import com.sun.tools.javac.tree.TreeInfo;
import com.sun.tools.javac.tree.TreeScanner;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.Position;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Decides which classes that a compilation unit names are imported, and which need an import.
 */
public class ImportAnalysis
{
	/**
	 * The first class declared in the unit; null if the unit declares none.
	 */
	public ClassSymbol containingClass;
	final JCCompilationUnit unit;
	/**
	 * Classes needed from one package at or above this count get a single star import.
	 */
	private final int starThreshold;
	/**
	 * A class is imported only if it is used at least this many times.
	 */
	private final int useThreshold;
	private final Symbol javaLang;
	private final Map<Symbol,Integer> uses = new HashMap<Symbol,Integer>();
	/** The imported classes, and the packages imported with a star. */
	private final Set<Symbol> imported = newSymbolSet();

	public ImportAnalysis(int starThreshold, int useThreshold, JCCompilationUnit unit, Symtab symtab, Types types)
	{
		this(starThreshold, useThreshold, unit, symtab, types, true);
	}

	/** @param decide whether the imports are decided afresh; false keeps the unit's import block, to which neededImports adds what is missing */
	public ImportAnalysis(int starThreshold, int useThreshold, JCCompilationUnit unit, Symtab symtab, Types types, boolean decide)
	{
		this.starThreshold = starThreshold;
		this.useThreshold = useThreshold;
		this.unit = unit;
		// java.lang is found as the package of Object's class.
		javaLang = symtab.objectType.tsym.packge();
		for (JCTree t : unit.getTypeDecls())
			if (t instanceof JCClassDecl && containingClass == null)
				containingClass = ((JCClassDecl) t).sym;
		new TreeScanner()
		{
			@Override
			public void visitIdent(JCIdent tree)
			{
				use(tree.sym);
			}

			@Override
			public void visitSelect(JCFieldAccess tree)
			{
				// Scanned first, so qualifiers inside this select are counted too.
				super.visitSelect(tree);
				// A qualified name that the source holds stays qualified; a new tree's counts.
				if (unit.endPositions == null || unit.endPositions.getEndPos(tree) == Position.NOPOS)
					use(tree.sym);
			}
		}.scan(unit.getTypeDecls());
		if (decide)
			decideImports();
	}

	private void use(Symbol sym)
	{
		// Only top-level classes are counted; members, locals and nested classes are not.
		if (isTopLevelClass(sym))
			uses.merge(sym, 1, Integer::sum);
	}

	static boolean isTopLevelClass(Symbol sym)
	{
		return sym instanceof ClassSymbol && sym.owner.kind == Kinds.Kind.PCK;
	}

	private static Set<Symbol> newSymbolSet()
	{
		// Ordered by name, so imports print sorted and the same on every run; two symbols with the
		// same name count as one.
		return new TreeSet<Symbol>(Comparator.comparing(Symbol::toString));
	}

	private boolean needsImport(Symbol sym)
	{
		// Package symbols compare by identity, since javac keeps one symbol per package.
		return sym.packge() != unit.packge && sym.packge() != javaLang;
	}

	/** Whether the class prints by its simple name. */
	boolean isSimple(Symbol sym)
	{
		return !needsImport(sym) || imported.contains(sym) || imported.contains(sym.packge());
	}

	/** The imported classes and star-imported packages. */
	Set<Symbol> getImports()
	{
		return imported;
	}

	public void decideImports()
	{
		// Cleared first, so calling again replaces the decision instead of adding to it.
		imported.clear();
		Map<Symbol,ArrayList<Symbol>> byPackage = new HashMap<Symbol,ArrayList<Symbol>>();
		uses.forEach((sym, n) -> {
			// For example, with useThreshold 1 and starThreshold 3, three used java.util classes
			// give one java.util star import; two give two class imports.
			if (n >= useThreshold && needsImport(sym))
				byPackage.computeIfAbsent(sym.packge(), p -> new ArrayList<Symbol>()).add(sym);
		});
		byPackage.forEach((pkg, classes) -> {
			if (classes.size() >= starThreshold)
				imported.add(pkg);
			else
				imported.addAll(classes);
		});
	}

	/** Returns the classes that the unit names and that no existing import provides. */
	public Set<Symbol> neededImports(List<JCImport> existing)
	{
		for (JCImport i : existing)
		{
			JCFieldAccess name = (JCFieldAccess) i.qualid;
			// A star import yields its package symbol, a single import its class; static imports
			// and unresolved names add nothing.
			Symbol sym = name.name.contentEquals("*") ? TreeInfo.symbol(name.selected) : name.sym;
			if (!i.staticImport && sym != null)
				imported.add(sym);
		}
		Set<Symbol> missing = newSymbolSet();
		for (Symbol sym : uses.keySet())
			if (!isSimple(sym))
				missing.add(sym);
		// Added so that a later call reports them no more and isSimple prints them simple.
		imported.addAll(missing);
		return missing;
	}
}

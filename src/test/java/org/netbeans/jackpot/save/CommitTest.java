/*
 * Tests Commit end to end on files in a temporary folder. Each test parses files, swaps in a root
 * whose class was changed through TreeFactory and TreeMaker, commits, and checks the written text
 * and that it compiles. The tests cover minimal edits in place, import handling, full reprinting
 * when a unit must be reformatted, and refusal of read-only files or of a commit with no changes.
 */
package org.netbeans.jackpot.save;

import static org.junit.Assert.*;

import com.sun.source.tree.Tree.Kind;
import com.sun.tools.javac.code.Flags;
import com.sun.tools.javac.code.Symtab;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.*;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.Names;

import java.io.File;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.function.Function;
import java.util.prefs.Preferences;

import javax.lang.model.element.Modifier;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.jackpot.builder.EngineEnvironment;
import org.netbeans.jackpot.builder.TreeFactory;
import org.netbeans.jackpot.engine.ReadOnlyFilesException;
import org.netbeans.jackpot.query.QueryException;
import org.netbeans.jackpot.tree.TreeScanner.RootTree;

public class CommitTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private EngineEnvironment env;
	private TreeFactory factory;
	private TreeMaker make;

	private File write(String name, String text) throws Exception
	{
		File f = new File(tmp.getRoot(), name);
		Files.writeString(f.toPath(), text);
		return f;
	}

	private String read(File f) throws Exception
	{
		return Files.readString(f.toPath());
	}

	private JCClassDecl parse(File... files) throws Exception
	{
		// Each parse replaces env, factory and make, so later helpers work on this parse's trees.
		env = new EngineEnvironment(files);
		factory = new TreeFactory(env.getContext());
		make = TreeMaker.instance(env.getContext());
		return (JCClassDecl) unit(0).getTypeDecls().head;
	}

	private JCCompilationUnit unit(int i)
	{
		return ((RootTree) env.getRootNode()).units.get(i);
	}

	/** Records a new root in which the unit's first class is changed by the function, as a caller does. */
	private void change(int i, Function<JCClassDecl,JCClassDecl> f)
	{
		// Only the first class of a cloned unit is replaced, so every other top-level tree stays
		// the same object and counts as unchanged. setRootNode records the old root for undo.
		JCCompilationUnit unit = unit(i);
		JCClassDecl cls = (JCClassDecl) unit.getTypeDecls().head;
		JCCompilationUnit newUnit = (JCCompilationUnit) unit.clone();
		newUnit.defs = unit.defs.map(t -> t == cls ? f.apply(cls) : t);
		env.setRootNode(new RootTree(((RootTree) env.getRootNode()).units.map(u -> u == unit ? newUnit : u)));
	}

	private static <T extends JCTree> List<T> replace(List<T> list, T old, T neu)
	{
		return list.map(t -> t == old ? neu : t);
	}

	private void commit() throws Exception
	{
		Commit commit = new Commit();
		commit.attachTo(env);
		// Every caller here has changed the root, so the command must report itself enabled.
		assertTrue(commit.isEnabled(env));
		commit.commit();
	}

	private void assertCompiles(File... files)
	{
		// javac gets -d pointing at the temporary folder, plus the file paths. A zero status means
		// the files compiled.
		String[] args = new String[files.length + 2];
		args[0] = "-d";
		args[1] = tmp.getRoot().getPath();
		for (int i = 0; i < files.length; i++)
			args[i + 2] = files[i].getPath();
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
	}

	private JCVariableDecl field(String name, JCExpression type)
	{
		return make.VarDef((JCModifiers) factory.Modifiers(EnumSet.of(Modifier.PRIVATE)),
			Names.instance(env.getContext()).fromString(name), type, null);
	}

	@Test
	public void writesOnlyWhatChanged() throws Exception
	{
		File f = write("A.java", "package p;\n\npublic class A\n{\n"
			+ "\tint count(int a, int b)\n\t{\n\t\tint y = a + b;\n\t\treturn y;\n\t}\n\n"
			+ "\t/** Obsolete. */\n\tvoid obsolete()\n\t{\n\t}\n\n"
			+ "\tvoid check(int x)\n\t{\n\t\tif (x > 0) {\n\t\t\tx++;\n\t\t}\n\t}\n}\n");
		File g = write("B.java", "package p;\n\nclass B\n{\n}\n");
		parse(f, g);
		long modified = g.lastModified();
		change(0, cls -> {
			JCMethodDecl count = (JCMethodDecl) cls.defs.get(1), obsolete = (JCMethodDecl) cls.defs.get(2), check = (JCMethodDecl) cls.defs.get(3);
			JCBlock body = (JCBlock) count.body.clone();
			// Cloning the statement and reusing the sum's operands keeps children shared with the
			// old statement. The two then pair, and only the initializer shows as changed.
			JCVariableDecl y = (JCVariableDecl) body.stats.head.clone();
			JCBinary sum = (JCBinary) y.init;
			y.init = (JCExpression) factory.Binary(Kind.MULTIPLY, sum.lhs, sum.rhs);
			body.stats = replace(body.stats, body.stats.head, y);
			// setLabel gives a renamed copy that still shares modifiers, return type and
			// parameters. The result is a name diff plus the body's changes.
			JCMethodDecl renamed = (JCMethodDecl) factory.setLabel(count, "product");
			renamed.body = body;
			JCIf oldIf = (JCIf) check.body.stats.head;
			JCIf newIf = (JCIf) oldIf.clone();
			// Adding an else makes the whole if a single modification instead of diffs inside its
			// parts.
			newIf.elsepart = make.Block(0, List.of(make.Return(null)));
			JCBlock checkBody = (JCBlock) check.body.clone();
			checkBody.stats = List.of(newIf);
			JCMethodDecl newCheck = (JCMethodDecl) check.clone();
			newCheck.body = checkBody;
			// obsolete has a doc comment, so removing it yields a comment deletion and a
			// declaration deletion.
			JCClassDecl c = (JCClassDecl) factory.removeClassMember(cls, obsolete);
			c.defs = replace(replace(c.defs, count, renamed), check, newCheck);
			// Going from public to public final changes only the modifier flags.
			c.mods = (JCModifiers) factory.Modifiers(EnumSet.of(Modifier.PUBLIC, Modifier.FINAL));
			return (JCClassDecl) factory.addClassMember(c, field("total", (JCExpression) factory.PrimitiveType(javax.lang.model.type.TypeKind.INT)));
		});
		commit();
		// Only the edited spans differ from the input. The deleted method and its comment leave
		// just their lines' tabs, and the new field follows check's closing brace on its own line.
		assertEquals("package p;\n\npublic final class A\n{\n"
			+ "\tint product(int a, int b)\n\t{\n\t\tint y = a * b;\n\t\treturn y;\n\t}\n\n\t\n\t\n\n"
			+ "\tvoid check(int x)\n\t{\n\t\tif (x > 0) {\n\t\t\tx++;\n\t\t} else {\n"
			+ "                    return;\n                }\n\t}\n        private int total;\n}\n", read(f));
		// B.java's unit was not changed, so its file keeps its modification time.
		assertEquals(modified, g.lastModified());
		assertCompiles(f, g);
	}

	private File addListField(String imports) throws Exception
	{
		File f = write("C.java", "package p;\n\n" + imports + "\nclass C\n{\n    File file;\n}\n");
		parse(f);
		Symtab symtab = env.getSymbolTable();
		Names names = Names.instance(env.getContext());
		// The type java.util.List<String> is built from symbols, so Commit has to supply the List
		// import.
		JCExpression type = make.TypeApply(make.QualIdent(symtab.enterClass(symtab.java_base, names.fromString("java.util.List"))),
			List.of(make.QualIdent(symtab.stringType.tsym)));
		change(0, cls -> (JCClassDecl) factory.addClassMember(cls, field("names", type)));
		commit();
		assertCompiles(f);
		return f;
	}

	@Test
	public void addsMissingImports() throws Exception
	{
		File f = addListField("import java.io.File;\n");
		assertEquals("package p;\n\nimport java.io.File;\nimport java.util.List;\n\nclass C\n{\n    File file;\n"
			+ "    private List<String> names;\n}\n", read(f));
		// Commit reads its options from the preferences node named after its class. fixImports is
		// removed afterwards so it does not carry over.
		Preferences prefs = Preferences.userRoot().node(Commit.class.getName().replace('.', '/'));
		prefs.putBoolean("fixImports", true);
		try
		{
			f = addListField("import java.util.Map;\nimport java.io.*;\n");
		}
		finally
		{
			prefs.remove("fixImports");
		}
		// With fixImports, the imports are rewritten in sorted order, keeping the star import and
		// adding List between.
		assertTrue(read(f), read(f).contains("\nimport java.io.*;\nimport java.util.List;\nimport java.util.Map;\n\nclass C"));
	}

	@Test
	public void printsWholeUnitWhenItMustReformat() throws Exception
	{
		Preferences prefs = Preferences.userRoot().node(Commit.class.getName().replace('.', '/'));
		// Each pass forces a full reprint a different way: the forceReformat preference, a file
		// changed on disk after parsing, or a deleted file.
		for (String why : new String[] {"forceReformat", "modified", "gone"})
		{
			File f = write("D.java", "package p;\n\nimport java.util.*;\n\npublic class D\n{\n"
				+ "\tprivate   List<String> items=new ArrayList<String>();\n\tint size() { return items.size(); }\n}\n");
			parse(f);
			change(0, cls -> (JCClassDecl) factory.addClassMember(cls, field("n", (JCExpression) factory.PrimitiveType(javax.lang.model.type.TypeKind.INT))));
			if (why.equals("modified"))
				Files.writeString(f.toPath(), read(f) + "// changed\n");
			if (why.equals("gone"))
				f.delete();
			// Set explicitly to false in the other two passes, so only the file's state can cause
			// the reprint there.
			prefs.putBoolean("forceReformat", why.equals("forceReformat"));
			try
			{
				commit();
			}
			finally
			{
				prefs.remove("forceReformat");
			}
			// A reprint expands the star import into the single imports used, moves braces onto
			// their declaration lines and normalizes spacing.
			assertEquals(why, "package p;\n\nimport java.util.ArrayList;\nimport java.util.List;\n\npublic class D {\n"
				+ "    private List<String> items = new ArrayList<String>();\n    int size() {\n        return items.size();\n    }\n"
				+ "    private int n;\n}\n", read(f));
			assertCompiles(f);
		}
	}

	@Test
	public void reportsReadOnlyFilesAndRefusesNoChanges() throws Exception
	{
		File f = write("E.java", "class E\n{\n    int m;\n}\n");
		File g = write("F.java", "class F\n{\n    int m;\n}\n");
		parse(f, g);
		for (int i = 0; i < 2; i++)
			change(i, cls -> (JCClassDecl) factory.addClassMember(cls, field("n", (JCExpression) factory.PrimitiveType(javax.lang.model.type.TypeKind.INT))));
		// Only E.java is read-only; F.java stays writable.
		f.setWritable(false);
		try
		{
			commit();
			fail();
		}
		catch (ReadOnlyFilesException e)
		{
			// The message names the read-only file but not the writable one.
			assertTrue(e.getMessage().contains(f.getPath()) && !e.getMessage().contains(g.getPath()));
		}
		assertEquals("class E\n{\n    int m;\n}\n", read(f));
		// F.java was still written, although the commit as a whole threw.
		assertEquals("class F\n{\n    int m;\n    private int n;\n}\n", read(g));

		// A fresh environment has no changes, so isEnabled is false and commit throws.
		parse(g);
		Commit commit = new Commit();
		commit.attachTo(env);
		assertFalse(commit.isEnabled(env));
		try
		{
			commit.commit();
			fail();
		}
		catch (QueryException e)
		{
			assertEquals("No changes to commit", e.getMessage());
		}
	}
}

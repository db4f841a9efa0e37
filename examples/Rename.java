/*
 * Finds the first method in the given file whose name matches the second argument, renames it
 * through copies of its class and unit, and makes the copy the environment's root. It then saves
 * the result with a Commit when that query is enabled, and prints the file as it now stands on
 * disk.
 */
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCClassDecl;
import com.sun.tools.javac.tree.JCTree.JCCompilationUnit;
import com.sun.tools.javac.tree.JCTree.JCMethodDecl;
import com.sun.tools.javac.util.List;

import java.io.File;
import java.nio.file.Files;

import org.netbeans.jackpot.builder.EngineEnvironment;
import org.netbeans.jackpot.builder.TreeFactory;
import org.netbeans.jackpot.save.Commit;
import org.netbeans.jackpot.tree.TreeScanner.RootTree;

/**
 * Renames a method of a source file in place and prints the file: Rename FILE METHOD NEW-NAME
 */
public class Rename
{
	public static void main(String[] args) throws Exception
	{
		File file = new File(args[0]);
		EngineEnvironment env = new EngineEnvironment(file);
		JCCompilationUnit unit = ((RootTree) env.getRootNode()).units.head;
		// Each type declaration is cast to JCClassDecl, and the search stops at the first match,
		// so only one method is renamed even when overloads share the name.
		for (JCTree type : unit.getTypeDecls())
			for (JCTree member : ((JCClassDecl) type).defs)
				if (member instanceof JCMethodDecl && ((JCMethodDecl) member).name.contentEquals(args[1]))
				{
					JCTree renamed = (JCTree) new TreeFactory(env.getContext()).setLabel(member, args[2]);
					JCClassDecl newType = (JCClassDecl) type.clone();
					// Swaps in the renamed method by identity. The parsed class and unit stay
					// untouched, so the undo list can pair the new root with the old one.
					newType.defs = newType.defs.map(t -> t == member ? renamed : t);
					JCCompilationUnit newUnit = (JCCompilationUnit) unit.clone();
					newUnit.defs = unit.defs.map(t -> t == type ? newType : t);
					env.setRootNode(new RootTree(List.of(newUnit)));
					Commit commit = new Commit();
					commit.attachTo(env);
					if (commit.isEnabled(env))
						commit.commit();
					System.out.print(Files.readString(file.toPath()));
					return;
				}
		// Reached only when no member of any class matched; the exit status is 1.
		System.err.println("no method " + args[1] + " in " + file);
		System.exit(1);
	}
}

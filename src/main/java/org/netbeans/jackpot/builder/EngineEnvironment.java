/*
 * Parses and attributes the given files with javac and keeps the compiler context for later tree
 * building. It also holds the current root tree, which starts as one RootTree over every parsed
 * unit. setRootNode replaces that root as transformations run and records each replacement in the
 * undo list.
 */
package org.netbeans.jackpot.builder;

import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.Tree;
import com.sun.tools.javac.api.JavacTaskImpl;
import com.sun.tools.javac.api.JavacTool;
import com.sun.tools.javac.code.Symtab;
import com.sun.tools.javac.tree.JCTree.JCCompilationUnit;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.ListBuffer;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;

import org.netbeans.jackpot.engine.ApplicationContext;
import org.netbeans.jackpot.engine.CommandEnvironment;
import org.netbeans.jackpot.engine.UndoList;
import org.netbeans.jackpot.tree.TreeScanner.RootTree;

/**
 * The source files, parsed and attributed by javac, and the transformed roots recorded since.
 */
public class EngineEnvironment implements CommandEnvironment {
    private final Context context;
    private final ApplicationContext applicationContext;
    private final UndoList undoList = new UndoList();
    private Tree root;

    public EngineEnvironment(File... files) throws IOException {
        JavacTool tool = JavacTool.create();
        StandardJavaFileManager fileManager = tool.getStandardFileManager(null, null, null);
        Iterable<? extends JavaFileObject> sources = fileManager.getJavaFileObjectsFromFiles(Arrays.asList(files));
        // The file texts are read before parsing. They are the baseline that later rewriting
        // compares the disk against.
        applicationContext = new ApplicationContext(sources);
        JavacTaskImpl task = (JavacTaskImpl) tool.getTask(null, fileManager, null, null, null, sources);
        ListBuffer<JCCompilationUnit> units = new ListBuffer<>();
        for (CompilationUnitTree unit : task.parse())
            units.append((JCCompilationUnit) unit);
        // Attribution fills in the symbols and types of the parsed trees. The units collected
        // above are those same trees, so the root sees the results.
        task.analyze();
        context = task.getContext();
        root = new RootTree(units.toList());
    }

    public Context getContext() {
        return context;
    }

    public Symtab getSymbolTable() {
        return Symtab.instance(context);
    }

    public Tree getRootNode() {
        return root;
    }

    /** Makes the transformed root the current one; the undo list keeps the root it replaced. */
    public void setRootNode(Tree newRoot) {
        // Successive calls chain: each new root maps to the one before it, back to the parsed
        // root.
        undoList.put(newRoot, root);
        root = newRoot;
    }

    public UndoList getUndoList() {
        return undoList;
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }
}

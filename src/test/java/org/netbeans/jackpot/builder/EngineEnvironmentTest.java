/*
 * Checks that EngineEnvironment parses and attributes several files into one RootTree, and that
 * replacing the root records the old one in the undo list.
 */
package org.netbeans.jackpot.builder;

import static org.junit.Assert.*;

import com.sun.tools.javac.tree.JCTree.JCClassDecl;
import com.sun.tools.javac.tree.JCTree.JCVariableDecl;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.jackpot.tree.TreeScanner.RootTree;

public class EngineEnvironmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void parsesAndAttributesFilesAndRecordsRoots() throws Exception {
        File a = tmp.newFile("A.java"), b = tmp.newFile("B.java");
        Files.writeString(a.toPath(), "class A { B b; }");
        Files.writeString(b.toPath(), "class B { }");
        EngineEnvironment env = new EngineEnvironment(a, b);
        RootTree root = (RootTree) env.getRootNode();
        assertEquals(2, root.units.size());
        // Index 1, because index 0 holds the constructor javac generated for A.
        JCVariableDecl field = (JCVariableDecl) ((JCClassDecl) root.units.head.getTypeDecls().head).defs.get(1);
        // Field b's type resolves to B's class symbol from the other file.
        assertSame(((JCClassDecl) root.units.get(1).getTypeDecls().head).sym, field.sym.type.tsym);
        assertNull(env.getUndoList().getOld(root));

        RootTree newRoot = new RootTree(root.units);
        env.setRootNode(newRoot);
        assertSame(newRoot, env.getRootNode());
        // Only the replacement has an old tree recorded; the first root had none.
        assertSame(root, env.getUndoList().getOld(newRoot));
    }
}

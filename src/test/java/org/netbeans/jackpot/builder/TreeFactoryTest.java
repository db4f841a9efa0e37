/*
 * Tests TreeFactory on the trees of a parsed and attributed class. Each builder maps a Tree.Kind
 * or modifier set to javac's tag, bound, flags or type tag. The label and member methods return
 * changed copies while the given trees keep their names and members. Kinds a builder does not take
 * raise IllegalArgumentException.
 */
package org.netbeans.jackpot.builder;

import static org.junit.Assert.*;

import com.sun.source.tree.Tree.Kind;
import com.sun.tools.javac.code.BoundKind;
import com.sun.tools.javac.code.Flags;
import com.sun.tools.javac.code.TypeTag;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumSet;

import javax.lang.model.element.Modifier;
import javax.lang.model.type.TypeKind;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.jackpot.tree.TreeScanner.RootTree;

public class TreeFactoryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TreeFactory factory;
    private JCClassDecl cls;
    private JCVariableDecl x;
    private JCMethodDecl m;
    private JCExpression ident;

    @Before
    public void parse() throws Exception {
        File f = tmp.newFile("A.java");
        Files.writeString(f.toPath(), "class A { int x; int m() { return x; } }");
        EngineEnvironment env = new EngineEnvironment(f);
        factory = new TreeFactory(env.getContext());
        // defs starts with the generated default constructor, so x and m are at indexes 1 and 2.
        cls = (JCClassDecl) ((RootTree) env.getRootNode()).units.head.getTypeDecls().head;
        x = (JCVariableDecl) cls.defs.get(1);
        m = (JCMethodDecl) cls.defs.get(2);
        // ident is the x in "return x", reused below as every operand.
        ident = ((JCReturn) m.body.stats.head).expr;
    }

    @Test
    public void buildsTreesAndLeavesGivenOnesAsTheyWere() {
        // CONDITIONAL_OR becomes javac's OR tag, and LEFT_SHIFT_ASSIGNMENT becomes SL_ASG.
        assertEquals(JCTree.Tag.OR, ((JCTree) factory.Binary(Kind.CONDITIONAL_OR, ident, ident)).getTag());
        assertEquals(JCTree.Tag.SL_ASG, ((JCTree) factory.CompoundAssignment(Kind.LEFT_SHIFT_ASSIGNMENT, ident, ident)).getTag());
        assertEquals(JCTree.Tag.NOT, ((JCTree) factory.Unary(Kind.LOGICAL_COMPLEMENT, ident)).getTag());
        assertEquals(BoundKind.SUPER, ((JCWildcard) factory.Wildcard(Kind.SUPER_WILDCARD, x.vartype)).kind.kind);
        // The modifier set becomes the matching javac flag bits ORed together.
        assertEquals(Flags.PRIVATE | Flags.STRICTFP, ((JCModifiers) factory.Modifiers(EnumSet.of(Modifier.PRIVATE, Modifier.STRICTFP))).flags);
        assertEquals(TypeTag.VOID, ((JCPrimitiveTypeTree) factory.PrimitiveType(TypeKind.VOID)).typetag);

        // renamed is a copy; the original m keeps its name, as asserted below.
        JCMethodDecl renamed = (JCMethodDecl) factory.setLabel(m, "n");
        assertEquals("n", renamed.name.toString());
        assertEquals("y", ((JCVariableDecl) factory.setLabel(x, "y")).name.toString());
        // addClassMember appends after the existing members, the generated constructor included.
        assertEquals(Arrays.asList(cls.defs.head, x, m, renamed), factory.addClassMember(cls, renamed).getMembers());
        assertEquals(Arrays.asList(cls.defs.head, m), factory.removeClassMember(cls, x).getMembers());
        assertEquals("m", m.name.toString());
        assertEquals("x", x.name.toString());
        // Neither add nor remove touched the parsed class's own list of three members.
        assertEquals(3, cls.defs.size());
    }

    @Test
    public void refusesKindsThatAMethodDoesNotTake() {
        // Each call passes a kind or value outside what that builder accepts, such as an
        // assignment kind to Binary or a block to setLabel.
        assertThrows(IllegalArgumentException.class, () -> factory.Binary(Kind.PLUS_ASSIGNMENT, ident, ident));
        assertThrows(IllegalArgumentException.class, () -> factory.CompoundAssignment(Kind.PLUS, ident, ident));
        assertThrows(IllegalArgumentException.class, () -> factory.Unary(Kind.MINUS, ident));
        assertThrows(IllegalArgumentException.class, () -> factory.Wildcard(Kind.IDENTIFIER, null));
        assertThrows(IllegalArgumentException.class, () -> factory.setLabel(m.body, "b"));
        assertThrows(IllegalArgumentException.class, () -> factory.Modifiers(EnumSet.of(Modifier.DEFAULT)));
        assertThrows(IllegalArgumentException.class, () -> factory.PrimitiveType(TypeKind.ARRAY));
    }
}

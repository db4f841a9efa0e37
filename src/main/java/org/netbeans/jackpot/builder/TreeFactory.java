/*
 * Creates javac trees for operators, wildcards, modifiers and primitive types from the public Tree
 * and Modifier enums, and returns renamed or member-edited copies of existing trees. Each enum
 * constant is first turned into a case number through a switch map table, and each case picks the
 * javac tag, bound kind, flag or type tag. A constant whose number has no case throws
 * IllegalArgumentException. Tree arguments must be javac trees, since they are cast to JCTree
 * types.
 */
package org.netbeans.jackpot.builder;

import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompoundAssignmentTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.ModifiersTree;
import com.sun.source.tree.PrimitiveTypeTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.UnaryTree;
import com.sun.source.tree.WildcardTree;
import com.sun.tools.javac.code.BoundKind;
import com.sun.tools.javac.code.Flags;
import com.sun.tools.javac.code.TypeTag;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.*;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.Name;
import com.sun.tools.javac.util.Names;

import java.util.Set;

import javax.lang.model.element.Modifier;
import javax.lang.model.type.TypeKind;

/**
 * Builds new trees with javac's TreeMaker. No method changes a tree it is given: each returns a
 * new tree or a copy, so the trees first parsed stay as they were.
 */
public class TreeFactory {
    /**
     * Selects what modifyClassMember does to the member list.
     */
    public enum Operation { ADD, REMOVE }

    private final TreeMaker make;
    private final Names names;

    public TreeFactory(Context context) {
        // TreeMaker and Names are per-context singletons, so trees and names made here belong to
        // the same compilation as the context's parsed units.
        make = TreeMaker.instance(context);
        names = Names.instance(context);
    }

    public BinaryTree Binary(Tree.Kind kind, ExpressionTree left, ExpressionTree right) {
        JCTree.Tag tag = switch (TreeFactorySwitchMaps.treeKindSwitchMap[kind.ordinal()]) {
            case 1 -> Tag.MUL;
            case 2 -> Tag.DIV;
            case 3 -> Tag.MOD;
            case 4 -> Tag.PLUS;
            case 5 -> Tag.MINUS;
            case 6 -> Tag.SL;
            case 7 -> Tag.SR;
            case 8 -> Tag.USR;
            case 9 -> Tag.LT;
            case 10 -> Tag.GT;
            case 11 -> Tag.LE;
            case 12 -> Tag.GE;
            case 13 -> Tag.EQ;
            case 14 -> Tag.NE;
            case 15 -> Tag.BITAND;
            case 16 -> Tag.BITXOR;
            case 17 -> Tag.BITOR;
            case 18 -> Tag.AND;
            case 19 -> Tag.OR;
            default -> throw new IllegalArgumentException("not a binary operator: " + kind);
        };
        // make.Binary builds a new node at the maker's current position; the operands are reused
        // as given, not copied.
        return make.Binary(tag, (JCExpression) left, (JCExpression) right);
    }

    public CompoundAssignmentTree CompoundAssignment(Tree.Kind kind, ExpressionTree variable, ExpressionTree expression) {
        JCTree.Tag tag = switch (TreeFactorySwitchMaps.treeKindSwitchMap[kind.ordinal()]) {
            case 20 -> Tag.MUL_ASG;
            case 21 -> Tag.DIV_ASG;
            case 22 -> Tag.MOD_ASG;
            case 23 -> Tag.PLUS_ASG;
            case 24 -> Tag.MINUS_ASG;
            case 25 -> Tag.SL_ASG;
            case 26 -> Tag.SR_ASG;
            case 27 -> Tag.USR_ASG;
            case 28 -> Tag.BITAND_ASG;
            case 29 -> Tag.BITXOR_ASG;
            case 30 -> Tag.BITOR_ASG;
            default -> throw new IllegalArgumentException("not a compound assignment: " + kind);
        };
        // Assignop takes JCTree operands, so the arguments are cast to JCTree rather than
        // JCExpression.
        return make.Assignop(tag, (JCTree) variable, (JCTree) expression);
    }

    public UnaryTree Unary(Tree.Kind kind, ExpressionTree arg) {
        JCTree.Tag tag = switch (TreeFactorySwitchMaps.treeKindSwitchMap[kind.ordinal()]) {
            case 31 -> Tag.POSTINC;
            case 32 -> Tag.POSTDEC;
            case 33 -> Tag.PREINC;
            case 34 -> Tag.PREDEC;
            case 35 -> Tag.POS;
            case 36 -> Tag.NEG;
            case 37 -> Tag.COMPL;
            case 38 -> Tag.NOT;
            default -> throw new IllegalArgumentException("not a unary operator: " + kind);
        };
        return make.Unary(tag, (JCExpression) arg);
    }

    public WildcardTree Wildcard(Tree.Kind kind, Tree bound) {
        BoundKind boundKind = switch (TreeFactorySwitchMaps.treeKindSwitchMap[kind.ordinal()]) {
            case 39 -> BoundKind.UNBOUND;
            case 40 -> BoundKind.EXTENDS;
            case 41 -> BoundKind.SUPER;
            default -> throw new IllegalArgumentException("not a wildcard: " + kind);
        };
        // The bound kind is wrapped in its own TypeBoundKind tree, which Wildcard takes as its
        // first argument.
        return make.Wildcard(make.TypeBoundKind(boundKind), (JCTree) bound);
    }

    /** Returns a copy of the tree with its name or label changed. */
    public Tree setLabel(Tree tree, CharSequence label) {
        // The label becomes an interned javac Name from the context's name table, so it compares
        // by identity with the names in the parsed trees.
        Name name = names.fromString(label.toString());
        // The tree is cloned before the switch, so a kind without a name still leaves the original
        // untouched; the throw then discards the clone.
        JCTree copy = (JCTree) ((JCTree) tree).clone();
        switch (TreeFactorySwitchMaps.treeKindSwitchMap[tree.getKind().ordinal()]) {
            case 42: ((JCBreak) copy).label = name; break;
            case 43: ((JCClassDecl) copy).name = name; break;
            case 44: ((JCContinue) copy).label = name; break;
            case 45: ((JCIdent) copy).name = name; break;
            case 46: ((JCLabeledStatement) copy).label = name; break;
            case 47: ((JCFieldAccess) copy).name = name; break;
            case 48: ((JCMethodDecl) copy).name = name; break;
            case 49: ((JCTypeParameter) copy).name = name; break;
            case 50: ((JCVariableDecl) copy).name = name; break;
            default: throw new IllegalArgumentException("tree has no name or label: " + tree.getKind());
        }
        return copy;
    }

    public ModifiersTree Modifiers(Set<Modifier> modifiers) {
        // Flags start at zero, so an empty set yields a modifiers tree with no flags.
        long flags = 0;
        for (Modifier modifier : modifiers) {
            // Each modifier contributes one flag bit, OR-ed in. A modifier whose number has no
            // case throws before any tree is built.
            flags |= switch (TreeFactorySwitchMaps.modifierSwitchMap[modifier.ordinal()]) {
                case 1 -> Flags.PUBLIC;
                case 2 -> Flags.PROTECTED;
                case 3 -> Flags.PRIVATE;
                case 4 -> Flags.ABSTRACT;
                case 5 -> Flags.STATIC;
                case 6 -> Flags.FINAL;
                case 7 -> Flags.TRANSIENT;
                case 8 -> Flags.VOLATILE;
                case 9 -> Flags.SYNCHRONIZED;
                case 10 -> Flags.NATIVE;
                case 11 -> Flags.STRICTFP;
                default -> throw new IllegalArgumentException("not a modifier flag: " + modifier);
            };
        }
        return make.Modifiers(flags);
    }

    public PrimitiveTypeTree PrimitiveType(TypeKind kind) {
        TypeTag tag = switch (TreeFactorySwitchMaps.typeKindSwitchMap[kind.ordinal()]) {
            case 1 -> TypeTag.BOOLEAN;
            case 2 -> TypeTag.BYTE;
            case 3 -> TypeTag.SHORT;
            case 4 -> TypeTag.INT;
            case 5 -> TypeTag.LONG;
            case 6 -> TypeTag.CHAR;
            case 7 -> TypeTag.FLOAT;
            case 8 -> TypeTag.DOUBLE;
            case 9 -> TypeTag.VOID;
            default -> throw new IllegalArgumentException("not a primitive type: " + kind);
        };
        return make.TypeIdent(tag);
    }

    /**
     * The member is appended after the existing ones, so it comes last in the class body.
     */
    public ClassTree addClassMember(ClassTree clazz, Tree member) {
        return modifyClassMember(clazz, member, Operation.ADD);
    }

    /**
     * Removes every entry of the member list that equals member. A copy is returned even when
     * nothing matched.
     */
    public ClassTree removeClassMember(ClassTree clazz, Tree member) {
        return modifyClassMember(clazz, member, Operation.REMOVE);
    }

    private ClassTree modifyClassMember(ClassTree clazz, Tree member, Operation op) {
        // Only the class node is cloned. javac lists are immutable, so giving copy.defs a new list
        // leaves the original class's members as they were.
        JCClassDecl copy = (JCClassDecl) ((JCClassDecl) clazz).clone();
        switch (TreeFactorySwitchMaps.operationSwitchMap[op.ordinal()]) {
            case 1: copy.defs = copy.defs.append((JCTree) member); break;
            case 2: copy.defs = List.filter(copy.defs, (JCTree) member); break;
            default: throw new IllegalArgumentException("unknown operation: " + op);
        }
        return copy;
    }
}

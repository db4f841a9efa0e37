/*
 * Builds lookup tables that turn the runtime ordinal of an enum constant into a fixed, small case
 * number, so code switching on these enums depends on the numbers set here rather than on ordinal
 * positions that can shift between runtime versions of the enum. There are four tables, one each
 * for TreeFactory.Operation, TypeKind, Modifier and Tree.Kind, all filled once by the static
 * initializer when the class is first loaded. Each table is sized from the enum's values() at run
 * time, so any ordinal the running enum can produce is a valid index. Entries that are never
 * assigned keep Java's default of 0, which no assignment here uses, so 0 marks a constant with no
 * case.
 */
package org.netbeans.jackpot.builder;

import com.sun.source.tree.Tree;

import javax.lang.model.element.Modifier;
import javax.lang.model.type.TypeKind;

/**
 * Maps enum ordinals to the case numbers used by the switches in {@link TreeFactory}.
 * Constants missing from the runtime version of an enum are skipped.
 */
class TreeFactorySwitchMaps {
    /**
     * Indexed by Tree.Kind ordinal and filled last in the static block. Because the field is final
     * it is assigned exactly once, outside any try, so it is definitely assigned even if every
     * entry store below fails.
     */
    static final int[] treeKindSwitchMap;
    static final int[] modifierSwitchMap;
    static final int[] typeKindSwitchMap;
    /**
     * Unlike the other three tables, this one is allocated in its own initializer. Static
     * initializers execute in textual order, so this runs before the static block, and the block's
     * first stores find the array already present.
     */
    static final int[] operationSwitchMap = new int[TreeFactory.Operation.values().length];

    static {
        // Each store sits in its own try, so a NoSuchFieldError from one missing constant drops
        // only that entry and the remaining stores still run. A single shared try would abandon
        // every entry after the first failure.
        try {
            operationSwitchMap[TreeFactory.Operation.ADD.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            operationSwitchMap[TreeFactory.Operation.REMOVE.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // The allocation comes before its try blocks so the stores have an array to write into.
        // For example, if the runtime TypeKind has N constants the array has N slots, and the slot
        // at BOOLEAN's ordinal holds 1.
        typeKindSwitchMap = new int[TypeKind.values().length];
        try {
            typeKindSwitchMap[TypeKind.BOOLEAN.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            typeKindSwitchMap[TypeKind.BYTE.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            typeKindSwitchMap[TypeKind.SHORT.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        try {
            typeKindSwitchMap[TypeKind.INT.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {}
        try {
            typeKindSwitchMap[TypeKind.LONG.ordinal()] = 5;
        } catch (NoSuchFieldError ex) {}
        try {
            typeKindSwitchMap[TypeKind.CHAR.ordinal()] = 6;
        } catch (NoSuchFieldError ex) {}
        try {
            typeKindSwitchMap[TypeKind.FLOAT.ordinal()] = 7;
        } catch (NoSuchFieldError ex) {}
        try {
            typeKindSwitchMap[TypeKind.DOUBLE.ordinal()] = 8;
        } catch (NoSuchFieldError ex) {}
        // Only the primitive kinds and VOID get numbers, 1 to 9. Every other TypeKind, such as
        // DECLARED or ARRAY, stays 0 and matches no case number defined here.
        try {
            typeKindSwitchMap[TypeKind.VOID.ordinal()] = 9;
        } catch (NoSuchFieldError ex) {}
        // Modifier case numbers run from 1 to 11 in the order listed, independent of ordinal. Any
        // Modifier constant not listed keeps 0. A constant inserted into the enum shifts ordinals
        // but not these numbers, because each slot is located by ordinal() at run time.
        modifierSwitchMap = new int[Modifier.values().length];
        try {
            modifierSwitchMap[Modifier.PUBLIC.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            modifierSwitchMap[Modifier.PROTECTED.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            modifierSwitchMap[Modifier.PRIVATE.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        try {
            modifierSwitchMap[Modifier.ABSTRACT.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {}
        try {
            modifierSwitchMap[Modifier.STATIC.ordinal()] = 5;
        } catch (NoSuchFieldError ex) {}
        try {
            modifierSwitchMap[Modifier.FINAL.ordinal()] = 6;
        } catch (NoSuchFieldError ex) {}
        try {
            modifierSwitchMap[Modifier.TRANSIENT.ordinal()] = 7;
        } catch (NoSuchFieldError ex) {}
        try {
            modifierSwitchMap[Modifier.VOLATILE.ordinal()] = 8;
        } catch (NoSuchFieldError ex) {}
        try {
            modifierSwitchMap[Modifier.SYNCHRONIZED.ordinal()] = 9;
        } catch (NoSuchFieldError ex) {}
        try {
            modifierSwitchMap[Modifier.NATIVE.ordinal()] = 10;
        } catch (NoSuchFieldError ex) {}
        try {
            modifierSwitchMap[Modifier.STRICTFP.ordinal()] = 11;
        } catch (NoSuchFieldError ex) {}
        // Tree.Kind numbers follow groups: 1 to 19 for binary operators, 20 to 30 for compound
        // assignments, 31 to 38 for unary operators, 39 to 41 for wildcards, and 42 to 50 for the
        // remaining listed kinds.
        treeKindSwitchMap = new int[Tree.Kind.values().length];
        try {
            treeKindSwitchMap[Tree.Kind.MULTIPLY.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.DIVIDE.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.REMAINDER.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.PLUS.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.MINUS.ordinal()] = 5;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.LEFT_SHIFT.ordinal()] = 6;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.RIGHT_SHIFT.ordinal()] = 7;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.UNSIGNED_RIGHT_SHIFT.ordinal()] = 8;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.LESS_THAN.ordinal()] = 9;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.GREATER_THAN.ordinal()] = 10;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.LESS_THAN_EQUAL.ordinal()] = 11;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.GREATER_THAN_EQUAL.ordinal()] = 12;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.EQUAL_TO.ordinal()] = 13;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.NOT_EQUAL_TO.ordinal()] = 14;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.AND.ordinal()] = 15;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.XOR.ordinal()] = 16;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.OR.ordinal()] = 17;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.CONDITIONAL_AND.ordinal()] = 18;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.CONDITIONAL_OR.ordinal()] = 19;
        } catch (NoSuchFieldError ex) {}
        // Compound assignments continue the sequence at 20 rather than reusing the numbers of the
        // matching binary operators. So MULTIPLY maps to 1 while MULTIPLY_ASSIGNMENT maps to 20,
        // and a switch can tell the two apart.
        try {
            treeKindSwitchMap[Tree.Kind.MULTIPLY_ASSIGNMENT.ordinal()] = 20;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.DIVIDE_ASSIGNMENT.ordinal()] = 21;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.REMAINDER_ASSIGNMENT.ordinal()] = 22;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.PLUS_ASSIGNMENT.ordinal()] = 23;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.MINUS_ASSIGNMENT.ordinal()] = 24;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.LEFT_SHIFT_ASSIGNMENT.ordinal()] = 25;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.RIGHT_SHIFT_ASSIGNMENT.ordinal()] = 26;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.UNSIGNED_RIGHT_SHIFT_ASSIGNMENT.ordinal()] = 27;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.AND_ASSIGNMENT.ordinal()] = 28;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.XOR_ASSIGNMENT.ordinal()] = 29;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.OR_ASSIGNMENT.ordinal()] = 30;
        } catch (NoSuchFieldError ex) {}
        try {
            // Postfix and prefix forms of the same operator get separate numbers, 31 and 32 versus
            // 33 and 34, so increment and decrement are distinguished by position as well as
            // direction.
            treeKindSwitchMap[Tree.Kind.POSTFIX_INCREMENT.ordinal()] = 31;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.POSTFIX_DECREMENT.ordinal()] = 32;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.PREFIX_INCREMENT.ordinal()] = 33;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.PREFIX_DECREMENT.ordinal()] = 34;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.UNARY_PLUS.ordinal()] = 35;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.UNARY_MINUS.ordinal()] = 36;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.BITWISE_COMPLEMENT.ordinal()] = 37;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.LOGICAL_COMPLEMENT.ordinal()] = 38;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.UNBOUNDED_WILDCARD.ordinal()] = 39;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.EXTENDS_WILDCARD.ordinal()] = 40;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.SUPER_WILDCARD.ordinal()] = 41;
        } catch (NoSuchFieldError ex) {}
        // From here the kinds are listed alphabetically by name. The order matters only in that
        // each number must stay paired with the same constant, since a lookup reads the slot by
        // ordinal.
        try {
            treeKindSwitchMap[Tree.Kind.BREAK.ordinal()] = 42;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.CLASS.ordinal()] = 43;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.CONTINUE.ordinal()] = 44;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.IDENTIFIER.ordinal()] = 45;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.LABELED_STATEMENT.ordinal()] = 46;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.MEMBER_SELECT.ordinal()] = 47;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.METHOD.ordinal()] = 48;
        } catch (NoSuchFieldError ex) {}
        try {
            treeKindSwitchMap[Tree.Kind.TYPE_PARAMETER.ordinal()] = 49;
        } catch (NoSuchFieldError ex) {}
        // VARIABLE gets 50, the highest number in this table. Any Tree.Kind not named in this
        // block, including one present only in a newer runtime, reads as 0.
        try {
            treeKindSwitchMap[Tree.Kind.VARIABLE.ordinal()] = 50;
        } catch (NoSuchFieldError ex) {}
    }
}

/*
 * Serves as the base of an expression tree whose nodes link to their parent. Subclasses use
 * validateChild to reject null, already-attached or cyclic children before attaching them, and
 * they supply evaluate against a context and function registry. getVariables and toString both
 * walk the tree recursively through LinkedNode left and right branches and FunctionNode arguments.
 * getVariables gathers distinct names, and toString prints a fully parenthesised infix form.
 */
package com.aspose.diagram;

import com.aspose.diagram.support.StringHelper;

abstract class ExpressionNode {

    /**
     * Null marks a root or detached node; hasAncestor and validateChild depend on this link.
     */
    public ExpressionNode parent = null;

    public abstract double evaluate(EvalContext context, FunctionRegistry registry);

    /**
     * The walk starts at this node itself, so a node counts as its own ancestor.
     */
    public boolean hasAncestor(ExpressionNode other) {
        ExpressionNode current = this;
        while (current != null) {
            if (current == other) return true;
            current = current.parent;
        }
        return false;
    }

    /**
     * Run this before setting node.parent. The null test comes first so later tests never
     * dereference null, and the ancestor test rejects attaching a node under itself or any of its
     * own descendants.
     */
    protected void validateChild(ExpressionNode node) {
        // disallow null expressions
        if (node == null) throw new IllegalArgumentException("expression cannot be null");
        // disallow adding someone else's child - node must be removed from it's parent before being added to other expressions
        if (node.parent != null) throw new IllegalArgumentException("expression must be removed parent");
        // prevent circular reference
        if (hasAncestor(node)) throw new IllegalArgumentException("cyclic reference");
    }

    /**
     * <p>Gets a list of all the variables found in the expression</p>
     *
     * @return An array of strings containing the variable names
     */
    public String[] getVariables() {
        return findVariables(true);
    }

    /**
     * true collects variable names and false collects function names. Names keep first-seen order
     * from a left-to-right depth-first walk, and the contains check drops repeats.
     */
    private String[] findVariables(boolean variable) {
        NodeList vars = new NodeList();
        collectVariables(this, vars, variable);
        String[] retvars = new String[vars.size()];
        for (int i = 0; i < retvars.length; i++) retvars[i] = (String) vars.get(i);
        return retvars;
    }

    private static void collectVariables(ExpressionNode n, NodeList vars, boolean variable) {
        if (n instanceof LinkedNode) {
            collectVariables(((LinkedNode) n).getLeft(), vars, variable);
            collectVariables(((LinkedNode) n).getRight(), vars, variable);
        } else {
            if (n instanceof VariableNode) {
                if (variable) {
                    VariableNode vn = (VariableNode) n;
                    if (!vars.contains(vn.getName())) vars.add(vn.getName());
                }
            } else if (n instanceof FunctionNode) {
                FunctionNode fn = (FunctionNode) n;
                if (!variable) {
                    if (!vars.contains(fn.getName())) vars.add(fn.getName());
                }
                // Arguments are searched in both modes, so variables nested inside function calls
                // are found as well.
                for (int i = 0; i < fn.getArgumentCount(); i++) {
                    collectVariables(fn.getArgument(i), vars, variable);
                }
            }
        }
    }

    /**
     * <p>Get a string that shows the expression with its parameters
     *
     * @return String
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        appendString(this, sb);
        return StringHelper.asString(sb);
    }

    /**
     * A LinkedNode with operator + prints as (L+R), with no spaces around the operator. A negated
     * FunctionNode f with two arguments prints as (-f(A, B)).
     */
    private static void appendString(ExpressionNode n, StringBuilder sb) {
        if (n instanceof LinkedNode) {
            sb.append("(");
            appendString(((LinkedNode) n).getLeft(), sb);
            sb.append(((LinkedNode) n).getOperator());
            appendString(((LinkedNode) n).getRight(), sb);
            sb.append(")");
        } else if (n instanceof FormulaExpression) {
            boolean negate = ((FormulaExpression) n).isNegated();
            if (negate) {
                sb.append("(");
                sb.append("-");
            }
            sb.append(((FormulaExpression) n).getName());
            if (n instanceof FunctionNode) {
                FunctionNode fn = (FunctionNode) n;
                sb.append("(");
                // The ", " separator appears only between arguments, so a call with no arguments
                // prints as f().
                if (fn.getArgumentCount() > 0) {
                    appendString(fn.getArgument(0), sb);
                }
                for (int i = 1; i < fn.getArgumentCount(); i++) {
                    sb.append(", ");
                    appendString(fn.getArgument(i), sb);
                }
                sb.append(")");
            }
            if (negate) sb.append(")");
        } else if (n instanceof ConstantNode) {
            // A node of any other type appends nothing.
            sb.append(((ConstantNode) n).getValue());
        }
    }
}

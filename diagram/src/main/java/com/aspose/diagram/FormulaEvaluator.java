/*
 * Evaluates formula strings against a shared context of named values, producing either a number or
 * text. evaluateNumber and evaluateText first normalise the formula through getUnitFormula, which
 * unwraps a GUARD prefix and removes or converts unit text, and then pass it to evaluateExpression
 * or evaluateFormula. evaluateExpression answers literals, context keys and whole function calls
 * directly. Otherwise it scans the string into a flat list of operands and single-character
 * operators, recursing into parenthesised groups and nested call arguments, and reduceExpression
 * folds that list by operator priority. The function keeper, operator keeper and context are set
 * once in the constructor and read by every evaluation path.
 */
package com.aspose.diagram;

import java.util.ArrayList;

/// <summary>
/// class FormulaEvaluator is a utility class used to handle processing and operation of formulas.
/// </summary>
class FormulaEvaluator {
    /**
     * Recognises function names and computes their results; an empty name from getKnownFunction
     * means no function was recognised.
     */
    private FunctionsKeeper functions;
    /**
     * Decides which single characters are operators, ranks them by priority and applies them to
     * two operands.
     */
    private OperatorsKeeper operators;
    /**
     * Named values; Integer entries are read as 1 when equal to 2 and as 0 otherwise, Double
     * entries as numbers, and evaluateFormula casts entries to String.
     */
    private FormulaContext context;


    /// <summary>
    /// Class constructor. Initialises class global variables.
    /// </summary>
    public FormulaEvaluator(FormulaContext ctx) throws Exception {
        context = ctx;
        functions = new FunctionsKeeper();
        operators = new OperatorsKeeper();
    }

    /// <summary>
    /// Gets the numeric value of the formula specified.
    /// </summary>
    /// <param name="formulaErr">formula to be processed</param>
    /// <param name="startVal">value returned when the formula cannot be evaluated</param>
    /// <returns>numeric calculated value of the formula</returns>
    public double evaluateNumber(UnitFormulaErr formulaErr, double startVal) throws Exception
    {
        double result = Double.NaN;
        // The formula is normalised before the empty checks, so a formula that is only a GUARD
        // wrapper or unit text can reduce to empty here.
        String f = getUnitFormula(formulaErr);

        // Empty or placeholder formulas are not evaluated and yield the caller's fallback.
        if (f.length() == 0 || "No Formula".equals(f) || "".equals(f))
            return startVal;

        double res = Double.NaN;

        // Any exception from evaluation is swallowed and reported as startVal.
        try {
            res = evaluateExpression(f);
        } catch (Exception ex) {
            return startVal;
        }

        // reduceExpression signals malformed operand lists and infinite intermediate results with
        // NaN, so those cases also return startVal.
        return Double.isNaN(res) ? startVal : res;
    }

    /// <summary>
    /// Gets the text (string) value of the formula specified.
    /// </summary>
    /// <param name="shp">shape the formula belongs to</param>
    /// <param name="formulaErr">formula to be processed</param>
    /// <returns>text (string) value of the formula</returns>
    public String evaluateText(Shape shp, UnitFormulaErr formulaErr) throws Exception
    {
        String result = "";
        String f = getUnitFormula(formulaErr);

        // Empty or placeholder formulas produce empty text.
        if (f.length() == 0 || "No Formula".equals(f) || "".equals(f))
            return result;

        // Exceptions, including a ClassCastException when a context entry is not a String, are
        // turned into empty text.
        try {
            String exp = evaluateFormula(shp, f);

            return exp;

        } catch (Exception ex) {
            result = "";
        }

        return result;
    }

    /// <summary>
    /// Main method for handling formula calculations. Recursively processes the
    /// formula (can be anything from simple strings to mathematical operators, unary, binary, ternary functions, etc.)
    /// and returns the processed text value of the formula.
    /// </summary>
    private String evaluateFormula(Shape shp, String formula) throws Exception
    {
        String res = "";

        //look the formula up in the context
        if (context.containsKey(formula)) {
            // The stored entry is returned as text, so an exact key match wins over any parsing.
            return (String) context.getValues().get(formula);
        }

        //check for negative sign
        if (formula.startsWith("-")
                && context.containsKey(com.aspose.diagram.support.StringHelper.trimStart(formula, new char[]{'-'}))) {
            // A key preceded by one or more '-' characters is looked up with them removed.
            return (String) context.getValues().get(com.aspose.diagram.support.StringHelper.trimStart(formula, new char[]{'-'}));
        }

        //check for known function calls
        String function = functions.getKnownFunction(formula);

        // A single whole call such as NAME(a,b) is returned as its own text, not evaluated.
        if (isFunctionCall(formula))
            return formula;


        ArrayList subValues = new ArrayList();
        StringBuilder curStr = new StringBuilder();

        //If common functions are not found, constuct basic arithmatic formula computation.
        for (int n = 0; n < formula.length(); n++) {
            // Same scan as in evaluateExpression, but function arguments are resolved to text
            // rather than computed.
            final char x = formula.charAt(n);

            if (x == '(') {
                int j = findCloseParen(formula, n);
                String sub = formula.substring(n + 1, n + 1 + (j - n - 1));
                n = j;

                //evaluate the parenthesised sub-expression
                com.aspose.diagram.support.ListUtil.add(subValues, Double.valueOf(evaluateExpression(sub)));
            }
            //binary operator: store the pending operand and the operator
            else if ((n > 0 && operators.isOperator(Character.toString(x))
                    && !operators.isOperator(Character.toString(formula.charAt(n - 1))))
                    && (formula.charAt(n - 1) != '(')
                    && (formula.charAt(n - 1) != 'E')) {
                // Reached only when the character is an operator that is not the first character
                // and does not follow another operator, '(' or 'E', so a sign stays with its
                // operand in "-3", "2*-3" and "1E-5".
                if (curStr.length() > 0)
                    com.aspose.diagram.support.ListUtil.add(subValues, com.aspose.diagram.support.StringHelper.toText(curStr));
                com.aspose.diagram.support.ListUtil.add(subValues, Character.toString(x));
                curStr.delete(0, 0 + curStr.length());
            } else
                curStr.append(x);


            // Checked after every character, so a known name is detected as soon as its last
            // letter has been appended.
            function = functions.getKnownFunction(com.aspose.diagram.support.StringHelper.toText(curStr));
            if (function.length() > 0) {
                // n + 1 is expected to be the '(' right after the name; j is the index of its
                // matching ')'.
                int j = findCloseParen(formula, n + 1);
                // Rebuilds the call text; for "F(x,y)" with F known, n is 0, j is 5 and sub
                // becomes "F(x,y)", which stripPrefix turns into "x,y".
                String sub = function + formula.substring(n + 1, n + 1 + (j - n));

                sub = stripPrefix(sub, function);
                String[] parameters = com.aspose.diagram.support.StringHelper.split(sub, ',');

                // Commas inside nested parentheses were split too, so those pieces are glued back.
                if (sub.indexOf('(') != -1)
                    parameters = rejoinArguments(sub, parameters);
                // Context keys among the arguments are replaced with their stored values as text.
                parameters = resolveValues(parameters);
                // Continues the scan after the call's closing parenthesis.
                n = j;

                if ("".equals(function) && parameters.length == 3) {
                    if (com.aspose.diagram.support.RoundingUtil.parseDouble(parameters[0]) >= 1) {
                        res = parameters[1];
                    } else {
                        res = parameters[2];
                    }

                }
            }
        }

        if (curStr.length() > 0)
            com.aspose.diagram.support.ListUtil.add(subValues, com.aspose.diagram.support.StringHelper.toText(curStr));

        return res;
    }

    /// <summary>
    /// Static function. Checks if value is empty or numeric once its two-character unit suffix is removed.
    /// </summary>
    /// <param name="val">value to be checked</param>
    /// <returns> true if value is numeric or empty </returns>
    public static boolean isEmptyOrNumeric(String val) {

        boolean res = false;

        // Empty text counts as numeric.
        if (val.length() == 0)
            return true;

        String sub;

        // Drops the last two characters as a unit suffix, so "12pt" is tested as "12"; a non-empty
        // value needs at least two characters, since the end index would otherwise be negative.
        sub = (val.substring(0, 0 + (val.length() - 2)));
        if (com.aspose.diagram.support.RoundingUtil.isNumeric(sub))
            return true;

        return res;
    }

    /// <summary>
    /// Static function. Converts a length string in the form ft\' inch\" into a double value 
    /// </summary>
    /// <param name="val">value to be parsed</param>
    /// <returns>parsed lenght double</returns>
    public static double parseLength(String val) {
        double result = 0;
        String[] components;

        // Components are the space-separated pieces, with empty pieces marking the separator
        // positions tested below.
        components = com.aspose.diagram.support.StringHelper.split(val, ' ');

        if (components.length == 4) {
            // Four pieces with empty second and fourth give feet times 12 plus inches, so 3 feet
            // and 4 inches yield 40.
            if ("".equals(components[1]) && "".equals(components[3]))
                result = com.aspose.diagram.support.RoundingUtil.parseDouble(components[0]) * 12.0 + com.aspose.diagram.support.RoundingUtil.parseDouble(components[2]);
        } else if (components.length == 2) {
            // Two pieces with an empty second give the first value multiplied by 12.
            if ("".equals(components[1]))
                result = com.aspose.diagram.support.RoundingUtil.parseDouble(components[0]) * 12;
            else if ("".equals(components[1]))
                result = com.aspose.diagram.support.RoundingUtil.parseDouble(components[0]);
            else if ("".equals(components[1]))
                result = com.aspose.diagram.support.RoundingUtil.parseDouble(components[0]) / 72.0;
        }

        // Any other shape leaves the result at 0.
        return result;
    }

    private String getUnitFormula(UnitFormulaErr _this) {
        String curFormula = _this.getF();
        // Unit text for the formula's unit, searched for and removed below.
        String uC = ColorConverter.formatUnit(_this.getUnit());

        String chkF;
        // "GUARD(5)" becomes "5"; text without the GUARD prefix is left unchanged.
        chkF = stripPrefix(curFormula, "GUARD");

        if (com.aspose.diagram.support.RoundingUtil.containsText(chkF, uC, false)) {

            // Millimetre values are converted rather than stripped: the number before the unit
            // goes from millimetres to points to inches, and the text after the unit is kept.
            if ("MM".equals(uC)) {
                String mmStr = chkF.substring(0, 0 + chkF.indexOf(uC));
                String remStr = chkF.substring(chkF.indexOf(uC) + uC.length());
                double[] parsed = {0.0};
                double convert;

                // 25.4 becomes 1; an unparsable number becomes 1.
                if (com.aspose.diagram.support.RoundingUtil.tryParse(mmStr, parsed))
                    convert = com.aspose.diagram.support.UnitConverter.pointsToInches(com.aspose.diagram.support.UnitConverter.millimetresToPoints(parsed[0]));
                else
                    convert = 1;

                chkF = com.aspose.diagram.support.NumberFormatter.format(convert) + remStr;
            } else {
                // Text containing MIN with an empty unit is returned without any removal.
                if (chkF.toUpperCase().indexOf("MIN") != -1 && "".equals(uC.toUpperCase()))
                    return chkF;

                int len = uC.length();
                // Removes only the first occurrence of the unit text.
                chkF = com.aspose.diagram.support.StringHelper.remove(chkF, chkF.indexOf(uC), len);
            }
        }
        return chkF;

    }

    /**
     * Only when the prefix leads the text are the prefix and the outer parentheses after it
     * removed, so "GUARD(1+2)" becomes "1+2".
     */
    private String stripPrefix(String formula, String prefix) {
        if (formula.startsWith(prefix))
            formula = stripParentheses(com.aspose.diagram.support.StringHelper.remove(formula, 0, prefix.length()));

        return formula;
    }

    private String stripParentheses(String formula) {
        int closeIndex = 0;
        String result = "";
        int openCount = 0;

        // The scan finds the parenthesis that matches the opening one, which need not be the last
        // character.
        if (formula.startsWith("(")
                && formula.endsWith(")"))
            for (int n = 0; n < formula.length(); n++) {
                if (formula.charAt(n) == '(')
                    openCount++;
                else if (formula.charAt(n) == ')')
                    openCount--;
                if (openCount == 0) {
                    // Keeps the inner text; closeIndex marks the matching parenthesis.
                    result = formula.substring(1, 1 + (n - 1));
                    closeIndex = n;
                    break;
                }
            }

        // Text after the matching parenthesis is appended, so "(a)+(b)" becomes "a+(b)".
        result += formula.substring(closeIndex + 1);
        return result;
    }

    /**
     * True only when a known function is recognised and the first ')' is the last character, so
     * "F(1)+2" and the nested "F(G(1))" fall through to the scanning loop.
     */
    private boolean isFunctionCall(String val) {
        if (functions.getKnownFunction(val).length() > 0
                && val.indexOf(')') == val.length() - 1) {
            return true;
        }

        return false;
    }

    /**
     * Start should point at '('; depth is counted from there and the index where it returns to
     * zero is returned, so "(1+(2))" from 0 gives 6. A start that is not '(' returns start itself,
     * and a group that never closes returns 0.
     */
    private int findCloseParen(String formula, int start) {
        int closeIndex = 0;
        int openCount = 0;

        for (int n = start; n < formula.length(); n++) {
            if (formula.charAt(n) == '(')
                openCount++;
            if (formula.charAt(n) == ')')
                openCount--;
            if (openCount == 0) {
                closeIndex = n;
                break;
            }
        }

        return closeIndex;
    }

    /// <summary>
    /// evaluateExpression is a recursive method that operates on expressions and returns the computed double value.
    /// </summary>
    /// <param name="exp">string to be processed </param>
    /// <returns>computed value of the expression</returns>
    public double evaluateExpression(String exp) throws Exception {
        //check if literal value
        double result = 0.0;
        // Single-element holder that tryParse fills with the parsed value.
        double[] parsed = {0.0};

        if (com.aspose.diagram.support.RoundingUtil.tryParse(exp, parsed))
            return parsed[0];

        //look the expression up in the context
        if (context.containsKey(exp)) {
            // Integer entries become 1 when equal to 2 and 0 otherwise; other entries are cast to
            // double.
            if (context.getValues().get(exp) instanceof Integer)
                result = (int) context.getValues().get(exp) == 2 ? 1 : 0;
            else
                result = (double) context.getValues().get(exp);
            return result;
        }

        //check for negative sign
        if (exp.startsWith("-")
                && context.containsKey(com.aspose.diagram.support.StringHelper.trimStart(exp, new char[]{'-'}))) {
            // Same lookup on the key with leading '-' removed, with the result negated.
            if (context.getValues().get(com.aspose.diagram.support.StringHelper.trimStart(exp, new char[]{'-'})) instanceof Integer)
                result = -((int) context.getValues().get(com.aspose.diagram.support.StringHelper.trimStart(exp, new char[]{'-'})) == 2 ? 1 : 0);
            else
                result = -(double) context.getValues().get(com.aspose.diagram.support.StringHelper.trimStart(exp, new char[]{'-'}));
            return result;
        }


        //check for special functions
        String function = functions.getKnownFunction(exp);
        // Whole-call path: name and outer parentheses are stripped, arguments are split and
        // rejoined, each argument is turned into a number, and the keeper computes the result.
        if (isFunctionCall(exp)) {
            String op = stripPrefix(exp, function);
            String[] parameters = com.aspose.diagram.support.StringHelper.split(op, ',');
            if (exp.indexOf('(') != -1)
                parameters = rejoinArguments(exp, parameters);
            double[] values = toDoubles(parameters);
            result = functions.calculate(function, values);
            return result;
        }

        ArrayList subValues = new ArrayList();
        StringBuilder curStr = new StringBuilder();

        //If common functions are not found, constuct basic arithmatic formula computation.
        for (int n = 0; n < exp.length(); n++) {
            // The loop builds subValues as alternating operands and operators; for "2*(3+1)" it
            // yields "2", "*" and 4.0, which reduce to 8.
            final char x = exp.charAt(n);

            // The group is evaluated recursively and stored as a Double, and n jumps to its
            // closing parenthesis.
            if (x == '(') {
                int j = findCloseParen(exp, n);
                String sub = exp.substring(n + 1, n + 1 + (j - n - 1));
                n = j;

                //evaluate the parenthesised sub-expression
                com.aspose.diagram.support.ListUtil.add(subValues, Double.valueOf(evaluateExpression(sub)));
            }
            //binary operator: store the pending operand and the operator
            else if ((n > 0 && operators.isOperator(Character.toString(x))
                    && !operators.isOperator(Character.toString(exp.charAt(n - 1))))
                    && (exp.charAt(n - 1) != '(')
                    && (exp.charAt(n - 1) != 'E')) {
                // A pending operand is flushed before its operator is stored, and the buffer is
                // then cleared for the next operand.
                if (curStr.length() > 0)
                    com.aspose.diagram.support.ListUtil.add(subValues, com.aspose.diagram.support.StringHelper.toText(curStr));
                com.aspose.diagram.support.ListUtil.add(subValues, Character.toString(x));
                curStr.delete(0, 0 + curStr.length());
            } else
                curStr.append(x);

            // Nested call: once curStr spells a known name, the call's arguments are computed and
            // its numeric result is stored as one operand.
            function = functions.getKnownFunction(com.aspose.diagram.support.StringHelper.toText(curStr));
            if (function.length() > 0) {
                int j = findCloseParen(exp, n + 1);
                String sub = stripPrefix(function + exp.substring(n + 1, n + 1 + (j - n)), function);
                String[] parameters = com.aspose.diagram.support.StringHelper.split(sub, ',');
                if (sub.indexOf('(') != -1)
                    parameters = rejoinArguments(sub, parameters);

                double[] values = toDoubles(parameters);

                n = j;

                //nested functions
                com.aspose.diagram.support.ListUtil.add(subValues, Double.valueOf(functions.calculate(function, values)));

                // Clears the name so it is not also stored as an operand.
                curStr.delete(0, 0 + curStr.length());
            }
        }

        if (curStr.length() > 0)
            com.aspose.diagram.support.ListUtil.add(subValues, com.aspose.diagram.support.StringHelper.toText(curStr));

        // Operands that are still text are resolved through the context or parsed during
        // reduction.
        result = reduceExpression(subValues);

        return result;
    }

    /**
     * Repairs a comma split that cut through nested parentheses: pieces from an opening piece to
     * the piece that balances it are joined with commas into one slot, and plain pieces at depth
     * zero keep their own slot. "a,G(b,c),d" split into "a", "G(b", "c)" and "d" comes back as
     * "a", "G(b,c)" and "d".
     */
    private String[] rejoinArguments(String formula, String[] arguments) {
        boolean markerFound = false;
        int startIndex = 0;
        int openCount = 0;
        String[] result = new String[arguments.length];

        for (int n = 0; n < arguments.length; n++)
            result[n] = "";

        for (int n = 0; n < arguments.length; n++) {
            String arg = arguments[n];

            if (arg.indexOf('(') != -1) {
                openCount = countChar(arg, '(');

                // An opener without a closer starts a group at this slot.
                if (arg.indexOf(')') == -1) {
                    startIndex = n;
                    markerFound = false;
                } else {
                    markerFound = true;
                    //close paren on same token
                    openCount -= countChar(arg, ')');

                    // Parentheses balance within this piece, so pieces from startIndex up to here
                    // are merged.
                    if (openCount == 0) {
                        for (int i = startIndex; i < n; i++) {
                            if (startIndex == 0)
                                result[startIndex] += arguments[i] + ",";
                            else
                                result[startIndex] += arguments[i] + ",";
                        }
                        result[startIndex] += arg;
                    }
                }
            } else if (arg.indexOf(')') != -1) {
                // A closing piece finishes the group opened earlier once the depth returns to
                // zero.
                markerFound = true;
                openCount -= countChar(arg, ')');

                if (openCount == 0) {
                    for (int i = startIndex; i < n; i++) {
                        if (startIndex == 0)
                            result[startIndex] += arguments[i] + ",";
                        else
                            result[startIndex] += arguments[i] + ",";
                    }
                    result[startIndex] += arg;
                }
            } else if (openCount <= 0) {
                // Plain pieces outside any group are copied to their own slot.
                result[n] = arg;
                startIndex++;
            }
        }

        ArrayList list = new ArrayList();

        // Without any closing piece the original split is returned unchanged.
        if (!markerFound)
            return arguments;

        // Empty slots left by merged pieces are dropped.
        for (int n = 0; n < result.length; n++) {
            if (result[n] != null && result[n].length() != 0)
                com.aspose.diagram.support.ListUtil.add(list, result[n]);
        }

        result = new String[list.size()];

        for (int n = 0; n < list.size(); n++)
            result[n] = (String) list.get(n);

        return result;
    }

    private int countChar(String val, char _char) {
        int res = 0;

        for (int n = 0; n < val.length(); n++) {
            if (val.charAt(n) == _char)
                res++;
        }

        return res;
    }

    /**
     * Turns each argument into text: an exact context key first, then the key with ".Value"
     * appended, then the key with ".Value" removed; anything else is copied as is.
     */
    private String[] resolveValues(String[] curValues) {
        String[] values = new String[curValues.length];

        for (int n = 0; n < curValues.length; n++) {

            if (context.containsKey(curValues[n])) {
                // Integer entries become "1" when equal to 2 and "0" otherwise.
                if (context.getValues().get(curValues[n]) instanceof Integer)
                    values[n] = (int) context.getValues().get(curValues[n]) == 2 ? "1" : "0";
                else
                    values[n] = com.aspose.diagram.support.RoundingUtil.toText((double) context.getValues().get(curValues[n]));
            } else if (context.containsKey(curValues[n] + ".Value")) {
                if (context.getValues().get(curValues[n] + ".Value") instanceof Integer)
                    values[n] = (int) context.getValues().get(curValues[n] + ".Value") == 2 ? "1" : "0";
                else
                    values[n] = com.aspose.diagram.support.RoundingUtil.toText((double) context.getValues().get(curValues[n] + ".Value"));
            } else if ((curValues[n]).indexOf(".Value") != -1) {
                String s = com.aspose.diagram.support.StringHelper.replace(curValues[n], ".Value", "");

                if (context.containsKey(s)) {
                    if (context.getValues().get(s) instanceof Integer)
                        values[n] = (int) context.getValues().get(s) == 2 ? "1" : "0";
                    else
                        values[n] = com.aspose.diagram.support.RoundingUtil.toText((double) context.getValues().get(s));
                }
            } else
                values[n] = curValues[n];
        }

        return values;
    }

    /**
     * Each argument is tried as a literal, then as a context key, and otherwise evaluated as a
     * full expression, so an argument such as "1+2" becomes 3 and an evaluation failure throws.
     */
    private double[] toDoubles(String[] curValues) throws Exception {
        double[] values = new double[curValues.length];

        for (int n = 0; n < curValues.length; n++) {
            double[] parsed = {0.0};
            if (com.aspose.diagram.support.RoundingUtil.tryParse(curValues[n], parsed))
                values[n] = parsed[0];
            else if (context.containsKey(curValues[n])) {
                if (context.getValues().get(curValues[n]) instanceof Integer)
                    values[n] = (int) context.getValues().get(curValues[n]) == 2 ? 1 : 0;
                else
                    values[n] = (double) context.getValues().get(curValues[n]);
            } else
                values[n] = evaluateExpression(curValues[n]);
        }
        return values;
    }

    private double reduceExpression(ArrayList expression) throws Exception {
        double val1, val2;

        // A single operand is returned as its value. An odd size of three or more means operand,
        // operator, operand and so on, and is reduced. Two elements whose second is "SETATREF"
        // return the first, which must be a Double. Any other size gives NaN.
        if (expression.size() == 1)
            return valueAt(expression, 0);
        else if (expression.size() >= 3
                && com.aspose.diagram.support.RoundingUtil.isOdd((long) expression.size()))

            while (true) {
                // Each pass applies operators of the current highest priority from left to right,
                // so equal-priority operators associate to the left: "8-2-1" gives 5.
                for (int n = 0; n < expression.size(); n++) {
                    // Recomputed on every step because each fold removes an operator from the
                    // list.
                    int maxPriority = operators.getMaxPriority(expression.toArray());

                    if (operators.isOperator(com.aspose.diagram.support.StringHelper.toText(expression.get(n)))
                            && operators.getPriority(com.aspose.diagram.support.StringHelper.toText(expression.get(n))) == maxPriority) {
                        val1 = (val1 = valueAt(expression, n - 1));

                        // NaN or -Double.MAX_VALUE as an operand stops the reduction with NaN.
                        if (Double.isNaN(val1) || val1 == -Double.MAX_VALUE)
                            return Double.NaN;

                        val2 = (val2 = valueAt(expression, n + 1));

                        if (Double.isNaN(val2) || val2 == -Double.MAX_VALUE)
                            return Double.NaN;

                        double tempVal = operators.calculate(com.aspose.diagram.support.StringHelper.toText(expression.get(n)), val1, val2);

                        // An infinite intermediate result is reported as NaN.
                        if (Double.isInfinite(tempVal))
                            return Double.NaN;

                        //replace operand, operator and operand with the result
                        expression.add(n + 2, tempVal);
                        // The result was inserted after the right operand, so removing three times
                        // at n - 1 drops the operand, the operator and the operand and leaves the
                        // result at n - 1.
                        expression.remove(n - 1);    //n1
                        expression.remove(n - 1);    //op
                        expression.remove(n - 1);    //n2
                    } else if (expression.get(n) instanceof Double && Double.isNaN((Double) expression.get(n)))
                        return Double.NaN;
                }

                // The outer loop repeats passes until only the result remains.
                if (expression.size() == 1)
                    return (double) expression.get(0);
            }

        else if (expression.size() == 2 && "SETATREF".equals((String) expression.get(1)))
            return (double) expression.get(0);
        else
            return Double.NaN;
    }

    /**
     * An operand is resolved as a context key first, with Integer 2 read as 1 and other Integers
     * as 0; otherwise its text is parsed, and Double entries round-trip through text.
     */
    private double valueAt(ArrayList array, int index) {
        double result = 0;

        if (context.containsKey(com.aspose.diagram.support.StringHelper.toText(array.get(index)))) {
            if (context.getValues().get(com.aspose.diagram.support.StringHelper.toText(array.get(index))) instanceof Integer)
                result = (int) context.getValues().get(com.aspose.diagram.support.StringHelper.toText(array.get(index))) == 2 ? 1 : 0;
            else
                result = (double) context.getValues().get(com.aspose.diagram.support.StringHelper.toText(array.get(index)));
        } else {
            // The holder starts at 0, and that value is kept whenever tryParse does not overwrite
            // it.
            double[] parsed = {result};
            com.aspose.diagram.support.RoundingUtil.tryParse(com.aspose.diagram.support.StringHelper.toText(array.get(index)), parsed);
            result = parsed[0];
        }

        return result;
    }

}

/*
 * Evaluates a condition string built from numbers, game-state names such as event[n] or
 * item[id,count], the comparisons < = >, the logic operators & | !, and parentheses, and reports
 * whether its final value is above zero. evaluate runs an operator-precedence parse with two
 * stacks. readToken turns each operand into an int through resolveToken, which reads GameData,
 * SmsPayment and the ScriptEngine passed in. The precedence table decides whether each operator is
 * pushed or applied. All parse state lives in fields, so one instance evaluates only one string at
 * a time.
 */
package unnamed;

public final class ConditionEvaluator {
    
    /**
     * Supplies choice, result, money, random, verify, last and sprite positions to resolveToken.
     */
    public ScriptEngine state;
    /**
     * Holds operator characters from operatorChars, with '#' at the bottom as the start marker.
     */
    private IntStack operatorStack;
    /**
     * Holds operands and intermediate results; any value above zero counts as true.
     */
    private IntStack valueStack;
    private final String operatorChars;
    /**
     * A row is picked by the operator on top of the stack and a column by the incoming character,
     * both as indexes into operatorChars.
     */
    private final byte[][] precedenceTable;
    private String expression;
    /**
     * Index of the next character to read; end is the last valid index, inclusive.
     */
    private int position;
    private int end;

    public ConditionEvaluator(ScriptEngine state) {
        operatorStack = new IntStack(20);
        valueStack = new IntStack(20);
        operatorChars = "><=&|!()#";
        // operator precedence: '<' shift, '>' reduce, '=' match brackets, 'E' error
        precedenceTable = new byte[][] {
            {'>', '>', '>', '>', '>', '<', '<', '>', '>'}, 
            {'>', '>', '>', '>', '>', '<', '<', '>', '>'}, 
            {'<', '<', '>', '<', '<', '<', '<', '>', '>'}, 
            {'<', '<', '>', '>', '>', '<', '<', '>', '>'}, 
            {'<', '<', '>', '>', '>', '<', '<', '>', '>'}, 
            {'>', '>', '>', '>', '>', '>', '<', '>', '>'}, 
            {'<', '<', '<', '<', '<', '<', '<', '=', 'E'}, 
            {'>', '>', '>', '>', '>', '>', 'E', '>', '>'}, 
            {'<', '<', '<', '<', '<', '<', '<', 'E', '='}
        };
        this.state = state;
    }

    public final boolean evaluate(String inputStr) {
        expression = inputStr;
        position = 0;
        end = expression.length() - 1;
        valueStack.clear();
        operatorStack.clear();
        // The '#' sentinel pairs with the virtual '#' read past the end of input, which closes the
        // parse.
        operatorStack.push('#');
        parsing: while (true)
 {
        while (true)
 {
            int ch;
            // Input is used up and every operator has been applied, so the one remaining value is
            // the result.
            if (position > end && operatorStack.peek() == '#') {
                if (valueStack.pop() > 0) {
                    return true;
                }
                
                return false;
            }
            // Past the end the parser sees a virtual '#', which forces pending operators to be
            // applied.
            if (position <= end)
                ch = expression.charAt(position);
            else
                ch = '#';
            int operatorIndex;
            // Any character that is not an operator starts an operand, and readToken moves
            // position past it.
            if ((operatorIndex = operatorChars.indexOf((char)ch)) < 0) {
                valueStack.push(readToken());
                continue;
            }
            switch (precedenceTable[operatorChars.indexOf((char)operatorStack.peek())][operatorIndex])
            {
            default:
                continue;
            case '<':
                // Shift: the incoming operator waits on the stack and its character is consumed.
                operatorStack.push(ch);
                position++;
                continue;
            case '=':
                // A matched pair such as '(' and ')' is discarded and the closing character
                // consumed.
                operatorStack.pop();
                position++;
                continue;
            case '>':
                break;
            case 'E':
                // A bracket mismatch leaves the loop, and the whole condition evaluates to false.
                break parsing;
            }
            // Reduce: apply the top operator without consuming the incoming character, which is
            // checked again on the next pass.
            int operator = operatorStack.pop();
            int b = 0;
            // '!' is unary, so it pops one operand; binary operators pop b first because it was
            // pushed last.
            if (operator != '!') {
                b = valueStack.pop();
            }
            int a = valueStack.pop();
            switch (operator)
            {
            case '<':
                a = a < b ? 1 : 0;
                break;
            case '=':
                a = a == b ? 1 : 0;
                break;
            case '>':
                a = a > b ? 1 : 0;
                break;
            case '&':
                a = a > 0 && b > 0 ? 1 : 0;
                break;
            case '|':
                a = a <= 0 && b <= 0 ? 0 : 1;
                break;
            case '!':
                a = a > 0 ? 0 : 1;
                break;
            }
            valueStack.push(a);
        }
 }
        
        return false;
    }

    private int readToken() {
        int start = position;
        // Collects letters, digits, brackets and commas, leaving position on the first other
        // character or one past end; for "money>5" it takes "money" and stops at '>'.
        char tokenChar = expression.charAt(position);
        while (position <= end && (tokenChar >= 'a' && tokenChar <= 'z' ||
                tokenChar >= 'A' && tokenChar <= 'Z' || (tokenChar >= '0' && 
                tokenChar <= '9') || tokenChar == '[' || tokenChar == ']' || 
                tokenChar == ',')) {
            ++position;
            if (position > end)
                break;
            tokenChar = expression.charAt(position);
        }
        return resolveToken(expression, start, position);
    }

    /**
     * Here end is exclusive and hides the field of the same name; each indexOf(name, start) ==
     * start test matches only when the token begins with that name.
     */
    private int resolveToken(String token, int start, int end) {
        // A leading digit makes the whole span a literal number.
        if (token.charAt(start) <= '9' && token.charAt(start) >= '0') {
            return GameUtil.parseInt(token, start, end);
        }
        // event[n] gives 1 when that event is set, else 0.
        if (token.indexOf("event[", start) == start) {
            start += 6;
            int number =
            	GameUtil.parseInt(token, start, token.indexOf(']', start));
            if (GameData.isEventSet(number)) {
                return 1;
            }
            
            return 0;
        }
        if (token.indexOf("item[", start) == start) {
            start += 5;
            int index = token.indexOf(']', start);
            int commaIndex = token.indexOf(",", start);
            // For item[3,2] the id is parsed from after '[' up to the comma and the count from
            // after the comma up to ']', asking hasItemCount(3, 2).
            int itemId = GameUtil.parseInt(token, start, commaIndex);
            int count = GameUtil.parseInt(token, commaIndex + 1, index);
            if (GameData.hasItemCount(itemId, count)) {
                return 1;
            }
            
            return 0;
        }
        if (token.indexOf("choice", start) == start) {
            return state.flagCounter;
        }
        if (token.indexOf("result", start) == start) {
            return state.battleResult;
        }
        if (token.indexOf("money", start) == start) {
            return state.money;
        }
        if (token.indexOf("random", start) == start) {
            return state.randomValue;
        }
        // x[n] and y[n] give the tile column or row of sprite n in the map layer.
        if (token.indexOf("x[", start) == start) {
            start += 2;
            int index = GameUtil.parseInt(token, start, token.indexOf(']', start));
            return state.mapLayer.getSprite(index).tileCol;
        }
        if (token.indexOf("y[", start) == start) {
            start += 2;
            int index = GameUtil.parseInt(token, start, token.indexOf(']', start));
            return state.mapLayer.getSprite(index).tileRow;
        }
        if (token.indexOf("verify", start) == start) {
            return state.verify;
        }
        if (token.indexOf("pay", start) == start) {
            if (SmsPayment.isPaying()) {
                return 1;
            }
            
            return 0;
        }
        if (token.indexOf("last", start) == start) {
            return state.last;
        }
        if (token.indexOf("part", start) == start) {
            // Integer.parseInt throws NumberFormatException when GameData.name is not a number.
            return Integer.parseInt(GameData.name);
        }
        if (token.indexOf("trade", start) == start) {
            if (GameData.useAltInput) {
                return 1;
            }
            
            return 0;
        } else {
            // An unknown name throws instead of giving zero, so a misspelled condition stops
            // evaluation.
            throw new RuntimeException();
        }
    }
}

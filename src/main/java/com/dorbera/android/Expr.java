package com.dorbera.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Integer expression evaluator for the "eval:" values of the remote settings.
 *
 * The caller sets expression and variables, reads the first token with nextToken() and, unless
 * that is END (15), calls evaluate(). Operators, from lowest to highest precedence, as in C:
 * ||, &&, |, ^, &, == !=, < <= > >=, + -, * / %, unary - ! ~, and parentheses. Operands are
 * decimal numbers and names from variables. Comparisons and logic give 1 or 0. A syntax error, an
 * unknown name or a division by zero throws IllegalArgumentException or ArithmeticException.
 */
public class Expr {
    public static final int NUMBER = 0, NAME = 1, LPAREN = 2, RPAREN = 3, OROR = 4, ANDAND = 5,
            OR = 6, XOR = 7, AND = 8, EQ = 9, NE = 10, LT = 11, LE = 12, GT = 13, GE = 14,
            END = 15, PLUS = 16, MINUS = 17, MUL = 18, DIV = 19, MOD = 20, NOT = 21, TILDE = 22;

    public String expression;
    public Map<String, Object> variables = new HashMap<>();
    public int token;
    public int pos = 0;
    public int number;
    public String name;

    /** Reads the next token from expression, stores its value in number or name, and returns it. */
    public int nextToken() {
        while (pos < expression.length() && Character.isWhitespace(expression.charAt(pos))) pos++;
        if (pos >= expression.length()) return END;
        char c = expression.charAt(pos);
        if (Character.isDigit(c)) {
            int start = pos;
            while (pos < expression.length() && Character.isDigit(expression.charAt(pos))) pos++;
            number = Integer.parseInt(expression.substring(start, pos));
            return NUMBER;
        }
        if (Character.isLetter(c) || c == '_') {
            int start = pos;
            while (pos < expression.length() && (Character.isLetterOrDigit(expression.charAt(pos)) || expression.charAt(pos) == '_')) pos++;
            name = expression.substring(start, pos);
            return NAME;
        }
        char next = pos + 1 < expression.length() ? expression.charAt(pos + 1) : 0;
        pos++;
        switch (c) {
            case '(': return LPAREN;
            case ')': return RPAREN;
            case '+': return PLUS;
            case '-': return MINUS;
            case '*': return MUL;
            case '/': return DIV;
            case '%': return MOD;
            case '^': return XOR;
            case '~': return TILDE;
            case '|': if (next == '|') { pos++; return OROR; } return OR;
            case '&': if (next == '&') { pos++; return ANDAND; } return AND;
            case '=': if (next == '=') { pos++; return EQ; } break;
            case '!': if (next == '=') { pos++; return NE; } return NOT;
            case '<': if (next == '=') { pos++; return LE; } return LT;
            case '>': if (next == '=') { pos++; return GE; } return GT;
        }
        throw new IllegalArgumentException("unexpected '" + c + "' at " + (pos - 1) + " in " + expression);
    }

    /** Evaluates the whole expression from the current token on; text left over is an error. */
    public int evaluate() {
        int value = binaryLevel(0);
        if (token != END) throw new IllegalArgumentException("unexpected text at " + pos + " in " + expression);
        return value;
    }

    // The binary operators by level, lowest first.
    private static final int[][] LEVELS = {{OROR}, {ANDAND}, {OR}, {XOR}, {AND}, {EQ, NE},
            {LT, LE, GT, GE}, {PLUS, MINUS}, {MUL, DIV, MOD}};

    private int binaryLevel(int level) {
        if (level == LEVELS.length) return unary();
        int left = binaryLevel(level + 1);
        while (contains(LEVELS[level], token)) {
            int op = token;
            token = nextToken();
            int right = binaryLevel(level + 1);
            left = apply(op, left, right);
        }
        return left;
    }

    private static boolean contains(int[] ops, int t) {
        for (int op : ops) if (op == t) return true;
        return false;
    }

    private static int apply(int op, int a, int b) {
        switch (op) {
            case OROR: return (a != 0 || b != 0) ? 1 : 0;
            case ANDAND: return (a != 0 && b != 0) ? 1 : 0;
            case OR: return a | b;
            case XOR: return a ^ b;
            case AND: return a & b;
            case EQ: return a == b ? 1 : 0;
            case NE: return a != b ? 1 : 0;
            case LT: return a < b ? 1 : 0;
            case LE: return a <= b ? 1 : 0;
            case GT: return a > b ? 1 : 0;
            case GE: return a >= b ? 1 : 0;
            case PLUS: return a + b;
            case MINUS: return a - b;
            case MUL: return a * b;
            case DIV: return a / b;
            default: return a % b;
        }
    }

    private int unary() {
        int op = token;
        switch (op) {
            case MINUS: token = nextToken(); return -unary();
            case PLUS: token = nextToken(); return unary();
            case NOT: token = nextToken(); return unary() == 0 ? 1 : 0;
            case TILDE: token = nextToken(); return ~unary();
            case NUMBER: { int n = number; token = nextToken(); return n; }
            case NAME: {
                String n = name;
                Object v = variables.get(n);
                if (v == null) throw new IllegalArgumentException("unknown name '" + n + "' in " + expression);
                token = nextToken();
                return ((Number) v).intValue();
            }
            case LPAREN: {
                token = nextToken();
                int value = binaryLevel(0);
                if (token != RPAREN) throw new IllegalArgumentException("')' expected at " + pos + " in " + expression);
                token = nextToken();
                return value;
            }
        }
        throw new IllegalArgumentException("operand expected at " + pos + " in " + expression);
    }
}

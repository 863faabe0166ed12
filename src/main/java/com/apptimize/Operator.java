package com.apptimize;

/** The operators of targeting conditions; an operator's text is its name. */
public enum Operator {
    EQUALS,
    NOT_EQUALS,
    MATCHES,
    NOT_MATCHES,
    GREATER_THAN,
    GREATER_OR_EQUAL,
    LESS_THAN,
    LESS_OR_EQUAL,
    IS_TRUE,
    IN_LIST,
    NOT_IN_LIST,
    INTERSECTS,
    AND,
    OR,
    NOT,
    IS_UNKNOWN,
    IS_KNOWN,
    HAS_NO_VALUE,
    HAS_VALUE,
    HAS_ATTRIBUTE,
    LACKS_ATTRIBUTE,
    IS_OPERATOR,
    IS_NOT_OPERATOR,
    UNKNOWN;

    /** The operator whose text this is, or UNKNOWN. */
    public static Operator fromString(String text) {
        for (Operator operator : values()) {
            if (operator != UNKNOWN && operator.toString().equals(text)) {
                return operator;
            }
        }
        return UNKNOWN;
    }
}

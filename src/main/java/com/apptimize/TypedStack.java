package com.apptimize;

import java.util.Stack;

/**
 * A stack of states that only reacts to inputs of a particular type.
 *
 * @param <V> The input type that is converted and pushed
 * @param <S> The type of state kept on this Stack
 */
public abstract class TypedStack<V, S> {

    public static boolean flag;

    private Class<V> valueType;
    private Stack<S> stack = new Stack<S>();

    protected abstract S convert(V input);

    /**
     * Constructor
     *
     * @param valueType    class representing type of input elements
     * @param initialState the state of the stack before any input is seen
     */
    public TypedStack(Class<V> valueType, S initialState) {
        this.valueType = valueType;
        stack.push(initialState);
    }

    /**
     * Converts the element to the state and pushes it on to the stack, if it is the desired type.
     *
     * @param v the input element
     */
    public void pushIfInstance(Describable v) {
        if (valueType.isInstance(v)) {
            V typedValue = valueType.cast(v);
            stack.push(convert(typedValue));
        }
    }

    /**
     * @return the state on top of the stack
     */
    public S current() {
        return stack.peek();
    }

    /**
     * If the object is of the desired type, remove it's corresponding state from the stack.
     *
     * @param v the input element
     */
    public void popIfInstance(Describable v) {
        if (valueType.isInstance(v)) {
            stack.pop();
        }
    }
}

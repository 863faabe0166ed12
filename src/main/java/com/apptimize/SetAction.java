package com.apptimize;

/**
 * An action that sets the value of a target (a property of a view, named like the known hosts of the
 * image cache); the value type tells how to read the value.
 */
public class SetAction extends Action {
    private final String target;
    private final Object value;
    private final Object valueType;

    public SetAction(Object event, String target, Object value, Object valueType) {
        super(event);
        this.target = target;
        this.value = value;
        this.valueType = valueType;
    }

    public String getTarget() {
        return target;
    }

    public Object getValue() {
        return value;
    }

    public Object getValueType() {
        return valueType;
    }
}

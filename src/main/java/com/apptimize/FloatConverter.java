/*
 * Converts between Float and Number: toNumber returns the Float as it is, and toFloat narrows any
 * Number through floatValue.
 */
package com.apptimize;

public class FloatConverter implements NumberConverter<Number, Float>
{
    @Override
    public Number toNumber( Float d )
    {
        return d;
    }

    @Override
    public Float toFloat( Number n )
    {
        return n.floatValue();
    }

    @Override
    public Class<Number> getNumberType()
    {
        return Number.class;
    }

    @Override
    public Class<Float> getFloatType()
    {
        return Float.class;
    }
}

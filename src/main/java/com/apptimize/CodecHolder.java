/*
 * Generic holder for one StringParser and one Serializer, read and written only through static
 * accessors. Both fields stay null until the setters run, and each setter returns the value it
 * stores.
 */
package com.apptimize;

class CodecHolder<T> {

    private StringParser<T> parser;

    private Serializer<T> serializer;

    private CodecHolder() {}

    /**
     * Only non-private constructor; the CodecHolderAccess argument is ignored and simply delegates
     * to the private constructor.
     */
    CodecHolder(CodecHolderAccess access) {
        this();
    }

    static StringParser setParser(CodecHolder holder, StringParser parser) {
        holder.parser = parser;
        return parser;
    }

    static Serializer setSerializer(CodecHolder holder, Serializer serializer) {
        holder.serializer = serializer;
        return serializer;
    }

    static Serializer getSerializer(CodecHolder holder) {
        return holder.serializer;
    }

    static StringParser getParser(CodecHolder holder) {
        return holder.parser;
    }
}

package com.apptimize;

class CodecHolder<T> {

    private StringParser<T> parser;

    private Serializer<T> serializer;

    private CodecHolder() {}

    CodecHolder(CodecHolderAccess access) {
        this();
    }

    static StringParser _access$202(CodecHolder holder, StringParser parser) {
        holder.parser = parser;
        return parser;
    }

    static Serializer _access$302(CodecHolder holder, Serializer serializer) {
        holder.serializer = serializer;
        return serializer;
    }

    static Serializer _access$300(CodecHolder holder) {
        return holder.serializer;
    }

    static StringParser _access$200(CodecHolder holder) {
        return holder.parser;
    }
}

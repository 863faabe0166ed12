package com.apptimize;

/** Posts results to the sink of its parent. */
public class ResultsHandler {
    public interface EventSink {
        void post(String eventName, Object[] args);
    }

    public static class Parent {
        public EventSink eventSink;
    }

    public Parent parent;
}

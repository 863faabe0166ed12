/*
 * Flushes the tracer's log writer and then its debug writer, each while holding that writer's own
 * lock. It clears the tracer's flushScheduled mark once both attempts are done.
 */
package com.apptimize;

class StreamFlushTask extends SdkTask {
    private static final String[] ERROR_MESSAGES = {
            decode(""),
            decode("")
    };

    final Tracer tracer;

    // Strings are kept XOR-masked with a five-value rolling key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // i % 5 selects which of five keys masks each character, repeating along the string.
            int key;
            switch (i % 5) {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 23;
                    break;
                default:
                    key = 61;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    StreamFlushTask(Tracer tracer) {
        this.tracer = tracer;
    }

    @Override
    public void run() {
        // A null writer is skipped. Locking on the writer keeps this flush from overlapping other
        // code synchronized on the same object.
        if (tracer.logWriter != null) {
            synchronized (tracer.logWriter) {
                try {
                    tracer.logWriter.flush();
                } catch (Exception e) {
                    Logger.error(Tracer.tag, ERROR_MESSAGES[0], e);
                }
            }
        }
        if (tracer.debugWriter != null) {
            synchronized (tracer.debugWriter) {
                try {
                    tracer.debugWriter.flush();
                } catch (Exception e) {
                    Logger.error(Tracer.tag, ERROR_MESSAGES[1], e);
                }
            }
        }
        // Runs after both flush attempts, whether or not they succeeded.
        tracer.flushScheduled = false;
    }
}

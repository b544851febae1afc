/*
 * Static i and e log at INFO and ERROR priority, and addLogStrategy appends a sink. setOutput
 * turns every message off or back on, and with no strategy added nothing goes anywhere.
 */
package com.briletro.print.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Joins its arguments into one message and hands it to every registered strategy while output is
 * on.
 */
public class Logger {
    public interface LogStrategy {
        void log(int priority, String message);
    }

    /**
     * Copy-on-write, so adding a strategy from another thread cannot break a log call walking the
     * list; a strategy added twice is called twice.
     */
    private static final List<LogStrategy> strategies = new CopyOnWriteArrayList<>();
    private static volatile boolean output = true;

    public static void addLogStrategy(LogStrategy strategy) {
        strategies.add(strategy);
    }

    public static void setOutput(boolean on) {
        output = on;
    }

    public static void i(Object... args) {
        log(android.util.Log.INFO, args);
    }

    public static void e(Object... args) {
        log(android.util.Log.ERROR, args);
    }

    private static void log(int priority, Object... args) {
        if (!output) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        // No separator goes between arguments: i("a", 1) logs "a1", and a null argument appends
        // "null".
        for (Object arg : args) {
            sb.append(arg);
        }
        for (LogStrategy strategy : strategies) {
            strategy.log(priority, sb.toString());
        }
    }
}

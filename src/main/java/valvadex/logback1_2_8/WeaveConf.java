/*
 * Holds the static settings the logback hooks read. They load once when the class initializes and
 * reload through config() each time ConfObserver runs the registered callback. Appender names are
 * stored as hashes in IntSets, and the _empty_ flags record whether each list's raw setting was
 * blank, so the hooks can skip the lookup.
 */
package valvadex.logback1_2_8;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfLogSink;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.HashUtil;
import valvadex.util.IntSet;
import valvadex.util.StringUtil;

public class WeaveConf {
    public static String weaving_plugin_title = "weaving@logback-1.2.8";

    public static int trace_logback_stack_depth = 50;
    public static int trace_logback_limit_content_length = 1000000;

    public static boolean trace_logback_console_enabled = true;
    public static boolean trace_logback_appender_enabled = true;

    public static IntSet trace_logback_appender_set = new IntSet();
    public static IntSet ignore_logback_appender_set = new IntSet();

    public static boolean _empty_ignore_logback_appender_set = false;
    public static boolean _has_trace_logback_appender_set = false;
    public static boolean _empty_trace_logback_appender_set = false;

    static {
        config();
        ConfObserver.add(weaving_plugin_title, new Runnable() {
            public void run() {
                config();
            }
        });
    }

    protected static void config() {
        Configure conf = Configure.getInstance();

        trace_logback_stack_depth = conf.getInt("trace_logback_stack_depth", 50);
        // A negative depth is clamped to 0, which the hooks treat as "no stack frames".
        if (trace_logback_stack_depth <= 0) trace_logback_stack_depth = 0;

        trace_logback_console_enabled = conf.getBoolean("trace_logback_console_enabled", true);
        trace_logback_appender_enabled = conf.getBoolean("trace_logback_appender_enabled", true);
        // By default this follows the log sink's general content limit.
        trace_logback_limit_content_length = conf.getInt("trace_logback_limit_content_length", ConfLogSink.logsink_limit_content_length);

        String ignoreSet = conf.getValue("ignore_logback_appender_set", "");
        WeaveConf._empty_ignore_logback_appender_set = StringUtil.isEmpty(ignoreSet);
        // A blank setting leaves the previous set in place rather than clearing it, so the hooks
        // must check the _empty_ flag before using the set.
        if (!WeaveConf._empty_ignore_logback_appender_set) {
            ignore_logback_appender_set = toHashSet("ignore_logback_appender_set", conf, ",");
        }

        String traceSet = conf.getValue("trace_logback_appender_set", "");
        WeaveConf._empty_trace_logback_appender_set = StringUtil.isEmpty(traceSet);
        if (!WeaveConf._empty_trace_logback_appender_set) {
            trace_logback_appender_set = toHashSet("trace_logback_appender_set", conf, ",");
        }
    }

    /**
     * Splits the raw value on the delimiter, trims each name, skips blank names and stores each
     * name's hash. For example, "FILE, ,CONSOLE" yields two hashes. A null token array gives an
     * empty set, and a name whose processing throws is skipped.
     */
    private static IntSet toHashSet(String key, Configure conf, String delim) {
        IntSet set = new IntSet();
        String[] names = StringUtil.tokenizer(conf.getValue(key), delim);
        if (names == null)
            return set;

        for (String name : names) {
            try {
                name = StringUtil.trimToEmpty(name);
                if (name.length() == 0)
                    continue;

                set.put(HashUtil.hash(name));
            } catch (Exception e) {
            }
        }
        return set;
    }
}

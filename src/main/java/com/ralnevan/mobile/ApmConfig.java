/*
 * Mutable settings that everyone shares through the single instance ConfigManager holds. The
 * fields are public and written directly; ApmProvider, for one, sets appContext.
 */
package com.ralnevan.mobile;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The monitor's settings: the app's context, the jobs switched on, and the ANR scan.
 */
public class ApmConfig {
    public Context appContext;
    /** Processes besides the app's own whose ANR traces are reported too. */
    public List<String> anrProcessFilters = new ArrayList<>();
    public final AnrConfig anrConfig = new AnrConfig();
    /** Tags of the jobs switched on, e.g. "io". */
    public final Set<String> enabledJobs = new HashSet<>();

    /**
     * The match is exact and case-sensitive, so "IO" does not switch on "io".
     */
    public boolean isEnabled(String job) {
        return enabledJobs.contains(job);
    }

    public static class AnrConfig {
        /** The folder where the system writes ANR traces. */
        public String traceDir = "/data/anr/";
        public long interval = 60 * 1000;

        /**
         * Returns the field as it stands, so a value assigned directly is seen at once.
         */
        public long getInterval() {
            return interval;
        }
    }
}

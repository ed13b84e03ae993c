/*
 * Each static method wraps one Intent extra getter in a try block. It returns that getter's
 * result, or, if it throws a RuntimeException, the caller's default for primitives and null for
 * objects and arrays. No state is kept between calls.
 */
package com.qihoo.magic.utils;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Reads intent extras, falling back to the default value or null when reading throws.
 */
public class SecExtraUtil {

    /**
     * A null intent throws NullPointerException, which is a RuntimeException, so it also yields
     * defaultValue. A missing key yields the same value, so callers cannot tell a failure from an
     * absent extra.
     */
    public static int getIntExtra(Intent intent, String key, int defaultValue) {
        try {
            return intent.getIntExtra(key, defaultValue);
        } catch (RuntimeException e) {}
        return defaultValue;
    }

    /**
     * Returns null both when the extra is absent and when reading fails.
     */
    public static Bundle getBundleExtra(Intent intent, String name) {
        try {
            return intent.getBundleExtra(name);
        } catch (RuntimeException e) {}
        return null;
    }

    public static CharSequence getCharSequenceExtra(Intent intent, String key) {
        try {
            return intent.getCharSequenceExtra(key);
        } catch (RuntimeException e) {}
        return null;
    }

    public static String getStringExtra(Intent intent, String key) {
        try {
            return intent.getStringExtra(key);
        } catch (RuntimeException e) {}
        return null;
    }

    public static boolean getBooleanExtra(Intent intent, String key, boolean defaultValue) {
        try {
            return intent.getBooleanExtra(key, defaultValue);
        } catch (RuntimeException e) {}
        return defaultValue;
    }

    /**
     * T is erased here, so any cast to the caller's type happens at the call site, outside this
     * try block. A wrong type there is not caught.
     */
    public static <T extends Parcelable> T getParcelableExtra(Intent intent, String name) {
        try {
            return intent.getParcelableExtra(name);
        } catch (RuntimeException e) {}
        return null;
    }

    public static Parcelable[] getParcelableArrayExtra(Intent intent, String name) {
        try {
            return intent.getParcelableArrayExtra(name);
        } catch (RuntimeException e) {}
        return null;
    }

    public static long getLongExtra(Intent intent, String key, long defaultValue) {
        try {
            return intent.getLongExtra(key, defaultValue);
        } catch (RuntimeException e) {}
        return defaultValue;
    }

    public static String[] getStringArrayExtra(Intent intent, String key) {
        try {
            return intent.getStringArrayExtra(key);
        } catch (RuntimeException e) {}
        return null;
    }

    /**
     * As with getParcelableExtra, a mismatch in element type surfaces later in caller code, not in
     * this catch.
     */
    public static <T extends Parcelable> ArrayList<T> getParcelableArrayListExtra(Intent intent, String name) {
        try {
            return intent.getParcelableArrayListExtra(name);
        } catch (RuntimeException e) {}
        return null;
    }

}

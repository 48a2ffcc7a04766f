package com.pelvetor.recorder.utility.serializers;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Leaves out fields and classes of exactly one class; subclasses and fields that only share the
 * name are kept.
 */
public class SpecificClassExclusionStrategy implements ExclusionStrategy {
    private final Class<?> mExcluded;

    public SpecificClassExclusionStrategy(Class<?> excluded) {
        mExcluded = excluded;
    }

    public boolean shouldSkipField(FieldAttributes f) {
        return f.getDeclaredClass().equals(mExcluded);
    }

    public boolean shouldSkipClass(Class<?> clazz) {
        return clazz.equals(mExcluded);
    }
}

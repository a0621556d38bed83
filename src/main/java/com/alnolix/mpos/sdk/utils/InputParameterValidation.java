package com.alnolix.mpos.sdk.utils;

import java.util.Collection;

/**
 * Checks the arguments of the public SDK calls before anything reaches the native layer.
 * Every check throws {@link IllegalArgumentException} when its rule is broken.
 */
public final class InputParameterValidation {

    private InputParameterValidation() {
    }

    /**
     * @param value   value to check
     * @param message text of the exception
     * @throws IllegalArgumentException if value is null
     */
    public static void requiresNonNull(Object value, String message) throws IllegalArgumentException {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * @param values collection to check
     * @throws IllegalArgumentException if values is null or empty
     */
    public static void requiresNonEmpty(Collection<?> values) throws IllegalArgumentException {
        if (values == null || values.isEmpty()) {
            throw new IllegalArgumentException("list cannot be empty");
        }
    }

    /**
     * @param value   value to check
     * @param max     largest value allowed
     * @param message text of the exception
     * @throws IllegalArgumentException if value is null or greater than max
     */
    public static void requiresLessThanOrEqualTo(Integer value, int max, String message) throws IllegalArgumentException {
        if (value == null || value > max) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * @param value   value to check
     * @param min     smallest value allowed
     * @param max     largest value allowed
     * @param message text of the exception
     * @throws IllegalArgumentException if value is below min or above max
     */
    public static void requiresWithinRange(int value, int min, int max, String message) throws IllegalArgumentException {
        if (value < min || value > max) {
            throw new IllegalArgumentException(message);
        }
    }
}

package util;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import org.checkerframework.checker.nullness.qual.EnsuresNonNull;

/** Methods to blindly verify assumptions. */
public final class Assertions {

    /**
     * Ensures the truth of an expression involving parameters of the calling method.
     *
     * @param expression a boolean expression
     * @throws IllegalArgumentException if {@code expression} is false
     */
    public static void checkArgument(boolean expression) {
        // The variants without a message throw exceptions with no message at all.
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Ensures the truth of an expression involving parameters of the calling method.
     *
     * @param expression a boolean expression
     * @param errorMessage the exception message to use if the check fails. The message is converted
     *     to a string using {@link String#valueOf(Object)}.
     * @throws IllegalArgumentException if {@code expression} is false
     */
    public static void checkArgument(boolean expression, Object errorMessage) {
        if (!expression) {
            // String.valueOf turns a null message into "null", so a null message never causes a
            // second exception.
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    /**
     * Ensures that an object reference passed as a parameter to the calling method is not null.
     *
     * @param reference an object reference
     * @return the non-null reference that was validated
     * @throws NullPointerException if {@code reference} is null
     */
    @EnsuresNonNull("#1")
    public static <T extends Object> T checkNotNull(@Nullable T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        // The same reference is returned so the check can be used inline in an assignment.
        return reference;
    }

    /**
     * Ensures that an object reference passed as a parameter to the calling method is not null.
     *
     * @param reference an object reference
     * @param errorMessage the exception message to use if the check fails. The message is converted
     *     to a string using {@link String#valueOf(Object)}.
     * @return the non-null reference that was validated
     * @throws NullPointerException if {@code reference} is null
     */
    @EnsuresNonNull("#1")
    public static <T extends Object> T checkNotNull(@Nullable T reference, Object errorMessage) {
        if (reference == null) {
            // The message is only converted to a string on failure, so passing an object that
            // formats lazily costs nothing on success.
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }

    /**
     * Ensures the truth of an expression involving the state of the calling instance, but not
     * involving any parameters to the calling method.
     *
     * @param expression a boolean expression
     * @throws IllegalStateException if {@code expression} is false
     */
    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    /**
     * Ensures the truth of an expression involving the state of the calling instance, but not
     * involving any parameters to the calling method.
     *
     * @param expression a boolean expression
     * @param errorMessage the exception message to use if the check fails. The message is converted
     *     to a string using {@link String#valueOf(Object)}.
     * @throws IllegalStateException if {@code expression} is false
     */
    public static void checkState(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }

    /**
     * Ensures that {@code index} lies within {@code start}, inclusive, and {@code limit}, exclusive.
     *
     * @param index the index to check
     * @param start the lowest valid index
     * @param limit one past the highest valid index
     * @return the value of {@code index}
     * @throws IndexOutOfBoundsException if {@code index} is less than {@code start} or is not less
     *     than {@code limit}
     */
    public static int checkIndex(int index, int start, int limit) {
        // The range is half-open. With start 0 and limit 3, indexes 0..2 pass and 3 throws.
        if (index < start || index >= limit) {
            throw new IndexOutOfBoundsException();
        }
        return index;
    }

    /**
     * Ensures the given string is not empty and it is not null.
     *
     * @param string The string to test.
     * @return The string, if not empty and not null.
     * @throws IllegalArgumentException If the string is empty or null.
     */
    @EnsuresNonNull("#1")
    public static String checkNotEmpty(@Nullable String string) {
        // TextUtils.isEmpty is true for both null and "", so both are rejected here.
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException();
        }
        return string;
    }
}

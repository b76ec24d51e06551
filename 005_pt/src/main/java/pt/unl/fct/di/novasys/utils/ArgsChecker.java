package pt.unl.fct.di.novasys.utils;

/**
 * Utility class for checking the validity of command-line arguments.
 */
public final class ArgsChecker {
    /**
     * Private constructor to prevent instantiation of this utility class.
     */
    private ArgsChecker() {
    }

    /**
     * Checks if the number of provided command-line arguments matches the expected count.
     *
     * @param args The array of command-line arguments.
     * @param expectedNumber The expected number of arguments.
     * @return true if the number of arguments matches the expected count, false otherwise.
     */
    public static boolean check(String[] args, int expectedNumber) {
        // The count must match exactly, so extra arguments also fail. A null array throws
        // NullPointerException.
        return args.length == expectedNumber;
    }
}

package pt.unl.fct.di.novasys.sumo.utils;

public final class ArgsChecker {

    private ArgsChecker() {}

    /**
     * Checks if the number of command-line arguments is equal to the expected number.
     * @param args Command-line arguments.
     */
    public static boolean check(String[] args, int expectedNumber) {
        // Exact match only: both missing and extra arguments make this return false.
        return args.length == expectedNumber;
    }
}

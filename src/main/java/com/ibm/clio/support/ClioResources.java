package com.ibm.clio.support;

/**
 * The program's strings, hidden behind numbers. A string is given as its key
 * ("C" and the number) followed by its argument.
 */
public class ClioResources {

    public static String getString(int i) {
        return "C" + i;
    }

    public static String getString(int i, Object arg) {
        return getString(i) + ": " + arg;
    }
}

/*
 * Holds the exit code and the output and error lines of a finished process.
 */
package com.sap.businessone.installer.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ProcessResult {

    private final int code;
    private final List<String> out;
    private final List<String> err;

    public ProcessResult(int code, List<String> out, List<String> err) {
        this.code = code;
        // Copies the given lists, so later changes by the caller don't show here; the getters
        // return these internal copies.
        this.out = new ArrayList<>(out);
        this.err = new ArrayList<>(err);
    }

    public ProcessResult(int code, String out, String err) {
        // Each string becomes a one-element list, so even an empty string gives a non-empty list.
        this(code, Arrays.asList(out), Arrays.asList(err));
    }

    public ProcessResult(int code) {
        this(code, new ArrayList<>(), new ArrayList<>());
    }

    public int getCode() {
        return code;
    }

    public boolean hasCode(int value) {
        return code == value;
    }

    public List<String> getOutput() {
        return out;
    }

    public List<String> getError() {
        return err;
    }

    @Override
    public String toString() {
        // For example, code 1 with output a prints [1 | out=[a] | err=[]].
        return String.format("[%d | out=%s | err=%s]", code, out, err);
    }

}

/*
 * Stand-in for the Xiaomi nearby SDK's status codes (Xiaomi phones only, served by no registry):
 * the codes this stand-in's nearby service answers with, and their names for the log.
 */
package com.xiaomi.mms.nearby;

public class StatusCode {

    public static final int SUCCESS = 0;
    public static final int INVALID_ARGUMENT = 1;

    public static String getStatusCode(int code) {
        switch (code) {
            case SUCCESS:
                return "SUCCESS";
            case INVALID_ARGUMENT:
                return "INVALID_ARGUMENT";
            default:
                return "UNKNOWN(" + code + ")";
        }
    }
}

// Stand-in for the Vungle SDK: an error with a message.
package com.vungle.warren.error;

public class VungleException extends Exception {
    public static final int NO_SERVE = 1;
    public static final int VUNGLE_NOT_INTIALIZED = 9;
    public static final int AD_UNABLE_TO_PLAY = 10;
    public static final int INVALID_APP_ID = 13;

    /**
     * The code argument is dropped in this stub, unlike the Vungle SDK, which keeps it for
     * getExceptionCode().
     */
    public VungleException(int code, String message) {
        super(message);
    }
}

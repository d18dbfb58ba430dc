// Stand-in for AppLovin MAX: an error code and message.
package com.applovin.mediation;

/**
 * Real errors also expose getCode and getMessage; only toString here.
 */
public class MaxError {
    private final int m_code;
    private final String m_message;

    public MaxError(int code, String message) {
        m_code = code;
        m_message = message;
    }

    @Override
    public String toString() {
        return "MaxError{code=" + m_code + ", message=" + m_message + "}";
    }
}

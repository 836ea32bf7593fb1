/*
 * Stand-in (stubs/): carrier one-click sign-in. No carrier service is reachable here, so one-click is
 * unavailable (requestToken answers null) unless a test's own call hands it a token first.
 */
package com.renlalio.stub;

import android.content.Context;

public final class CarrierAuth {

    private static String pendingToken;

    private CarrierAuth() {
    }

    /** Test-only: the next requestToken answers this token. */
    public static synchronized void handToken(String token) {
        pendingToken = token;
    }

    /** The carrier's token for this phone's number, or null when one-click sign-in is unavailable. */
    public static synchronized String requestToken(Context context) {
        String token = pendingToken;
        pendingToken = null;
        return token;
    }
}

/*
 * Stand-in (stubs/): the app backend. Holds users, friends, messages, positions and the rest in memory
 * and answers the app's /location/..., /usercenter/... and /weilaixing/... paths in {code, msg, data}.
 */
package com.renlalio.stub;

public class BackendStub {

    void register(StubServer server) {
    }

    /** A position the location SDK reported for a user (through PositioningStub's report and trace paths). */
    public synchronized void recordPosition(long userId, double latitude, double longitude, String address, long time) {
    }
}

/*
 * Stand-in (stubs/): the ad config server (/ytkapplicaton/twxLocation and /ytkapplicaton/ipInsert).
 */
package com.renlalio.stub;

public class AdConfigStub {

    void register(StubServer server) {
    }
}

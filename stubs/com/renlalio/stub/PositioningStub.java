/*
 * Stand-in (stubs/): positioning (/positioning/...) and place search (/location/scenario/v1/placesearch)
 * over the place, Wi-Fi and cell data file shipped beside it; passes the SDK's reported positions to the backend.
 */
package com.renlalio.stub;

public class PositioningStub {

    private final BackendStub backend;

    public PositioningStub(BackendStub backend) {
        this.backend = backend;
    }

    void register(StubServer server) {
    }
}

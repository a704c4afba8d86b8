package com.cylefen.delivery;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import gate.GateServer;

/** A test with the server stand-in running and the app pointed at it. */
public abstract class GateTest {

    protected GateServer server;
    protected Application app;

    @Before
    public void startGate() throws Exception {
        server = TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopGate() {
        server.stop();
    }
}

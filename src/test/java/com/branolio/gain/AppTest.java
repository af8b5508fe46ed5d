package com.branolio.gain;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Base of the app's tests: the server stand-in runs around each test, the app's session state reset first. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StubServer server;

    @Before
    public void startServer() {
        server = StubServer.start();
        TestSupport.reset();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}

package com.tc.cm.activity;

import java.io.IOException;

import org.junit.rules.ExternalResource;

import stubserver.StubServer;

/** The stand-in server around each test: started before it, stopped after it. */
final class ServerRule extends ExternalResource {

    StubServer server;

    @Override
    protected void before() throws IOException {
        server = new StubServer().start();
    }

    @Override
    protected void after() {
        server.stop();
    }
}

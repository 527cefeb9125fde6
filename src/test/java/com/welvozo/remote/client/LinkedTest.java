package com.welvozo.remote.client;

import agent.TvBoxAgent;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

/** Tests that begin with the app linked to an agent stand-in, as a user leaves it after a search. */
abstract class LinkedTest {
    TvBoxAgent box;
    ActivityController<RemoteClientActivity> controller;
    RemoteClientActivity a;

    @Before
    public void link() throws Exception {
        box = Host.agent("boxA", "127.0.0.2");
        controller = Host.linkedTo(box, "127.0.0.2");
        a = controller.get();
    }

    /** A tap on a tab icon, and what it starts. */
    void tab(int id) {
        a.findViewById(id).performClick();
        Host.idle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        box.stop();
    }
}

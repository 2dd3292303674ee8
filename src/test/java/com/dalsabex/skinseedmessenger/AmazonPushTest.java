package com.dalsabex.skinseedmessenger;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Push registration on an Amazon device (run with the ADM stand-in on the class path): the ADM id reaches an SNS endpoint. */
@RunWith(RobolectricTestRunner.class)
public class AmazonPushTest {

    @Before
    public void boot() {
        Host.boot();
    }

    @After
    public void shutDown() {
        Host.shutDown();
    }

    /** The device's ADM registration id (the ADM classes are there at run time only, as on the device). */
    private static String admId() {
        try {
            Class<?> adm = Class.forName("com.amazon.device.messaging.ADM");
            return (String) adm.getMethod("getRegistrationId").invoke(adm.getConstructor(Context.class).newInstance(RuntimeEnvironment.getApplication()));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void admRegistrationIdBecomesAnSnsEndpoint() {
        Host.signedIn("u1", "alice");
        Host.launchToMain(); // starts the ADM registration, which completes later
        assertTrue(Host.waitFor(() -> admId() != null));
        assertTrue(StandInServer.snsEndpoints().isEmpty());

        Host.launchToMain(); // the next start hands the id to SNS
        assertTrue(Host.waitFor(() -> StandInServer.snsEndpoints().size() == 1));
        Map<String, String> endpoint = StandInServer.snsEndpoints().values().iterator().next();
        assertEquals(admId(), endpoint.get("Token"));
        assertEquals("u1", endpoint.get("CustomUserData"));
    }
}

package com.syvinix.katoen;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.Response;
import com.syvinix.katoen.requests.WSCall;

import java.util.concurrent.atomic.AtomicReference;

import backend.Backend;

import org.json.JSONObject;

/** Starts the backend stand-in on a free port of this machine and waits for Volley's answers. */
public final class TestBackend {

    private TestBackend() {
    }

    public static Backend start() throws Exception {
        return start(Backend.readSeed());
    }

    /** Starts the stand-in on the given seed, in place of any started before. */
    public static Backend start(String seed) throws Exception {
        Backend backend = new Backend(0, seed);
        backend.start();
        System.setProperty(WSCall.BASE_URL_PROPERTY, backend.getBaseUrl());
        return backend;
    }

    private static final java.time.Duration STEP = java.time.Duration.ofMillis(20);

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(STEP);
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets answers that are on their way arrive, for the given time in real milliseconds. */
    public static void settle(long millis) throws InterruptedException {
        for (long i = 0; i < millis / 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(STEP);
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T> T await(AtomicReference<T> reference) throws InterruptedException {
        idleUntil(() -> reference.get() != null);
        assertNotNull("no answer from the backend", reference.get());
        return reference.get();
    }

    /** A listener that keeps the answer, and one that keeps the error as an answer. */
    public static Response.Listener<JSONObject> into(AtomicReference<JSONObject> answer) {
        return answer::set;
    }

    public static Response.ErrorListener failInto(AtomicReference<JSONObject> answer) {
        return error -> answer.set(new JSONObject(java.util.Collections.singletonMap("volley", String.valueOf(error))));
    }
}

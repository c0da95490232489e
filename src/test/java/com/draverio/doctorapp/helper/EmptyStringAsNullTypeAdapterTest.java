/*
 * Checks that empty JSON strings are read as null, while spaces, numbers and nested objects come
 * through. The first test reads through the response models with a plain Gson; the second
 * registers the adapter for String directly.
 */
package com.draverio.doctorapp.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draverio.doctorapp.models.responses.CustomResponse;
import com.draverio.doctorapp.models.splash.DoctorBaseInfo;
import com.draverio.doctorapp.models.splash.UpdateProperties;
import com.draverio.doctorapp.models.splash_screen.ServerItemData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/** Empty JSON strings read as null through the models that carry the adapter; other values are kept. */
public class EmptyStringAsNullTypeAdapterTest {

    /**
     * No adapters are registered on this instance, so any empty-to-null reading in the first test
     * comes from the model classes.
     */
    private final Gson gson = new Gson();

    @Test
    public void emptyStringsBecomeNullOtherValuesAreKept() {
        Type servers = new TypeToken<CustomResponse<List<ServerItemData>>>() { }.getType();
        // A message of "" becomes null, but a server name of a single space is kept: only the
        // fully empty string maps to null.
        CustomResponse<List<ServerItemData>> reply = gson.fromJson("{\"status\":\"1\",\"message\":\"\",\"result\":"
                + "[{\"server_name\":\" \",\"server_host\":\"10.0.0.5:8080\",\"server_protocol\":\"\"}]}", servers);
        assertEquals("1", reply.getStatus());
        assertNull(reply.getMessage());
        assertTrue("the splash casts it to ArrayList", reply.getResult() instanceof ArrayList);
        ServerItemData item = reply.getResult().get(0);
        assertEquals(" ", item.getServerName());
        assertEquals("10.0.0.5:8080", item.getServerHost());
        assertNull(item.getServerProtocol());
        // An empty string where a list is expected yields a null result instead of a parse error.
        CustomResponse<List<ServerItemData>> empty = gson.fromJson("{\"status\":\"0\",\"result\":\"\"}", servers);
        assertNull(empty.getResult());

        DoctorBaseInfo info = gson.fromJson("{\"doctor_chat_url\":\"\",\"update_properties\":"
                + "{\"usable\":\"\",\"last\":\"324\",\"link\":\"http://h/app.apk\"}}", DoctorBaseInfo.class);
        assertNull(info.getDoctorChatUrl());
        UpdateProperties update = info.getUpdateProperties();
        // The int field given "" keeps Java's default of 0.
        assertEquals("an empty number stays 0", 0, update.getUsable());
        assertEquals(324, update.getLast());
        assertEquals("http://h/app.apk", update.getLink());
        // An empty string in place of the nested object yields null for the whole object.
        assertNull(gson.fromJson("{\"update_properties\":\"\"}", DoctorBaseInfo.class).getUpdateProperties());
    }

    @Test
    public void registeredForATypeItReadsItsValues() {
        // Registered as the String adapter, so every string passes through it; non-empty text
        // comes back unchanged.
        Gson registered = new GsonBuilder().registerTypeAdapter(String.class, new EmptyStringAsNullTypeAdapter()).create();
        assertEquals("09123456789", registered.fromJson("\"09123456789\"", String.class));
        assertNull(registered.fromJson("\"\"", String.class));
    }
}

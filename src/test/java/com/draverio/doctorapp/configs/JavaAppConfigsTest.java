/*
 * Checks how JavaAppConfigs switches host and protocol and rebuilds its derived URLs.
 * setConfigsFromServer sets both the host and the protocol and also moves ApiClient. setConfigs
 * only swaps the host: it keeps https for one host and turns to http for another, and http then
 * remains for later hosts.
 */
package com.draverio.doctorapp.configs;

import static org.junit.Assert.assertEquals;

import com.draverio.doctorapp.rest.ApiClient;

import org.junit.Test;

/** Host and protocol switching: setConfigs (app hosts) versus setConfigsFromServer (test servers). */
public class JavaAppConfigsTest {

    @Test
    public void setConfigsMovesUnlistedHostsToHttpAndOnlyTheServerSwitchMovesApiClient() {
        // Starts from a known state, https on P4Z, so the later moves are measured from it.
        JavaAppConfigs.setConfigsFromServer(HostNames.P4Z, JavaAppConfigs.HTTPS_PROTOCOL);
        // Kept to show that the setConfigs calls below leave ApiClient.BASE_URL untouched.
        String apiBase = ApiClient.BASE_URL;
        assertUrls("https", HostNames.P4Z);

        JavaAppConfigs.setConfigs(HostNames.COM);
        assertUrls("https", HostNames.COM);
        JavaAppConfigs.setConfigs(HostNames.CLINIC2_ORG);
        assertUrls("http", HostNames.CLINIC2_ORG);
        // the move to http sticks for a listed host afterwards
        JavaAppConfigs.setConfigs(HostNames.P4Z);
        assertUrls("http", HostNames.P4Z);
        assertEquals("setConfigs leaves ApiClient alone", apiBase, ApiClient.BASE_URL);

        JavaAppConfigs.setConfigsFromServer("10.0.0.5:8080", JavaAppConfigs.HTTPS_PROTOCOL);
        assertUrls("https", "10.0.0.5:8080");
        assertEquals("https://10.0.0.5:8080/api/", ApiClient.BASE_URL);
        // The client obtained after the switch carries the new base address.
        assertEquals(ApiClient.BASE_URL, ApiClient.getClient().baseUrl().toString());
    }

    private static void assertUrls(String protocol, String host) {
        String base = protocol + "://" + host;
        assertEquals(protocol, JavaAppConfigs.protocol);
        assertEquals(host, JavaAppConfigs.hostName);
        assertEquals(base, JavaAppConfigs.baseURL);
        assertEquals(base + "/api/", JavaAppConfigs.main);
        assertEquals(base + "/api/merva/v1/", JavaAppConfigs.mainMerva);
        assertEquals(base + "/login", JavaAppConfigs.urlIsOnline);
    }
}

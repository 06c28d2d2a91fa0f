package com.caltefen.snoxter.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.caltefen.snoxter.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerUtilitiesTest extends Phone {

	@Test
	public void readsAPageOverHttpsAndGivesNullWhenRefused() throws Exception {
		String token = ServerUtilities.getResponseFromURL("https://service.example/login_m?fbtoken=alice-fb-token").readLine();
		assertEquals(server.store.users.get("5123").token(), token);

		// login_m answers an unknown token with HTTP 403.
		assertNull(ServerUtilities.getResponseFromURL("https://service.example/login_m?fbtoken=unknown"));
		assertNull(ServerUtilities.getResponseFromURL("http://127.0.0.1:9/closed"));
	}
}

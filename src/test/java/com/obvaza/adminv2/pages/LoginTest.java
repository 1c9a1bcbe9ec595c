/*
 * Checks that with the institute set up, an admin login opens Venues and leaves the session marked
 * as logged in.
 */
package com.obvaza.adminv2.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obvaza.adminv2.ServerTest;

import org.junit.Test;

import app.prefs.AppPreferences;

public class LoginTest extends ServerTest {
    @Test
    public void adminLogsInToVenues() {
        setUpInstitute();
        Intent next = logIn(ADMIN, ADMIN_PASSWORD);
        assertEquals(Venues.class.getName(), next.getComponent().getClassName());
        assertTrue(new AppPreferences(app).isLoggedIn());
    }
}

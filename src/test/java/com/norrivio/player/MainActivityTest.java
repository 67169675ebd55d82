package com.norrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

public class MainActivityTest extends AppTestCase {
    @Test
    public void launchLoadsTheStationPageWithTheRegistrationId() throws Exception {
        installPlayServices();
        final MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        waitFor(() -> lastUrl(activity) != null);
        String id = activity.getSharedPreferences("MainActivity", 0).getString("registration_id", "");
        assertTrue(id.length() > 0);
        assertEquals("http://localhost:8080/player/?stationCallSign=NRVO&authToken=local-token&deviceId=" + id,
                lastUrl(activity));
    }
}

package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpSplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class StartJobTest {
    private PlatformServer server;

    @Before
    public void startServer() throws Exception {
        server = new PlatformServer().start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void newDeviceGoesFromSplashToOpeningMovie() {
        ActivityController<SgpSplashActivity> splash = Host.launch();
        Host.waitFor(() -> server.requests.contains("POST /pf/deviceuser/get"));
        Host.idleFor(1500);
        // the permission description is shown; a tap asks for the permission
        splash.get().findViewById(R.id.permission_description_dialog).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(splash.get()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        splash.get().onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Host.waitFor(() -> !server.pushTokens.isEmpty());
        Host.idleFor(1100);
        Intent next = Host.nextStarted();
        assertEquals(Host.component(SgpMovieActivity.class), next.getComponent());
        assertTrue(splash.get().isFinishing());
    }
}

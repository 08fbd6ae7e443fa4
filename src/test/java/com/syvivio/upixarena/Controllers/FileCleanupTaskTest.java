package com.syvivio.upixarena.Controllers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.syvivio.upixarena.TestHost;
import com.syvivio.upixarena.Views.MainStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** At the start, logos of no listed event and banners of no event are deleted. */
@RunWith(RobolectricTestRunner.class)
public class FileCleanupTaskTest {

    @Test
    public void logosAndBannersNoEventUsesAreDeletedAtTheStart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File files = app.getFilesDir();
        // Left by earlier events: two teams' logos, and three banners of an event.
        for (String name : new String[]{"lions.logo", "oldteam.logo", "banner1.jpg", "banner2.jpg", "banner3.jpg"}) {
            Files.write(new File(files, name).toPath(), new byte[]{1, 2, 3});
        }
        // Not a logo, whatever its name.
        Files.write(new File(files, "oldteam.logo.png").toPath(), new byte[]{1});
        MainStart.start();
        TestHost.pass(1000);
        assertTrue(new File(files, "lions.logo").exists());
        assertFalse(new File(files, "oldteam.logo").exists());
        assertTrue(new File(files, "oldteam.logo.png").exists());
        // With no event chosen, one default banner is shown: the others go.
        assertTrue(new File(files, "banner1.jpg").exists());
        assertFalse(new File(files, "banner2.jpg").exists());
        assertFalse(new File(files, "banner3.jpg").exists());
    }
}

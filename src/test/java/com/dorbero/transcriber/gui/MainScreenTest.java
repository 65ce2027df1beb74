/*
 * Starts the app through Launcher without marking preference_step and prints each line of
 * Launcher.screen to standard output. It then checks that a MainActivity came up, that the second
 * line is "drawer: Home", that a Settings drawer line exists and that the last line is the welcome
 * text.
 */
package com.dorbero.transcriber.gui;

import android.app.Activity;

import com.dorbero.transcriber.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J2: the launcher's main screen, printed as the start command shows it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void mainScreenShowsDrawerAndWelcome() throws Exception {
        Activity activity = Launcher.start();
        List<String> screen = Launcher.screen(activity);
        for (String line : screen)
            System.out.println(line);
        assertTrue(activity instanceof MainActivity);
        assertEquals("drawer: Home", screen.get(1));
        assertTrue(screen.contains("drawer: Settings"));
        assertTrue(screen.get(screen.size() - 1).startsWith("welcome: "));
    }
}

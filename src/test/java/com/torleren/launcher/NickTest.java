/*
 * Checks how SampService writes the nick as the name line of the [client] section in the game's
 * settings.ini, reads it back through getSetNickFromSettings, and refuses files without [client].
 */
package com.torleren.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class NickTest extends LauncherHost {

    private File settings(String text) throws Exception {
        return put(chance("/SAMP/settings.ini"), text);
    }

    private String nick() {
        // getSetNickFromSettings takes the folder path ending in a slash.
        return SampService.getSetNickFromSettings(chance("/SAMP/").getPath() + "/");
    }

    @Test
    public void theNickReplacesTheClientNameLine() throws Exception {
        File file = settings("[gui]\nname = gui\n[client]\nhost = h\n#name = Old\n");
        // A commented-out #name line does not count, so the nick reads as empty; setting it
        // replaces that line and leaves the [gui] name alone.
        assertEquals("", nick());

        SampService.setNickFromNetwork("New_Nick", app);

        assertEquals("[gui]\nname = gui\n[client]\nhost = h\nname = New_Nick\n", read(file));
        assertEquals("New_Nick", nick());
    }

    @Test
    public void theNickIsAddedBeforeTheNextSection() throws Exception {
        File file = settings("[client]\nhost = h\n[gui]\nname = gui\n");

        SampService.setNickFromNetwork("New_Nick", app);

        // Without a name line in [client], it goes at the end of that section, followed by a blank
        // line before [gui].
        assertEquals("[client]\nhost = h\nname = New_Nick\n\n[gui]\nname = gui\n", read(file));
        assertEquals("New_Nick", nick());
    }

    @Test
    public void withoutSettingsOrClientPartTheNickIsRefused() throws Exception {
        assertTrue(assertThrows(Exception.class, () -> SampService.setNickFromNetwork("New_Nick", app))
                .getMessage().startsWith("Не найден файл настроек settings.ini"));
        settings("[gui]\nname = gui\n");
        assertTrue(assertThrows(Exception.class, () -> SampService.setNickFromNetwork("New_Nick", app))
                .getMessage().endsWith("Не найдена часть [client]"));
    }

    @Test
    public void aLatinLinkHasAnUnderscoreAndLatinLettersOnly() {
        assertTrue(SampService.isLatinLink("Player_Name"));
        assertFalse(SampService.isLatinLink("Игрок_1"));
    }
}

/*
 * Writes two WAV tracks into separate Rock and Jazz subfolders of a temporary folder, starts the
 * main screen over them and checks the visible text and the player bar.
 */
package com.welladex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welladex.base.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startShowsTheMusicFoldersAndThePlayerBar() throws Exception {
        File root = tmp.getRoot();
        Media.wav(new File(root, "Rock"), "a.wav", "Song A", "Band", "First", 17, 2);
        Media.wav(new File(root, "Jazz"), "b.wav", "Song B", "Trio", "Second", 8, 2);

        MainActivity activity = Media.start(root).get();

        List<String> texts = Media.texts(activity);
        assertTrue(texts.toString(), texts.contains("Music"));
        // Checks order as well as presence: Jazz must come before Rock in the collected texts,
        // though Rock was written to disk first.
        assertTrue(texts.toString(), texts.indexOf("Jazz") >= 0 && texts.indexOf("Jazz") < texts.indexOf("Rock"));
        assertNotNull(activity.findViewById(R.id.playerBar));
        assertTrue(activity.findViewById(R.id.playerBar).isShown());
    }
}

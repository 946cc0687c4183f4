/*
 * Boots the app through AppHost and checks that the audio controller sees its media service. It
 * then renders the launcher window to a PNG and clicks the pause button, which must start the
 * radio buffering with the loading view shown. Last it finishes the host, after which the UI
 * controller must report itself uninitialized.
 */
package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.mirabex.tunekast3.controllers.AudioUiController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the launcher up with its radio player registered and the media service bound. It
 * saves what the screen shows to target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherBindsServiceAndShowsRadioPlayer() throws Exception {
        AppHost host = new AppHost().start();
        assertTrue(host.audio().getRawIsMediaServiceAvailable());

        View screen = host.activity().getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so the decor view must already be laid out
        // when start() returns.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // If there is no target directory, this throws and the test fails.
        try (FileOutputStream out = new FileOutputStream(new File("target", "launcher.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        host.activity().findViewById(R.id.pause_image_button).performClick();
        AppHost.idle();
        assertEquals(AudioUiController.BUFFERING_RADIO, host.audio().getCurrentUiState());
        assertEquals(View.VISIBLE, host.activity().findViewById(R.id.loading_view_layout).getVisibility());

        host.finish();
        assertFalse(host.ui().isInitialized());
    }
}

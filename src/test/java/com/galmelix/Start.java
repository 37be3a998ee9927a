package com.galmelix;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (mvn test -Dtest=Start): starts the launcher activity as a launcher would, lets
 * it tick, prints the title and the clock rows, and writes a picture of the window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // visible() lays out the decor view, so it has a size to draw into.
        Clocks clocks = Robolectric.buildActivity(Clocks.class).setup().visible().get();
        // Three seconds of looper time let the clock ticks run before reading the rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("Title: " + clocks.getTitle());
        for (ClockView clock : clocks.cities) {
            System.out.println(clock.getCity() + " | " + clock.getDate() + " | " + clock.getTime());
        }
        View window = clocks.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target directory must already exist, or opening the file throws.
        try (FileOutputStream out = new FileOutputStream("target/clocks.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/clocks.png");
    }
}

package com.caldanex.pencilenglish;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the start. Starts the backend stand-in, points the app at it and launches the launcher activity
 * under Robolectric, running it in real time; prints each activity that comes to the front and writes
 * target/screens/*.png. Surefire's default includes skip this name; run it with
 *   mvn test -Dtest=StartApp [-Dstart.seconds=N]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void run() throws Exception {
        AppRunner app = new AppRunner();
        System.out.println("[app] backend stand-in at " + app.server.baseUrl());
        app.launchApp();
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 12) * 1000;
        int shots = 0;
        int seen = 0;
        long nextShot = 0;
        while (System.currentTimeMillis() < end && app.front() != null) {
            Activity front = app.front();
            if (front != null && (app.fronts.size() != seen || System.currentTimeMillis() >= nextShot)) {
                seen = app.fronts.size();
                nextShot = System.currentTimeMillis() + 2000;
                writePng(front.getWindow().getDecorView(), new File("target/screens",
                        String.format("%02d-%s.png", shots++, front.getClass().getSimpleName())));
            }
            app.run(50);
        }
        System.out.println("[app] stopped; " + shots + " screenshots in target/screens");
        app.close();
    }

    static void writePng(View root, File out) throws Exception {
        if (root.getWidth() == 0) return;
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }
}

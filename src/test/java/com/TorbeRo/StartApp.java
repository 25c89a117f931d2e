/*
 * Runs the whole app once with native graphics, so drawing the window gives real pixels rather
 * than a blank bitmap. The two asset tracks are copied into a temporary folder that the station
 * serves while the app runs, and the station is stopped even if launching or drawing fails.
 * printTexts and collect walk a view tree depth first and gather the visible texts into one
 * labelled line.
 */
package com.TorbeRo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import stubs.StationStub;

/**
 * Starts the app as a phone would, with the station stand-in serving the example hosts, prints
 * the screen's texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Path folder = Files.createTempDirectory("station");
        for (String name : new String[] { "morning_tone.mp3", "evening_tone.mp3" }) {
            Files.copy(Path.of("src/main/assets", name), folder.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }
        StationStub station = AppHost.startStation(folder.toFile());
        try {
            Audio86006 activity = new AppHost().launch();
            System.out.println("Title: " + activity.getSupportActionBar().getTitle());
            RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
            // Only rows the RecyclerView has laid out are its children, so rows past the screen
            // are not printed.
            for (int i = 0; i < rows.getChildCount(); i++) {
                printTexts(rows.getChildAt(i), "Row " + i + ":");
            }
            printTexts(activity.findViewById(R.id.music_controls), "Controls:");
            View root = activity.getWindow().getDecorView();
            // The decor view has its size from launch; a zero width or height would make
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File("target/screen.png"))) {
                // Quality 100 is ignored for lossless PNG; the target directory must already exist
                // or the stream throws FileNotFoundException.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            AppHost.stopStation(station);
        }
    }

    private static void printTexts(View view, String label) {
        StringBuilder texts = new StringBuilder(label);
        collect(view, texts);
        System.out.println(texts);
    }

    private static void collect(View view, StringBuilder texts) {
        // Invisible or gone TextViews are skipped, but a hidden ViewGroup is still walked, so
        // visible TextViews inside it are printed.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

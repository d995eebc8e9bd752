/*
 * Launches the launcher screen with the real application, waits until the adapter holds three
 * tracks, and prints the toolbar title and each laid-out row's title. The row titles are also
 * asserted against the shipped three. The decor view is then drawn into an ARGB bitmap and written
 * as PNG to target/start.png, relative to the working directory. Native graphics mode makes the
 * drawing produce real pixels.
 */
package com.IxneNo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;

/**
 * Starts the app in its host: the real application and the launcher screen, then prints the
 * toolbar title and each listed track, and writes the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Audio505902 screen = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The list fills only after the playlist loads, so the wait needs both an adapter and
        // three items.
        Host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.item_title);
            System.out.println("Track: " + title.getText());
            titles.append(title.getText()).append('|');
        }
        assertEquals("Low Tone|High Tone|Two Tones|", titles.toString());

        View root = screen.getWindow().getDecorView();
        // The decor view's laid-out size sets the bitmap size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

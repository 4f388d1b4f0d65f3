/* Stand-in for the HtmlTextView library: loads <img> sources over http (local replacement, see README). */
package org.sufficientlysecure.htmltextview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Answers an empty placeholder at once and loads the image on a background thread; when it
 * arrives (scaled down to the view's width if wider), the placeholder shows it and the text is
 * laid out again. An image that cannot be loaded stays empty.
 */
public class HtmlHttpImageGetter implements Html.ImageGetter {
    private final TextView view;

    public HtmlHttpImageGetter(TextView view) {
        this.view = view;
    }

    @Override
    public Drawable getDrawable(final String source) {
        final LevelListDrawable placeholder = new LevelListDrawable();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(source);
                if (bitmap == null) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        BitmapDrawable image = new BitmapDrawable(view.getResources(), bitmap);
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        int room = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
                        if (room > 0 && width > room) {
                            height = height * room / width;
                            width = room;
                        }
                        image.setBounds(0, 0, width, height);
                        placeholder.addLevel(1, 1, image);
                        placeholder.setBounds(0, 0, width, height);
                        placeholder.setLevel(1);
                        view.setText(view.getText());
                    }
                });
            }
        }, "html-image").start();
        return placeholder;
    }

    private static Bitmap load(String source) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
            try {
                InputStream in = connection.getInputStream();
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | ClassCastException e) {
            return null;
        }
    }
}

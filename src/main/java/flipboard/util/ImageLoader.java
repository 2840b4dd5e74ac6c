/*
 * Shares one lazily built Picasso that fetches through the app's OkHttp client, and wraps request
 * creation in two builders. Builder holds options for every load it makes; Request adds per-load
 * options before into starts loading.
 */
package flipboard.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.widget.ImageView;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import flipboard.model.Image;
import flipboard.service.FlipboardManager;

/**
 * Loads images into views with Picasso, over the app's HTTP client:
 * {@code ImageLoader.with(context).load(url).placeholder(res).into(view)}.
 */
public class ImageLoader {
    /**
     * Built on the first with call, under the class lock, and kept for the life of the process.
     */
    private static Picasso picasso;

    /** Crops an image to a circle, as avatars are shown. */
    private static final Transformation CIRCLE = new Transformation() {
        @Override
        public Bitmap transform(Bitmap source) {
            // Crops to the shorter side: a 300x200 source gives a 200x200 bitmap holding a circle
            // of radius 100. The shader is not shifted, so the circle shows the source's left or
            // top 200 pixels rather than its centre.
            int size = Math.min(source.getWidth(), source.getHeight());
            Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            new Canvas(circle).drawCircle(size / 2f, size / 2f, size / 2f, paint);
            // Picasso expects a transformation that returns a new bitmap to recycle the source.
            source.recycle();
            return circle;
        }

        @Override
        public String key() {
            // This key is part of Picasso's cache key, so circled and plain copies of one URL are
            // cached apart.
            return "circle";
        }
    };

    public static Builder with(Context context) {
        synchronized (ImageLoader.class) {
            if (picasso == null) {
                // The application context keeps the long-lived Picasso from holding on to an
                // activity.
                picasso = new Picasso.Builder(context.getApplicationContext())
                        .downloader(new OkHttp3Downloader(FlipboardManager.getInstance().getHttpClient()))
                        .build();
            }
            return new Builder(picasso);
        }
    }

    public static class Builder {
        private final Picasso picasso;
        private boolean avatar;
        private int placeholder;

        Builder(Picasso picasso) {
            this.picasso = picasso;
        }

        /** The image is an avatar: it is shown cropped to a circle. */
        public Builder asAvatar() {
            avatar = true;
            return this;
        }

        /** Shown while each image of this builder loads. */
        public Builder placeholder(int drawableRes) {
            placeholder = drawableRes;
            return this;
        }

        public Request load(Image image) {
            return load(image.getBestUrl());
        }

        public Request load(String url) {
            RequestCreator creator = picasso.load(url);
            if (avatar) {
                creator.transform(CIRCLE);
            }
            // Zero means no resource, so the placeholder is left unset.
            if (placeholder != 0) {
                creator.placeholder(placeholder);
            }
            return new Request(creator);
        }
    }

    public static class Request {
        private final RequestCreator creator;

        Request(RequestCreator creator) {
            this.creator = creator;
        }

        /** Shown while the image loads, and stays when there is none. */
        public Request placeholder(int drawableRes) {
            creator.placeholder(drawableRes);
            return this;
        }

        public void into(ImageView view) {
            creator.into(view);
        }
    }
}

package com.bradatra.leltekultrasound.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The device's screen capture, which Robolectric lacks: the token the system's capture dialog
 * hands back when the user allows it, a virtual display that draws the screen (every window
 * shown, in order, scaled to the display) into the Surface it is given ten times a second, and
 * the two consumers the app hands it, whose Robolectric shadows keep no pixels: an ImageReader's
 * image holds the last frame drawn into the reader's surface, and an encoder's input surface
 * queues each frame drawn into it to the encoder as NV12, as Host.addEncoder's codec takes it.
 * Registered for all tests in robolectric.properties.
 */
public final class DeviceScreenCapture {
    private static final int FPS = 10;
    /** The last frame drawn into each surface: what its consumer reads. */
    private static final Map<Surface, Bitmap> shown = Collections.synchronizedMap(new WeakHashMap<>());

    private DeviceScreenCapture() {
    }

    /** The result of the capture request when the user allows it: it carries the projection. */
    public static android.content.Intent allowed() {
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder": return token;
                        case "applyVirtualDisplayFlags": return args[0];
                        case "canProjectVideo": case "isValid": return true;
                    }
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? false : type == int.class ? 0 : null;
                });
        token.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new android.content.Intent().putExtras(extras);
    }

    @ForType(MediaProjection.class)
    interface ProjectionReflector {
        @Direct
        VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags, Surface surface,
                                            VirtualDisplay.Callback callback, Handler handler);
    }

    @Implements(MediaProjection.class)
    public static class Projection {
        @RealObject
        private MediaProjection real;

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags, Surface surface,
                                                      VirtualDisplay.Callback callback, Handler handler) {
            VirtualDisplay display = reflector(ProjectionReflector.class, real)
                    .createVirtualDisplay(name, width, height, dpi, flags, surface, callback, handler);
            Handler main = new Handler(Looper.getMainLooper());
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (display.getToken() == null) return;   // released
                    Surface target = display.getSurface();
                    if (target != null) draw(target, width, height);
                    main.postDelayed(this, 1000 / FPS);
                }
            });
            return display;
        }

        /** The screen: the topmost full-screen window and the windows above it, in order. */
        private static void draw(Surface target, int width, int height) {
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frame);
            DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
            float scale = Math.min(width / (float) screen.widthPixels, height / (float) screen.heightPixels);
            canvas.scale(scale, scale);
            List<View> list = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
            View[] windows = list.toArray(new View[0]);
            int first = 0;
            for (int i = 0; i < windows.length; i++) {
                if (shows(windows[i]) && windows[i].getWidth() >= screen.widthPixels && windows[i].getHeight() >= screen.heightPixels) first = i;
            }
            int[] at = new int[2];
            for (int i = first; i < windows.length; i++) {
                if (!shows(windows[i])) continue;
                windows[i].getLocationOnScreen(at);
                canvas.save();
                canvas.translate(at[0], at[1]);
                windows[i].draw(canvas);
                canvas.restore();
            }
            Canvas into = target.lockCanvas(null);
            into.drawBitmap(frame, 0, 0, null);
            shown.put(target, frame);
            target.unlockCanvasAndPost(into);
        }

        private static boolean shows(View window) {
            return window.isAttachedToWindow() && window.getVisibility() == View.VISIBLE;
        }
    }

    /** An image of an ImageReader: one RGBA plane holding the last frame drawn into the reader's surface. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Image extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        private Object image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws Exception {
            android.media.ImageReader reader = ReflectionHelpers.getField(image, "this$0");
            ByteBuffer pixels = ByteBuffer.allocateDirect(reader.getWidth() * reader.getHeight() * 4);
            Bitmap frame = shown.get(reader.getSurface());
            if (frame != null) {
                // In the order this host's Bitmap.copyPixelsFromBuffer reads: each pixel's ARGB int
                // little-endian, bytes B, G, R, A.
                int[] argb = new int[frame.getWidth() * frame.getHeight()];
                frame.getPixels(argb, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
                pixels.order(java.nio.ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(argb);
            }
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = Array.newInstance(planeClass, 1);
            Array.set(planes, 0, ReflectionHelpers.callConstructor(planeClass,
                    ClassParameter.from(image.getClass(), image),
                    ClassParameter.from(int.class, reader.getWidth() * 4),
                    ClassParameter.from(int.class, 4),
                    ClassParameter.from(ByteBuffer.class, pixels)));
            return planes;
        }
    }

    /** An encoder's input surface: each frame drawn into it is queued to the encoder. */
    @Implements(MediaCodec.class)
    public static class Encoder extends ShadowMediaCodec {
        @RealObject
        private MediaCodec codec;
        private long frames;

        @Implementation
        protected Surface createInputSurface() {
            return new Surface() {
                @Override
                public Canvas lockCanvas(Rect dirty) {
                    return new Canvas();
                }

                @Override
                public void unlockCanvasAndPost(Canvas canvas) {
                    queue(shown.get(this));
                }
            };
        }

        @Implementation
        protected void signalEndOfInputStream() {
            queue(null);
        }

        /**
         * On the codec's callback thread, fills one of the input buffers the codec handed the app
         * (an app with an input surface leaves them alone) with the frame, or marks the end.
         */
        private void queue(Bitmap frame) {
            Handler thread = ReflectionHelpers.getField(codec, "mCallbackHandler");
            thread.post(new Runnable() {
                @Override
                public void run() {
                    List<Integer> free = ReflectionHelpers.getField(Encoder.this, "inputBuffersPendingQueuing");
                    if (free.isEmpty()) {
                        thread.post(this);
                        return;
                    }
                    int index = free.get(0);
                    ByteBuffer in = codec.getInputBuffer(index);
                    if (frame != null) {
                        byte[] nv12 = nv12(frame);
                        in.put(nv12, 0, Math.min(nv12.length, in.remaining()));
                    }
                    codec.queueInputBuffer(index, 0, in.position(), frames++ * 1_000_000L / FPS,
                            frame == null ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                }
            });
        }

        private static byte[] nv12(Bitmap frame) {
            int w = frame.getWidth(), h = frame.getHeight();
            int[] argb = new int[w * h];
            frame.getPixels(argb, 0, w, 0, 0, w, h);
            byte[] out = new byte[w * h * 3 / 2];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int c = argb[y * w + x], r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                    out[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                    if ((y & 1) == 0 && (x & 1) == 0) {
                        int uv = w * h + (y / 2) * w + x;
                        out[uv] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                        out[uv + 1] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    }
                }
            }
            return out;
        }
    }
}

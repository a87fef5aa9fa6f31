// Stands in for the Flutter engine's io.flutter.plugin.platform.PlatformViewsController. What the
// Dart side would ask for over the engine's platform-view channel is the public create/dispose pair
// here, called by whatever plays the Dart side.
package io.flutter.plugin.platform;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.MessageCodec;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the registered factories and the platform views made from them, and shows those views in
 * the FlutterView the engine is attached to.
 */
public class PlatformViewsController implements PlatformViewRegistry {
    private final Context appContext;
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();
    @Nullable
    private ViewGroup flutterView;

    public PlatformViewsController(@NonNull Context appContext) {
        this.appContext = appContext;
    }

    @NonNull
    public PlatformViewRegistry getRegistry() {
        return this;
    }

    @Override
    public boolean registerViewFactory(@NonNull String viewTypeId, @NonNull PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) {
            return false;
        }
        factories.put(viewTypeId, factory);
        return true;
    }

    /**
     * Makes a view of the registered type, as the Dart side does when it embeds one. The creation
     * arguments, if any, are decoded with the factory's codec. The view is added to the attached
     * FlutterView, filling it.
     */
    @NonNull
    public PlatformView createPlatformView(int viewId, @NonNull String viewType, @Nullable ByteBuffer creationArgs) {
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) {
            throw new IllegalStateException("No factory registered for view type " + viewType);
        }
        if (views.containsKey(viewId)) {
            throw new IllegalStateException("A platform view with id " + viewId + " already exists");
        }
        MessageCodec<Object> codec = factory.getCreateArgsCodec();
        Object args = codec != null && creationArgs != null ? codec.decodeMessage(creationArgs) : null;
        PlatformView platformView = factory.create(flutterView != null ? flutterView.getContext() : appContext, viewId, args);
        views.put(viewId, platformView);
        if (flutterView != null) {
            show(platformView);
        }
        return platformView;
    }

    /** Removes the view from the screen and disposes it; an unknown id is ignored. */
    public void disposePlatformView(int viewId) {
        PlatformView platformView = views.remove(viewId);
        if (platformView == null) {
            return;
        }
        hide(platformView);
        platformView.dispose();
    }

    /** Called by FlutterView when it attaches to the engine: the existing views move into it. */
    public void attachToView(@NonNull ViewGroup view) {
        flutterView = view;
        for (PlatformView platformView : views.values()) {
            show(platformView);
        }
    }

    public void detachFromView() {
        for (PlatformView platformView : views.values()) {
            hide(platformView);
        }
        flutterView = null;
    }

    private void show(PlatformView platformView) {
        View view = platformView.getView();
        if (view == null || flutterView == null) {
            return;
        }
        hide(platformView);
        flutterView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private static void hide(PlatformView platformView) {
        View view = platformView.getView();
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}

/*
 * Wraps Glide's RequestManager so that every builder it returns is typed as GlideRequest and every
 * stored option set is a GlideOptions. Each override calls the superclass and casts its result.
 * The casts on the as...(), load(...) and download methods hold because the inherited builders are
 * created through the overridden as(), which always constructs a GlideRequest. Callers can
 * therefore chain methods that exist only on GlideRequest after any entry point without casting.
 */
package com.bradatra.leltekultrasound;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;
import androidx.annotation.RestrictTo;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

public class GlideRequests extends RequestManager {
    public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context){
        super(glide, lifecycle, treeNode, context);
    }

    @NonNull
    @Override
    public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass){
        // Every typed entry point below funnels through here, which is what makes their casts to
        // GlideRequest valid; the manager's glide and context are passed on so the request loads
        // within this manager's lifecycle.
        return new GlideRequest<ResourceType>(this.glide, this, resourceClass, this.context);
    }

    // 覆寫 applyDefaultRequestOptions 方法
    @NonNull
    @Override
    public synchronized GlideRequests applyDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
        // The superclass merges the options into its current defaults and returns this manager, so
        // the cast to GlideRequests cannot fail; it stays synchronized to match the superclass,
        // which guards the shared default options.
        return (GlideRequests) super.applyDefaultRequestOptions(requestOptions);
    }

    // 覆寫 setDefaultRequestOptions 方法
    @NonNull
    @Override
    public synchronized GlideRequests setDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
        // Unlike applyDefaultRequestOptions, this replaces the defaults rather than merging them;
        // the value passes through setRequestOptions below, so it is stored as GlideOptions.
        return (GlideRequests) super.setDefaultRequestOptions(requestOptions);
    }

    // 覆寫 addDefaultRequestListener 方法
    @NonNull
    @Override
    public GlideRequests addDefaultRequestListener(@NonNull RequestListener<Object> requestListener) {
        // The listener is registered on the manager and applies to requests built after the call,
        // not to ones already started.
        return (GlideRequests) super.addDefaultRequestListener(requestListener);
    }


// ----------Glide.with(context).asBitmap()----------

    @NonNull
    @Override
    public GlideRequest<Bitmap> asBitmap() {
        // The superclass obtains a Bitmap builder from as(Bitmap.class), so the result is already
        // a GlideRequest and only its static type is narrowed.
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    // ----------Glide.with(context).asGif()----------

    @NonNull
    @Override
    public GlideRequest<GifDrawable> asGif() {
        return (GlideRequest<GifDrawable>) super.asGif();
    }

    // ----------Glide.with(context).asDrawable()----------

    @NonNull
    @Override
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.asDrawable();
    }

// ----------Glide.with(context).load(...)----------

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Bitmap bitmap) {
        // Each load overload starts from the Drawable builder; a null model is accepted and left
        // for the request to handle when it runs.
        return (GlideRequest<Drawable>) super.load(bitmap);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Drawable drawable) {
        return (GlideRequest<Drawable>) super.load(drawable);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable String string) {
        return (GlideRequest<Drawable>) super.load(string);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Uri uri) {
        return (GlideRequest<Drawable>) super.load(uri);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable File file) {
        return (GlideRequest<Drawable>) super.load(file);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@DrawableRes @RawRes @Nullable Integer id) {
        // The id may name either a drawable or a raw resource, as the two annotations allow.
        return (GlideRequest<Drawable>) super.load(id);
    }

    @NonNull
    @Deprecated
    @Override
    public GlideRequest<Drawable> load(@Nullable URL url) {
        // Kept only to satisfy the deprecated superclass overload.
        return (GlideRequest<Drawable>) super.load(url);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable byte[] bytes) {
        return (GlideRequest<Drawable>) super.load(bytes);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> load(@Nullable Object uuid) {
        // Catch-all for model types without a dedicated overload; it is marked @CheckResult
        // because discarding the returned builder starts nothing.
        return (GlideRequest<Drawable>) super.load(uuid);
    }

// ----------Glide.with(context).downloadOnly()----------

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<File> downloadOnly() {
        // Builds a File request for the data source, with options set by the superclass.
        return (GlideRequest<File>) super.downloadOnly();
    }

// ----------Glide.with(context).download(model)----------

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<File> download(@Nullable Object model) {
        // Same as downloadOnly() but with the model already loaded into the returned builder.
        return (GlideRequest<File>) super.download(model);
    }

// ----------Glide.with(context).asFile()----------

    @NonNull
    @CheckResult
    @Override
    public GlideRequest<File> asFile() {
        return (GlideRequest<File>) super.asFile();
    }


    // Plain RequestOptions are wrapped in GlideOptions before being stored.
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    @Override
    protected void setRequestOptions(@NonNull RequestOptions toSet) {
        // An instance that is already GlideOptions is stored as is, so it is not wrapped twice;
        // anything else is copied onto a fresh GlideOptions.
        if (toSet instanceof GlideOptions) {
            super.setRequestOptions(toSet);
        } else {
            super.setRequestOptions(new GlideOptions().apply(toSet));
        }
    }
}

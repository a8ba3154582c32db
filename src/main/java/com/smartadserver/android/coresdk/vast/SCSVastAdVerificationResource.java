package com.smartadserver.android.coresdk.vast;

import androidx.annotation.NonNull;

/**
 * A resource of a VAST &lt;Verification&gt; node: the URL of the verification script and its type.
 */
public class SCSVastAdVerificationResource {

    /**
     * Types of verification resources.
     */
    public enum Type {
        JAVASCRIPT,
        EXECUTABLE
    }

    @NonNull
    private final String url;

    @NonNull
    private final Type type;

    /**
     * The parser only builds these from JavaScriptResource and ExecutableResource nodes with
     * non-blank text, so the URL is trimmed and never empty.
     */
    public SCSVastAdVerificationResource(@NonNull String url, @NonNull Type type) {
        this.url = url;
        this.type = type;
    }

    /**
     * @return the URL of the resource
     */
    @NonNull
    public String getUrl() {
        return url;
    }

    /**
     * @return the type of the resource
     */
    @NonNull
    public Type getType() {
        return type;
    }
}

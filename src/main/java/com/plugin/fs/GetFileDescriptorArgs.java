/*
 * Carries the uri and mode parsed from an invoke call, with plain accessors that store and return
 * them unchanged.
 */
package com.plugin.fs;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class GetFileDescriptorArgs {
    public String mode;
    public String uri;

    public final String getUri() {
        return this.uri;
    }

    public final void setUri(String uri) {
        this.uri = uri;
    }

    public final String getMode() {
        return this.mode;
    }

    public final void setMode(String mode) {
        this.mode = mode;
    }
}

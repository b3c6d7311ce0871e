package com.ixnerel.wayfarer;

public final class BuildConfig {}

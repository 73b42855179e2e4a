package com.lanvino.common.util;

import androidx.annotation.NonNull;

/**
 * An error shown to the user: its description is already a readable, localized text. Written in
 * Java because callers read it both as {@code error.description} and {@code getDescription()}.
 */
public class BriaError {
    @NonNull
    private final String mDescription;

    public BriaError(@NonNull String description) {
        mDescription = description;
    }

    @NonNull
    public String getDescription() {
        return mDescription;
    }

    @NonNull
    @Override
    public String toString() {
        return "BriaError{" + mDescription + "}";
    }
}

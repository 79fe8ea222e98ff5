package com.vuforia.engine.app;

import android.provider.OpenableColumns;

/** Columns of the recordings that {@link VuforiaContentProvider} serves. */
public final class VuforiaRecordingContract {
    private VuforiaRecordingContract() {}

    /** The columns that a query given no projection returns. */
    public static final String[] PROJECTION_ALL = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
}

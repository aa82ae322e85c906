/*
 * Defines the provider's base URI and one nested holder per table, whose contentUri is that base
 * plus a single path segment. The provider accepts a URI only when its segment matches a path
 * registered in ElementContentProvider.buildUriMatcher. Implementing BaseColumns gives every
 * holder the standard _ID and _COUNT column name constants.
 */
package com.calveno.apps.myfield_cosmote.data;

import android.net.Uri;
import android.provider.BaseColumns;

public final class ElementContract {
    public ElementContract() {
    }

    /**
     * buildUriMatcher registers every path under this URI's authority, so every contentUri below
     * shares it.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + "com.calveno.apps.myfield_cosmote");

    public static final class LineExchangeColumns implements BaseColumns{
        /**
         * Built once when the class is initialised. The segment "line_exchange" resolves to
         * LINE_EXCHANGE in the provider, and the other holders follow the same pattern with their
         * own segments.
         */
        public static final Uri contentUri = CONTENT_URI.buildUpon().appendPath("line_exchange").build();
    }

    public static final class CabinColumns implements BaseColumns{
        public static final Uri contentUri = CONTENT_URI.buildUpon().appendPath("cabin").build();
    }

    public static final class BoxColumns implements BaseColumns{
        public static final Uri contentUri = CONTENT_URI.buildUpon().appendPath("box").build();
    }

    public static final class CableJointColumns implements BaseColumns{
        /**
         * The segment is "cj", which the provider maps to CABLE_JOINT. Segments such as this one
         * and "fc" for FIXED_CABLE do not mirror their table names.
         */
        public static final Uri contentUri = CONTENT_URI.buildUpon().appendPath("cj").build();
    }

    public static final class DslamColumns implements BaseColumns{
        public static final Uri contentUri = CONTENT_URI.buildUpon().appendPath("dslam").build();
    }

    public static final class FixedCableColumns implements BaseColumns{
        public static final Uri contentUri = CONTENT_URI.buildUpon().appendPath("fc").build();
    }

    public static final class CtLocationColumns implements BaseColumns{
        public static final Uri contentUri = CONTENT_URI.buildUpon().appendPath("ct_location").build();
    }

    public static final class CtDetailColumns implements BaseColumns{
        public static final Uri contentUri = CONTENT_URI.buildUpon().appendPath("ct_detail").build();
    }

    public static final class PinColumns implements BaseColumns{
        public static final Uri contentUri = CONTENT_URI.buildUpon().appendPath("pin").build();
    }

    public static final class ElementHasPinColumns implements BaseColumns{
        public static final Uri contentUri = CONTENT_URI.buildUpon().appendPath("elementhaspin").build();
    }

    public static final class NoteColumns implements BaseColumns{
        public static final Uri contentUri = CONTENT_URI.buildUpon().appendPath("note").build();
    }

    public static final class NoteTagColumns implements BaseColumns{
        public static final Uri contentUri = CONTENT_URI.buildUpon().appendPath("notetag").build();
    }

    public static final class ElementHasNoteColumns implements BaseColumns{
        public static final Uri contentUri = CONTENT_URI.buildUpon().appendPath("elementhasnote").build();
    }

    public static final class PinHasNoteColumns implements BaseColumns{
        public static final Uri contentUri = CONTENT_URI.buildUpon().appendPath("pinhasnote").build();
    }

    public static final class NoteHasTagColumns implements BaseColumns{
        public static final Uri contentUri = CONTENT_URI.buildUpon().appendPath("notehastag").build();
    }

    public static final class PhotoColumns implements BaseColumns{
        public static final Uri contentUri = CONTENT_URI.buildUpon().appendPath("photo").build();
    }

    public static final class NoteHasPhotoColumns implements BaseColumns{
        public static final Uri contentUri = CONTENT_URI.buildUpon().appendPath("notehasphoto").build();
    }

    /**
     * The "appException" segment has no entry in buildUriMatcher, so the provider's query, insert
     * and update treat this URI as unknown.
     */
    public static final class AppExceptionColumns implements BaseColumns{
        public static final Uri contentUri = CONTENT_URI.buildUpon().appendPath("appException").build();
    }
}

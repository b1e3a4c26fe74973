/*
 * Maps intent action strings to list-screen modes, and tags a content URI with an extra query
 * parameter.
 */
package com.motorola.simmanager;

import android.net.Uri;

public class Utils {

    /**
     * Each constant's toString returns its action string, and getActionMode matches against that
     * string, so "invalid" also maps to MODE_INVALID.
     */
    public enum ActionMode {

        MODE_IMPORT {
            @Override
            public String toString() {
                return "com.motorola.android.simmanager.ACTION_IMPORT";
            }

        },
        MODE_EXPORT {
            @Override
            public String toString() {
                return "com.motorola.android.simmanager.ACTION_EXPORT";
            }

        },
        MODE_DELETE {
            @Override
            public String toString() {
                return "com.motorola.android.simmanager.ACTION_DELETE";
            }
        },
        MODE_INVALID {

            @Override
            public String toString() {
                return "invalid";
            }
        };

        /**
         * Scans the modes in order and returns the first whose string equals the action, or
         * MODE_INVALID when none does. A null action throws, because equals is called on it.
         */
        public static ActionMode getActionMode(String action) {

            for (ActionMode mode : ActionMode.values()) {
                if (action.equals(mode.toString()))
                    return mode;
            }

            return MODE_INVALID;
        }
    }

    /**
     * Returns a new URI with for_export_only=1 appended; the given URI is left as it is, and a
     * parameter already present is added again, not replaced.
     */
    public static Uri getUnRestrictedUri(Uri uri) {

        return uri.buildUpon()
                .appendQueryParameter("for_export_only", "1")
                .build();
    }
}

/*
 * Stores a graphics policy in private shared preferences and turns it, once per process, into a
 * yes-or-no decision to force GLES at launch. setPolicy records policy, revision and expiry, and
 * onLaunch reads them and counts forced launches. When the attempt budget is spent, onLaunch
 * suppresses that revision and reverts to auto. Every public entry point catches Throwable, so
 * storage failures only log and fall back to auto or zero.
 */
package com.quavozo.graphicspolicy;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Local launch-policy store.
 *
 * Crash budget contract:
 * - each forced GLES launch counts as an attempt until markStable resets the counter;
 * - after two forced launches without markStable, the revision is suppressed and auto is restored.
 */
public final class GraphicsPolicyStore {
    public static final String POLICY_AUTO = "auto";
    public static final String POLICY_GLES = "gles";

    static final String PREFS_NAME = "quavozo_graphics_policy";
    static final String KEY_POLICY = "policy";
    static final String KEY_REVISION = "revision";
    static final String KEY_EXPIRES_AT = "expires_at";
    static final String KEY_ATTEMPTS = "attempts";
    static final String KEY_SUPPRESSED_REVISION = "suppressed_revision";
    static final String KEY_LAST_LAUNCH = "last_launch";
    static final String LAUNCH_AUTO = "auto";
    static final String LAUNCH_FORCED_GLES = "forced_gles";
    static final String LAUNCH_FALLBACK = "fallback_auto";
    static final int MAX_FAILED_ATTEMPTS = 2;

    static final String TAG = "GraphicsPolicy";
    /**
     * Per-process cache of the first decision; it stays null until onLaunch runs, so later calls
     * neither reread preferences nor count another attempt.
     */
    private static Boolean sLaunchDecision;

    private GraphicsPolicyStore() {}

    static synchronized boolean onLaunch(Context context) {
        if (sLaunchDecision == null) sLaunchDecision = decideLaunch(context);
        return sLaunchDecision.booleanValue();
    }

    private static boolean decideLaunch(Context context) {
        try {
            SharedPreferences p = prefs(context);
            String policy = p.getString(KEY_POLICY, POLICY_AUTO);
            int revision = p.getInt(KEY_REVISION, 0);
            long expiresAt = p.getLong(KEY_EXPIRES_AT, 0L);
            int attempts = p.getInt(KEY_ATTEMPTS, 0);
            int suppressed = p.getInt(KEY_SUPPRESSED_REVISION, 0);

            // The launch is auto if the policy is not gles, the revision is zero or already
            // suppressed, or the expiry has passed, including the default 0 when no expiry was
            // ever set.
            boolean eligible = POLICY_GLES.equals(policy)
                && revision > 0
                && revision != suppressed
                && System.currentTimeMillis() < expiresAt;
            if (!eligible) {
                p.edit().putString(KEY_LAST_LAUNCH, LAUNCH_AUTO).commit();
                return false;
            }
            // With a limit of 2, forced launches at attempts 0 and 1 raise the count to 2, so the
            // third launch lands here unless markStable reset it.
            if (attempts >= MAX_FAILED_ATTEMPTS) {
                Log.w(TAG, "GLES policy revision " + revision + " never became stable, falling back to auto");
                p.edit()
                    .putInt(KEY_SUPPRESSED_REVISION, revision)
                    .putString(KEY_POLICY, POLICY_AUTO)
                    .putInt(KEY_ATTEMPTS, 0)
                    .putString(KEY_LAST_LAUNCH, LAUNCH_FALLBACK)
                    .commit();
                return false;
            }
            // commit writes synchronously, so the incremented count is on disk before the engine
            // starts, even if that start crashes.
            p.edit()
                .putInt(KEY_ATTEMPTS, attempts + 1)
                .putString(KEY_LAST_LAUNCH, LAUNCH_FORCED_GLES)
                .commit();
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "onLaunch failed, using auto", t);
            return false;
        }
    }

    public static void setPolicy(Context context, String policy, int revision, int expiryHours) {
        try {
            SharedPreferences p = prefs(context);
            // Anything other than exactly gles, including null, is stored as auto.
            String safePolicy = POLICY_GLES.equals(policy) ? POLICY_GLES : POLICY_AUTO;
            int oldRevision = p.getInt(KEY_REVISION, 0);
            SharedPreferences.Editor editor = p.edit()
                .putString(KEY_POLICY, safePolicy)
                .putInt(KEY_REVISION, revision)
                .putLong(KEY_EXPIRES_AT, System.currentTimeMillis() + Math.max(1, expiryHours) * 3600000L);
            // Resending the same revision keeps its attempt count, and a suppressed revision stays
            // suppressed because KEY_SUPPRESSED_REVISION is not touched here.
            if (oldRevision != revision) editor.putInt(KEY_ATTEMPTS, 0);
            editor.apply();
        } catch (Throwable t) {
            Log.e(TAG, "setPolicy failed", t);
        }
    }

    public static void markStable(Context context) {
        try {
            prefs(context).edit().putInt(KEY_ATTEMPTS, 0).apply();
        } catch (Throwable t) {
            Log.e(TAG, "markStable failed", t);
        }
    }

    public static String getLastLaunch(Context context) {
        try {
            return prefs(context).getString(KEY_LAST_LAUNCH, LAUNCH_AUTO);
        } catch (Throwable t) {
            return LAUNCH_AUTO;
        }
    }

    public static int getSuppressedRevision(Context context) {
        try {
            return prefs(context).getInt(KEY_SUPPRESSED_REVISION, 0);
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Always resolves through the application context, so any Context passed in reads the same
     * private file.
     */
    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}

/*
 * Drives GraphicsPolicyStore through real launches of the manifest's launcher activity under
 * Robolectric and checks the engine command line that comes out. Each test first stores a policy,
 * revision and expiry hours, then reads the "unity" extra back after the activity's onCreate. The
 * store caches its launch decision in a static field for the whole process. relaunch clears that
 * field by reflection to act like a fresh process, while shared preferences carry the launch
 * history from one launch to the next.
 */
package com.quavozo.graphicspolicy;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import zombie.shooter.survival.R;

@RunWith(RobolectricTestRunner.class)
public class GraphicsPolicyTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Clears the cached decision before each test so no decision from an earlier test leaks
        // through the static field.
        newProcess();
    }

    /** Forgets the per-process launch decision, as a new process of the app would. */
    static void newProcess() throws Exception {
        // The field is reached by name through reflection, so these tests depend on that exact
        // name.
        Field decision = GraphicsPolicyStore.class.getDeclaredField("sLaunchDecision");
        decision.setAccessible(true);
        // Null leaves the decision unmade, so the next launch decides again from stored state.
        decision.set(null, null);
    }

    /** Starts the app from the manifest's launcher intent; returns the engine's command line. */
    static String launch(Context context, String cmdLine) throws Exception {
        // The launcher intent names whichever activity the manifest marks, so the test follows the
        // manifest rather than a fixed class.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.putExtra("unity", cmdLine);
        Class<? extends Activity> activity =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs the activity through resume; its onCreate rewrites the "unity" extra, which
        // is read back here.
        return Robolectric.buildActivity(activity, intent).setup().get().getIntent().getStringExtra("unity");
    }

    private String relaunch(String cmdLine) throws Exception {
        newProcess();
        return launch(context, cmdLine);
    }

    @Test
    public void launchUnderGlesPolicyAppendsForceGles() throws Exception {
        GraphicsPolicyStore.setPolicy(context, "gles", 1, 24);

        // Under a live gles policy the flag is appended after a single space to the existing
        // arguments.
        assertEquals("-screen-fullscreen 1 -force-gles", launch(context, "-screen-fullscreen 1"));
        assertEquals("Zombie Shooter Survival", context.getString(R.string.app_name));
    }

    @Test
    public void blankBaseCommandLineGetsTheFlagAlone() throws Exception {
        GraphicsPolicyStore.setPolicy(context, "gles", 1, 24);

        // Whitespace-only or null input yields the flag alone, with no leading space.
        assertEquals("-force-gles", launch(context, "  "));
        assertEquals("-force-gles", relaunch(null));
    }

    @Test
    public void launchIsDecidedOncePerProcess() throws Exception {
        GraphicsPolicyStore.setPolicy(context, "gles", 1, 24);
        launch(context, "");
        GraphicsPolicyStore.setPolicy(context, "auto", 2, 24);

        // Still forced although the policy is now auto at revision 2, because the first launch's
        // cached decision is reused.
        assertEquals("-force-gles", launch(context, ""));
    }

    @Test
    public void autoExpiredOrSuppressedPolicyLeavesCommandLineAsItIs() throws Exception {
        // Upper-case GLES does not match, so the launch counts as auto and LAUNCH_AUTO is
        // recorded.
        GraphicsPolicyStore.setPolicy(context, "GLES", 1, 24);
        assertEquals("-base", launch(context, "-base"));
        assertEquals(GraphicsPolicyStore.LAUNCH_AUTO, GraphicsPolicyStore.getLastLaunch(context));

        // Revision 0 also leaves the command line untouched.
        GraphicsPolicyStore.setPolicy(context, "gles", 0, 24);
        assertEquals("-base", relaunch("-base"));

        GraphicsPolicyStore.setPolicy(context, "gles", 2, 24);
        // An expiry one millisecond in the past marks the policy expired.
        GraphicsPolicyStore.prefs(context).edit()
            .putLong(GraphicsPolicyStore.KEY_EXPIRES_AT, System.currentTimeMillis() - 1).commit();
        assertEquals("-base", relaunch("-base"));

        GraphicsPolicyStore.setPolicy(context, "gles", 3, 24);
        // A suppressed revision equal to the policy's revision turns that revision off.
        GraphicsPolicyStore.prefs(context).edit()
            .putInt(GraphicsPolicyStore.KEY_SUPPRESSED_REVISION, 3).commit();
        assertEquals("-base", relaunch("-base"));
        assertEquals(GraphicsPolicyStore.LAUNCH_AUTO, GraphicsPolicyStore.getLastLaunch(context));
    }

    @Test
    public void twoForcedLaunchesWithoutMarkStableFallBackToAuto() throws Exception {
        GraphicsPolicyStore.setPolicy(context, "gles", 5, 24);
        assertEquals("-force-gles", launch(context, ""));
        assertEquals(GraphicsPolicyStore.LAUNCH_FORCED_GLES, GraphicsPolicyStore.getLastLaunch(context));
        assertEquals("-force-gles", relaunch(""));

        // With no markStable after two forced launches of revision 5, the third launch falls back:
        // it adds no flag, records LAUNCH_FALLBACK and suppresses revision 5.
        assertEquals("", relaunch(""));
        assertEquals(GraphicsPolicyStore.LAUNCH_FALLBACK, GraphicsPolicyStore.getLastLaunch(context));
        assertEquals(5, GraphicsPolicyStore.getSuppressedRevision(context));
        // Once revision 5 is suppressed, later launches are plain auto.
        assertEquals("", relaunch(""));
        assertEquals(GraphicsPolicyStore.LAUNCH_AUTO, GraphicsPolicyStore.getLastLaunch(context));
    }

    @Test
    public void markStableKeepsTheRevisionForced() throws Exception {
        GraphicsPolicyStore.setPolicy(context, "gles", 1, 24);
        launch(context, "");
        relaunch("");
        // markStable after two forced launches keeps the third forced and leaves no suppressed
        // revision, which reads back as 0.
        GraphicsPolicyStore.markStable(context);

        assertEquals("-force-gles", relaunch(""));
        assertEquals(0, GraphicsPolicyStore.getSuppressedRevision(context));
    }

    @Test
    public void resendingTheSameRevisionKeepsItsCount() throws Exception {
        GraphicsPolicyStore.setPolicy(context, "gles", 1, 24);
        launch(context, "");
        relaunch("");
        // Resending revision 1 does not reset its launch count, so the next launch still falls
        // back.
        GraphicsPolicyStore.setPolicy(context, "gles", 1, 24);
        assertEquals("", relaunch(""));

        GraphicsPolicyStore.setPolicy(context, "gles", 1, 24);
        assertEquals("", relaunch(""));
        // A new revision starts a fresh count and forces gles again.
        GraphicsPolicyStore.setPolicy(context, "gles", 2, 24);
        assertEquals("-force-gles", relaunch(""));
    }
}

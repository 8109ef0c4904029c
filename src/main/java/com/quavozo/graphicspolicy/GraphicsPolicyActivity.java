/*
 * Adds the -force-gles engine argument whenever the stored launch policy decides this launch must
 * force GLES.
 */
package com.quavozo.graphicspolicy;

import com.unity3d.player.UnityPlayerActivity;

public class GraphicsPolicyActivity extends UnityPlayerActivity {
    @Override
    protected String updateUnityCommandLineArguments(String cmdLine) {
        String updated = super.updateUnityCommandLineArguments(cmdLine);
        if (!GraphicsPolicyStore.onLaunch(this)) return updated;
        // A blank base yields the flag alone, without a leading space.
        if (updated == null || updated.trim().isEmpty()) return "-force-gles";
        return updated + " -force-gles";
    }
}

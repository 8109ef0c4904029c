/*
 * Stand-in for the Unity engine's player activity, which is not part of this project: the engine
 * is not rebuilt. It only runs the command-line hook that the engine's activity offers and shows a
 * plain view where the engine would render.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The engine reads its command line from the launch intent's "unity" extra.
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);
        setContentView(new View(this));
    }

    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }
}

package com.quavozo.graphicspolicy;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric (see the README):
 * mvn -q test -Dtest=Start -Dpolicy=gles -Drevision=1 -DexpiryHours=24 "-DcmdLine=-screen-fullscreen 1"
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GraphicsPolicyStore.setPolicy(context, System.getProperty("policy", "auto"),
            Integer.getInteger("revision", 1), Integer.getInteger("expiryHours", 24));
        String cmdLine = GraphicsPolicyTest.launch(context, System.getProperty("cmdLine", ""));
        System.out.println("engine command line: [" + cmdLine + "]");
        System.out.println("last launch: " + GraphicsPolicyStore.getLastLaunch(context));
    }
}

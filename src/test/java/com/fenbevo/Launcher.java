package com.fenbevo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Starts the app under Robolectric as the launcher does: the manifest's MAIN/LAUNCHER activity. */
public class Launcher {

    /** Points the online config at these ipconfig URLs (urlcfg1, urlcfg2); an empty one is skipped. */
    public static void setConfigUrls(String urlcfg1, String urlcfg2) {
        Context context = RuntimeEnvironment.getApplication();
        Utils.putAndCommitKey(context, "urlcfg1", urlcfg1);
        Utils.putAndCommitKey(context, "urlcfg2", urlcfg2);
    }

    @SuppressWarnings("unchecked")
    public static ActivityController<ActivityFirst> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<ActivityFirst> start = (Class<ActivityFirst>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(start, intent).setup();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}

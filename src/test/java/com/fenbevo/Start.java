package com.fenbevo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.fenvilin.keyboard.plugin.emojistyle.nfb.R;

import configserver.ConfigServer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (see README): launches ActivityFirst under Robolectric with the online config pointed at
 * the config server stand-in of stubs/, and prints what the screen shows once that config has come in.
 * Surefire leaves it out of the test run; only -Dtest=Start runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ConfigServer server = new ConfigServer(0, new File("stubs/config.properties"));
        try {
            Launcher.setConfigUrls(server.getUrl() + "/ipconfig.txt", "");
            ActivityFirst activity = Launcher.launch().get();
            boolean configured = Launcher.waitFor(() -> Utils.getByKey(activity, ActivityFirst.KEY_LAST_CONFIG_TIME, 0L) > 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            TextView label = activity.findViewById(R.id.downloadlabel);
            TextView ok = activity.findViewById(R.id.ok);
            ViewPager pager = activity.findViewById(R.id.viewpage);
            System.out.println("online config: " + (configured ? "received from " + server.getUrl() : "not received"));
            System.out.println("label: " + (label.getVisibility() == View.VISIBLE ? label.getText() : "(hidden)"));
            System.out.println("button: " + ok.getText());
            System.out.println("pager: page " + (pager.getCurrentItem() + 1) + " of " + pager.getAdapter().getCount());
        } finally {
            server.stop();
        }
    }
}

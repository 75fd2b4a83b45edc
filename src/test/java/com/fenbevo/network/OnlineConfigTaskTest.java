/*
 * Tests OnlineConfigTask against a local ConfigServer loaded from a temporary settings file. The
 * cases are a first launch that registers the device and saves the config, and a registered device
 * that asks again only after next_interval seconds. They also cover failing servers leaving saved
 * values alone and where the device id is kept. runTask calls initConfig and joins the task's
 * worker threads, so assertions run only after the network work ends.
 */
package com.fenbevo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.widget.TextView;

import com.fenbevo.ActivityFirst;
import com.fenbevo.Launcher;
import com.fenbevo.Utils;
import com.fenvilin.keyboard.plugin.emojistyle.nfb.R;
import com.sun.net.httpserver.HttpServer;

import configserver.ConfigServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnlineConfigTaskTest {
    Context context = RuntimeEnvironment.getApplication();
    ConfigServer server;
    /**
     * This holds each result the listener hands on, in order, so its size tells how many fetches
     * came through.
     */
    List<String> fetched = new ArrayList<>();

    @Before
    public void startConfigServer() throws Exception {
        File settings = File.createTempFile("config", ".properties");
        try (FileWriter writer = new FileWriter(settings)) {
            // next_interval is in seconds, which matches the 3601 * 1000 ms step used in
            // registeredDeviceAsksOnlyAfterTheInterval.
            writer.write("main_name=Other Keyboard\nmain_pack=com.example.other\nmain_action=com.example.other.STYLE\nnext_interval=3600\n");
        }
        server = new ConfigServer(0, settings);
    }

    @After
    public void stopConfigServer() {
        server.stop();
    }

    /** Runs the task as ActivityFirst does, with a listener that keeps what it hands on, and waits for its threads. */
    OnlineConfigTask runTask() throws InterruptedException {
        OnlineConfigTask task = new OnlineConfigTask(new OnlineConfigTaskListener() {
            @Override
            public void onFetchOnlineConfig(String result) {
                fetched.add(result);
            }

            @Override
            public Context getContext() {
                return context;
            }
        });
        task.initConfig();
        // mThreads can hold null slots for threads the task did not start, and each started thread
        // gets up to 20 seconds.
        for (Thread thread : task.mThreads) {
            if (thread != null) {
                thread.join(20000);
            }
        }
        return task;
    }

    @Test
    public void launchFetchesAndKeepsTheOnlineConfig() throws Exception {
        // With external storage mounted, the task also writes the id to ime_share/ids, which is
        // checked below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Launcher.setConfigUrls(server.getUrl() + "/ipconfig.txt", "");
        ActivityFirst activity = Launcher.launch().get();
        TextView label = activity.findViewById(R.id.downloadlabel);
        // waitFor idles the main looper until the fetched main_name shows in the label.
        assertTrue(Launcher.waitFor(() -> label.getText().toString().contains("Other Keyboard")));

        // One device was registered with the server and its uuid saved under SERVER_UUID; 36
        // characters is the length of a UUID in text form.
        assertEquals(1, server.getRegisteredCount());
        String uuid = Utils.getByKey(context, OnlineConfigTask.SERVER_UUID, "");
        assertEquals(36, uuid.length());
        Properties shared = new Properties();
        try (FileInputStream in = new FileInputStream(new File(Environment.getExternalStorageDirectory(), "ime_share/ids"))) {
            shared.load(in);
        }
        assertEquals(uuid, shared.getProperty(OnlineConfigTask.SERVER_UUID));
        assertEquals("com.example.other", Utils.getByKey(context, "main_pack", ""));
        assertEquals("com.example.other.STYLE", Utils.getByKey(context, "main_action", ""));
        assertEquals(3600, Utils.getByKey(context, ActivityFirst.CFG_next_interval, 0));
        assertTrue(Utils.getByKey(context, ActivityFirst.KEY_LAST_CONFIG_TIME, 0L) > 0);
    }

    @Test
    public void registeredDeviceAsksOnlyAfterTheInterval() throws Exception {
        Utils.putAndCommitKey(context, OnlineConfigTask.SERVER_UUID, "known-uuid");
        Utils.putAndCommitKey(context, ActivityFirst.CFG_next_interval, 3600);
        Launcher.setConfigUrls(server.getUrl() + "/ipconfig.txt", "");

        // With the last config one second ago and an interval of one hour, the task starts no
        // thread at all.
        Utils.putAndCommitKey(context, ActivityFirst.KEY_LAST_CONFIG_TIME, System.currentTimeMillis() - 1000L);
        for (Thread thread : runTask().mThreads) {
            assertNull(thread);
        }

        // 3601 seconds ago is past the 3600-second interval, so one fetch happens, and the known
        // uuid means no new registration.
        Utils.putAndCommitKey(context, ActivityFirst.KEY_LAST_CONFIG_TIME, System.currentTimeMillis() - 3601 * 1000L);
        runTask();
        assertEquals(1, fetched.size());
        assertEquals(0, server.getRegisteredCount());
    }

    @Test
    public void failingServersLeaveTheSavedConfig() throws Exception {
        // This server answers ipconfig.txt with a urlprefix pointing at itself but returns 500 for
        // every other path, so the config URL step succeeds and registration fails.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String failingUrl = "http://127.0.0.1:" + failing.getAddress().getPort();
        failing.createContext("/", exchange -> {
            byte[] body = ("urlprefix=" + failingUrl + "\n").getBytes("UTF-8");
            int status = exchange.getRequestURI().getPath().equals("/ipconfig.txt") ? 200 : 500;
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        int downPort;
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so the
        // first config URL is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            downPort = socket.getLocalPort();
        }
        Utils.putAndCommitKey(context, "main_name", "Saved Keyboard");
        Launcher.setConfigUrls("http://127.0.0.1:" + downPort + "/ipconfig.txt", failingUrl + "/ipconfig.txt");
        try {
            runTask();
        } finally {
            failing.stop(0);
        }
        // Neither URL leads to a config, so nothing is handed on, no uuid is saved and the earlier
        // main_name stays.
        assertTrue(fetched.isEmpty());
        assertEquals("", Utils.getByKey(context, OnlineConfigTask.SERVER_UUID, ""));
        assertEquals("Saved Keyboard", Utils.getByKey(context, "main_name", ""));
    }

    @Test
    public void deviceIdIsKeptInTheSharedFileOrThePreferences() throws Exception {
        // With storage not mounted, the id goes to the preferences under KEY_CELL_ID, and a second
        // call returns the same id.
        String unmounted = OnlineConfigTask.getUniqueID(context);
        assertEquals(unmounted, Utils.getByKey(context, OnlineConfigTask.KEY_CELL_ID, ""));
        assertEquals(unmounted, OnlineConfigTask.getUniqueID(context));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String mounted = OnlineConfigTask.getUniqueID(context);
        // Clearing the preference shows that the id made while mounted can still be read from the
        // shared file.
        Utils.putAndCommitKey(context, OnlineConfigTask.KEY_CELL_ID, "");
        assertEquals(mounted, OnlineConfigTask.readShareValue(context, OnlineConfigTask.KEY_CELL_ID));
        assertNotEquals("", mounted);
    }
}

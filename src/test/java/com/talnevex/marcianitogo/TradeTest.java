/*
 * Drives TradeActivity over Robolectric's Bluetooth shadows, with Zorg and Blip stored and the
 * screen opened for Blip at index 1. Every message is text ending in '#': a record as Gson JSON,
 * the ready notice, or START_TRADING. Reading runs on background threads that post to the screen's
 * main handler, so waitFor sleeps in real time and idles the main looper. connectAsServer and
 * connectAsClient answer the opening choice dialog and produce a connected socket. A trade swaps
 * the records on screen, writes the remote one into the stored list at the given index, and
 * reports the result.
 */
package com.talnevex.marcianitogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TradeTest {
    private final Gson gson = new Gson();
    private SharedPreferences gameData;
    private BluetoothAdapter adapter;
    private Intent fromList;

    @Before
    public void setUp() {
        // Granted up front so no permission request gets in the way.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        gameData = RuntimeEnvironment.getApplication().getSharedPreferences("game_data", Context.MODE_PRIVATE);
        List<MarcianoData> list = Arrays.asList(record("Zorg", 10), record("Blip", 20));
        // Two stored records; the traded one sits at index 1.
        gameData.edit().putString("m_data", gson.toJson(list)).putInt("m_num", 2).commit();
        fromList = new Intent(RuntimeEnvironment.getApplication(), TradeActivity.class)
                .putExtra("m_object", gson.toJson(list.get(1))).putExtra("index", 1);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Enabled, so the screen asks only for the server-or-client choice.
        shadowOf(adapter).setEnabled(true);
    }

    @Test
    public void serverTradesItsMarcianitoForTheRemoteOne() throws Exception {
        ActivityController<TradeActivity> controller = Robolectric.buildActivity(TradeActivity.class, fromList).setup();
        TradeActivity activity = controller.get();
        assertEquals("Blip", text(activity, R.id.name_tv));
        BluetoothSocket socket = connectAsServer(activity);

        // The server first sends its own record, followed by '#'.
        assertEquals(gson.toJson(record("Blip", 20)) + "#", read(shadowOf(socket).getOutputStreamSink()));
        // Bytes written to the feeder arrive as the socket's input, as if sent by the remote
        // device.
        OutputStream remote = shadowOf(socket).getInputStreamFeeder();
        remote.write((gson.toJson(record("Xeno", 99)) + "#").getBytes());
        remote.flush();
        waitFor(() -> "Xeno".equals(text(activity, R.id.name_tv_2)));
        // The remote device sends its readiness notice.
        remote.write("NOTIFTY_REMOTE_DEVICE_READY#".getBytes());
        remote.flush();
        // Waits until the reading thread has taken every byte.
        waitFor(() -> available(socket) == 0);
        Thread.sleep(200); // the notice goes from the read to the screen's handler
        shadowOf(Looper.getMainLooper()).idle();

        // The trade sends START_TRADING, swaps the two records and saves.
        activity.tradeClick(null);
        assertEquals("START_TRADING#", read(shadowOf(socket).getOutputStreamSink()));
        assertEquals(activity.getString(R.string.successful_trade), ShadowToast.getTextOfLatestToast());
        assertEquals("Xeno", text(activity, R.id.name_tv));
        assertEquals("Blip", text(activity, R.id.name_tv_2));
        // Xeno replaces Blip at index 1; Zorg is untouched.
        List<MarcianoData> saved = saved();
        assertEquals("Zorg", saved.get(0).name);
        assertEquals("Xeno", saved.get(1).name);
        assertEquals(99, saved.get(1).pc);

        activity.onBackPressed();
        // Leaving returns result code 20 to the list.
        assertEquals(20, shadowOf(activity).getResultCode());
        controller.destroy();
        // With disable_bt_auto left unset, destroying the screen turns the adapter off.
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void lostConnectionClearsTheRemoteMarcianito() throws Exception {
        TradeActivity activity = Robolectric.buildActivity(TradeActivity.class, fromList).setup().get();
        BluetoothSocket socket = connectAsServer(activity);
        // Drains the server's own record before the remote side speaks.
        read(shadowOf(socket).getOutputStreamSink());

        // The remote device sends its record and its readiness in one piece, then goes away.
        CountDownLatch goAway = new CountDownLatch(1);
        Thread remoteDevice = new Thread(() -> {
            try {
                shadowOf(socket).getInputStreamFeeder().write((gson.toJson(record("Xeno", 99)) + "#NOTIFTY_REMOTE_DEVICE_READY#").getBytes());
                goAway.await();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        remoteDevice.start();
        waitFor(() -> "Xeno".equals(text(activity, R.id.name_tv_2)));
        goAway.countDown();
        // Once the remote side has gone, its fields show "-" again and a connection-lost toast is
        // shown.
        waitFor(() -> "-".equals(text(activity, R.id.name_tv_2)));
        assertEquals("PC -", text(activity, R.id.pc_tv_2));
        assertEquals(activity.getString(R.string.bt_connection_lost), ShadowToast.getTextOfLatestToast());

        activity.tradeClick(null); // the gone marcianito is not taken
        assertEquals("Blip", text(activity, R.id.name_tv));
        // Nothing was saved; Blip is still at index 1.
        assertEquals("Blip", saved().get(1).name);
    }

    @Test
    public void tradeThatTheRemoteIsNotToldOfIsNotDone() throws Exception {
        TradeActivity activity = Robolectric.buildActivity(TradeActivity.class, fromList).setup().get();
        BluetoothSocket socket = connectAsServer(activity);
        read(shadowOf(socket).getOutputStreamSink());
        OutputStream remote = shadowOf(socket).getInputStreamFeeder();
        remote.write((gson.toJson(record("Xeno", 99)) + "#NOTIFTY_REMOTE_DEVICE_READY#").getBytes());
        remote.flush();
        waitFor(() -> "Xeno".equals(text(activity, R.id.name_tv_2)));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        // With the sink closed, sending START_TRADING fails.
        shadowOf(socket).getOutputStreamSink().close(); // the remote takes nothing more
        activity.tradeClick(null);
        // The failed send is reported as a lost connection and the records stay as they were.
        assertEquals(activity.getString(R.string.bt_connection_lost), ShadowToast.getTextOfLatestToast());
        assertEquals("Blip", text(activity, R.id.name_tv));
        assertEquals("Blip", saved().get(1).name);
    }

    @Test
    public void clientThatCannotConnectIsToldSo() throws Exception {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        // The socket is closed before the screen tries to connect with it.
        device.createRfcommSocketToServiceRecord(TradeActivity.MY_UUID).close(); // out of range
        TradeActivity activity = Robolectric.buildActivity(TradeActivity.class, fromList).setup().get();
        AlertDialog connecting = connectAsClient(activity, device);
        // The waiting dialog closes once the attempt fails.
        waitFor(() -> !connecting.isShowing());
        assertEquals(activity.getString(R.string.bt_connection_lost), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingClosesTheConnectionAlsoWithBluetoothKeptOn() throws Exception {
        // Keeps Bluetooth on when the screen closes.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("disable_bt_auto", false).commit();
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        // The test keeps this socket and expects the screen's client connection to use it.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(TradeActivity.MY_UUID);
        ActivityController<TradeActivity> controller = Robolectric.buildActivity(TradeActivity.class, fromList).setup();
        AlertDialog connecting = connectAsClient(controller.get(), device);
        waitFor(() -> !connecting.isShowing());
        assertTrue(socket.isConnected());

        // Leaving closes the connection even though the adapter stays enabled.
        controller.pause().stop().destroy();
        assertFalse(socket.isConnected());
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void missingOrRefusedBluetoothClosesTheScreen() {
        // A disabled adapter makes the screen ask the user to enable it.
        shadowOf(adapter).setEnabled(false);
        TradeActivity activity = Robolectric.buildActivity(TradeActivity.class, fromList).setup().get();
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // A refusal shows bt_deactivated and closes the screen.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.bt_deactivated), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(TradeActivity.class, fromList).setup().get();
        enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        // An accepted request moves on to the server-or-client choice.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(choice.isShowing());
        assertFalse(activity.isFinishing());

        // Without Bluetooth the screen shows bt_not_supported and closes at once.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        activity = Robolectric.buildActivity(TradeActivity.class, fromList).setup().get();
        assertEquals(activity.getString(R.string.bt_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    private BluetoothSocket connectAsServer(TradeActivity activity) throws Exception {
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button chooses the server side.
        choice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent discoverable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
        // A result of 120 is the number of seconds the device stays discoverable.
        shadowOf(activity).receiveResult(discoverable, 120, null);
        shadowOf(Looper.getMainLooper()).idle();

        // The remote device connects to the socket the server thread listens on.
        Object serverThread = ReflectionHelpers.getField(activity, "serverThread");
        BluetoothServerSocket serverSocket = ReflectionHelpers.getField(serverThread, "mmServerSocket");
        // Simulates an incoming connection and returns the server-side socket.
        BluetoothSocket socket = shadowOf(serverSocket).deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
        // Returns once the waiting dialog has closed.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        return socket;
    }

    /** Chooses to connect, then taps the paired device; returns the dialog that waits for it. */
    private AlertDialog connectAsClient(TradeActivity activity, BluetoothDevice device) {
        // The chosen device must be in the paired list that the dialog shows.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView paired = ShadowDialog.getLatestDialog().findViewById(R.id.lv_1);
        // Taps the first paired device, which starts the client connection.
        paired.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private List<MarcianoData> saved() {
        return gson.fromJson(gameData.getString("m_data", ""), new TypeToken<ArrayList<MarcianoData>>(){}.getType());
    }

    private static int available(BluetoothSocket socket) {
        // available() counts the bytes not yet read by the screen's reader.
        try {
            return socket.getInputStream().available();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads single bytes as chars up to and including the first '#', or to the end of the stream.
     */
    private static String read(InputStream in) throws Exception {
        StringBuilder message = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            message.append((char) c);
            if (c == '#') break;
        }
        return message.toString();
    }

    /**
     * Up to 100 tries, 50 ms apart (about 5 s), idling the main looper each time; fails if the
     * condition still does not hold.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static MarcianoData record(String name, int pc) {
        // The third argument is the pc checked after a trade; every record is stored as no
        // favourite.
        return new MarcianoData(name, 0, pc, 30, 35f, 1.6f, false, true);
    }
}

/*
 * Lets two devices swap one marcianito each over a Bluetooth RFCOMM link and saves the swap into
 * the stored list. onCreate reads the local entry and its index from the intent extras, loads the
 * full list from the "game_data" preferences and asks the user to act as server or client.
 * ServerThread or ClientThread opens the socket and hands it to connected, which starts
 * ConnectionThread. That thread first sends the local entry as JSON, then cuts the incoming stream
 * at '#' into messages and forwards each through the handler to the UI thread, where remote data
 * is shown and the ready and start notices drive the trade. startTrade replaces the list entry at
 * the stored index with the remote data, writes the list back and swaps the two shown entries.
 */
package com.talnevex.marcianitogo;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.UUID;

public class TradeActivity extends AppCompatActivity {

    //ID AND RELATED VARIABLES
    private final int REQUEST_ENABLE_BT = 10;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell the
     * enable-Bluetooth reply from the discoverable reply.
     */
    private final int REQUEST_MAKE_DISCOVERABLE = 12;
    /**
     * Both roles use this UUID: the server registers its service record under it and the client
     * looks the record up by it, so the two sides only meet when they agree on this value.
     */
    public static final UUID MY_UUID = UUID.fromString("7390bea6-c01b-478f-b5ce-104ebecd3347");

    //FLAGS FOR THE HANDLER
    private static final int REMOTE_DATA_RECEIVED = 1;
    /**
     * Together with REMOTE_DATA_RECEIVED above, these are the what codes of handler messages sent
     * from ConnectionThread; REMOTE_DATA_RECEIVED carries the received message text in obj.
     */
    private static final int REMOTE_DEVICE_READY = 2;
    private static final int WAIT_DIALOG_CANCELED = 3;
    private static final int START_TRADING = 4;
    private static final int CONNECTION_INTERRUPTED = 5;

    /**
     * Status words sent over the socket; ConnectionThread.run compares each received message to
     * them exactly and treats any other message as JSON data, so both devices must use the same
     * strings.
     */
    private static final String REMOTE_DEVICE_READY_STRING = "NOTIFTY_REMOTE_DEVICE_READY";
    private static final String WAIT_DIALOG_CANCELED_STRING = "NOTIFTY_WAIT_DIALOG_CANCELED";
    private static final String START_TRADE_STRING = "START_TRADING";

    /**
     * activityOn is false between onPause and onResume; killDelayed records that Bluetooth went
     * off in that time so onResume finishes the activity instead.
     */
    private boolean activityOn = true, killDelayed = false;
    /**
     * Read from the default preferences with default true; when set, onDestroy turns the adapter
     * off.
     */
    private boolean disable_bt_auto;

    /**
     * Set when the peer sent its ready notice and cleared by its cancel notice or a lost
     * connection; tradeClick chooses by it between trading at once and announcing readiness.
     */
    private boolean isRemoteDeviceReady = false;

    /**
     * Flips on every trade, so back reports a trade only while the number of trades done here is
     * odd.
     */
    private boolean trade_performed = false;

    //DATA STUFF
    private Gson gson;

    //MARCHANDISE STUFF
    private TextView nameTV, pcTV, realTV, nameTV2, pcTV2, realTV2;
    private MarcianoView marcianoView, marcianoView2;
    /**
     * localData is the entry stored at index in dataList; remoteData stays null until the peer's
     * JSON is parsed and returns to null when the connection drops.
     */
    private MarcianoData localData, remoteData;
    /**
     * The whole saved list from the "m_data" key; startTrade writes it back after replacing one
     * entry.
     */
    private ArrayList<MarcianoData> dataList;

    //SHARED PREFS USED TO SAVE DATA
    private SharedPreferences gameData;

    /**
     * Position of localData in dataList, -1 when the extra is missing; onCreate sets up Bluetooth
     * only when it is not -1.
     */
    private int index;

    //BLUETOOTH STUFF
    private BluetoothAdapter bluetoothAdapter;
    /**
     * discoveredDevices and this adapter's strings are parallel lists: the receiver adds to both
     * in the same order, so a tapped row's position picks the matching device.
     */
    private ArrayAdapter<String> discoveredDevicesAdapter;
    private ArrayList<BluetoothDevice> discoveredDevices;
    /**
     * Assigned only when the client dialog is built; the receiver checks it for null because scan
     * results may arrive before that.
     */
    private ListView discoveredDevicesLV;

    /**
     * Each thread field is set to null by its terminate method and by connected; ClientThread
     * compares clientThread with itself to tell whether its attempt was canceled or replaced.
     */
    private ServerThread serverThread = null;
    private ClientThread clientThread = null;
    private ConnectionThread connectionThread = null;

    /**
     * The progress dialog now shown (connecting, listening or waiting for the peer); whoever
     * dismisses it sets it back to null so later code can test whether one is open.
     */
    private Dialog loadingDialog = null;

    //HANDLER FOR COMMUNICATING THREADS WITH UI THREAD (ACTIVITY)
    private final Handler handler = new Handler(new Handler.Callback() {
        // Runs on the looper of the thread that built the activity, the UI thread, so views can be
        // touched here; true marks a message as handled, false leaves unknown codes to the Handler
        // itself.
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case REMOTE_DATA_RECEIVED:
                    String jsonString = ((String) message.obj);
                    MarcianoData received;
                    try {
                        // A message that is not valid JSON is dropped: the parse error leaves
                        // received null and the remote column stays as it was; Gson also gives
                        // null for an empty message, such as the text between two back-to-back
                        // '#'.
                        received = gson.fromJson(jsonString, new TypeToken<MarcianoData>(){}.getType());
                    } catch (JsonParseException e) {
                        received = null;
                    }
                    if (received != null) {
                        remoteData = received;
                        setRemoteData(remoteData);
                    }
                    return true;

                case REMOTE_DEVICE_READY:
                    // Only sets the flag; the next tradeClick on this device then sends
                    // START_TRADING instead of waiting.
                    isRemoteDeviceReady = true;
                    return true;
                case WAIT_DIALOG_CANCELED:
                    // The peer closed its wait dialog, so a tap here must announce readiness again
                    // instead of trading.
                    isRemoteDeviceReady = false;
                    return true;
                case START_TRADING:
                    // The peer already traded on its side; startTrade also closes this device's
                    // wait dialog if one is shown.
                    startTrade();
                    return true;
                case CONNECTION_INTERRUPTED:
                    //THE REMOTE MARCIANITO AND READINESS ARE GONE WITH THE CONNECTION
                    remoteData = null;
                    // With remoteData null startTrade returns early, and with the flag cleared the
                    // next tradeClick announces readiness instead of trading.
                    isRemoteDeviceReady = false;
                    marcianoView2.setVisibility(View.INVISIBLE);
                    pcTV2.setText("PC -");
                    realTV2.setText("-% real");
                    nameTV2.setText("-");

                    Toast.makeText(TradeActivity.this, R.string.bt_connection_lost, Toast.LENGTH_SHORT).show();
                    return true;

            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade);

        Bundle b = getIntent().getExtras();

        //GET THE TEXTVIEWS
        nameTV = findViewById(R.id.name_tv);
        pcTV = findViewById(R.id.pc_tv);
        realTV = findViewById(R.id.real_tv);
        marcianoView = findViewById(R.id.m_view);
        nameTV2 = findViewById(R.id.name_tv_2);
        pcTV2 = findViewById(R.id.pc_tv_2);
        realTV2 = findViewById(R.id.real_tv_2);
        marcianoView2 = findViewById(R.id.m_view_2);

        // Two stores: the default preferences hold settings, while the private "game_data" file
        // holds the saved marcianito list.
        SharedPreferences gameSettings = PreferenceManager.getDefaultSharedPreferences(TradeActivity.this);
        gameData = TradeActivity.this.getSharedPreferences("game_data", Context.MODE_PRIVATE);

        //GLOBAL PREFERENCES
        disable_bt_auto = gameSettings.getBoolean("disable_bt_auto", true);

        // Without extras nothing is set up: gson, the list and Bluetooth stay null and the
        // background images are not drawn.
        if (b != null) {
            //INIT GSON OBJECT
            gson = new Gson();
            // An empty string stands for no saved list yet and gives an empty list instead of a
            // parse.
            String allMData = gameData.getString("m_data", "");
            if (allMData.isEmpty()) {
                dataList = new ArrayList<>();
            } else {
                Type allListType = new TypeToken<ArrayList<MarcianoData>>(){}.getType();
                dataList = gson.fromJson(allMData, allListType);
            }

            String myMData = b.getString("m_object", "");
            index = b.getInt("index", -1);
            // Bluetooth is set up only with both a local entry and its index; otherwise the screen
            // stays open without a connection and bluetoothAdapter stays null, which onDestroy
            // checks.
            if (!myMData.isEmpty() && index != -1 ) {
                //FOUND SOMETHING, PROCEED
                Type dataType = new TypeToken<MarcianoData>(){}.getType();
                localData = gson.fromJson(myMData, dataType);
                //SET DATA INTO THE VIEW OBJECTS
                setLocalData(localData);


                //BT area
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if(bluetoothAdapter == null) {
                    //The device does not support bluetooth
                    Toast.makeText(this, R.string.bt_not_supported, Toast.LENGTH_SHORT).show();
                    // finish only schedules the close, so the rest of onCreate still runs and
                    // draws the backgrounds.
                    finish();
                } else {
                    //The device supports bluetooth, check if it is enabled
                    if(!bluetoothAdapter.isEnabled()) {
                        //Enable bluetooth with a system dialog
                        Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // The reply arrives in onActivityResult, which shows the role dialog on OK
                        // and closes the activity on cancel.
                        startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT);
                    } else {
                        //Bluetooth is already enabled
                        showBTDialog();
                    }

                    // Created after the role dialog is requested; this works because the lists are
                    // first used in click and broadcast handlers, which run only after onCreate
                    // returns.
                    discoveredDevices = new ArrayList<>();
                    discoveredDevicesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());

                    //CREATE THE BROADCASTRECEIVER
                    IntentFilter filter = new IntentFilter();
                    // ACTION_FOUND fills the discovered list during a scan; ACTION_STATE_CHANGED
                    // lets the screen close when Bluetooth is switched off.
                    filter.addAction(BluetoothDevice.ACTION_FOUND);
                    filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                    // Unregistered in onDestroy, which relies on bluetoothAdapter being non-null
                    // exactly when this registration took place.
                    registerReceiver(receiver, filter);
                }
            }

            ImageView spaceBackgroundIV = findViewById(R.id.space_bg_iv);
            ImageView spaceBackgroundIV2 = findViewById(R.id.space_bg_iv_2);
            // One rounded drawable, with the corner radius from resources, is shared by both
            // background images.
            Bitmap spaceBackgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.space_background);
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), spaceBackgroundBitmap);
            drawable.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.corner_radius));
            spaceBackgroundIV.setImageDrawable(drawable);
            spaceBackgroundIV2.setImageDrawable(drawable);

            // Placing both marciano surfaces on top with a transparent format lets the rounded
            // background show around what they draw.
            marcianoView.setZOrderOnTop(true);
            marcianoView2.setZOrderOnTop(true);
            marcianoView.getHolder().setFormat(PixelFormat.TRANSPARENT);
            marcianoView2.getHolder().setFormat(PixelFormat.TRANSPARENT);
        }
    }

    /* CODE FOR THE SECOND PLAYER */

    public boolean write(String string) {
        // Returns false when no connection exists yet, so callers can tell a message that never
        // went out.
        if (connectionThread != null)
            return connectionThread.write(string);
        return false;
    }

    /**
     * Replaces loadingDialog with a new dialog; the cancel listener runs when the user backs out
     * of it, while dismiss calls elsewhere do not trigger it.
     */
    private void showLoadingDialog(String text, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(TradeActivity.this, R.style.MyDialogStyle);
        View v = getLayoutInflater().inflate(R.layout.loading_dialog_layout, null);
        builder.setView(v);
        TextView tv = v.findViewById(R.id.tv1);
        tv.setText(text);

        loadingDialog = builder.create();
        loadingDialog.setOnCancelListener(onCancelListener);
        loadingDialog.show();
    }

    /**
     * Called on the server or client worker thread once a socket is open. It drops the references
     * to those threads without closing anything, since the server thread closes its own listening
     * socket and the client socket lives on inside the new ConnectionThread; dialog work is posted
     * to the handler because views belong to the UI thread.
     */
    private synchronized void connected(BluetoothSocket bluetoothSocket) {
        if (clientThread != null) {
            clientThread = null;
        }

        if (serverThread != null) {
            serverThread = null;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The success toast shows only while a connecting dialog is still open.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                    Toast.makeText(TradeActivity.this, "Connection successful", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // From here the socket is owned by ConnectionThread, whose cancel closes it.
        connectionThread = new ConnectionThread(bluetoothSocket);
        connectionThread.start();
    }

    /**
     * Used both for a refused enable request and for Bluetooth being switched off.
     */
    private void killActivity() {
        //SHOW A MESSAGE AND KILL THE ACTIVITY
        Toast.makeText(this, R.string.bt_deactivated, Toast.LENGTH_SHORT).show();
        TradeActivity.this.finish();
    }


    /**
     * Every existing thread is terminated first, so a new listen never runs beside an older client
     * attempt or open connection.
     */
    private void startServerThread() {
        terminateClientThread();
        terminateServerThread();
        terminateConnectionThread();

        // Canceling the dialog closes the listening socket, which makes accept throw and ends
        // ServerThread.
        showLoadingDialog(getString(R.string.bt_server_dialog_message), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                TradeActivity.this.terminateServerThread();
                Toast.makeText(TradeActivity.this, R.string.bt_operation_canceled, Toast.LENGTH_SHORT).show();
            }
        });

        serverThread = new ServerThread();
        serverThread.start();
    }

    /**
     * Same reset as the server path; canceling the dialog closes the client socket, which aborts a
     * pending connect.
     */
    private void startClientThread(BluetoothDevice device) {
        terminateClientThread();
        terminateServerThread();
        terminateConnectionThread();
        showLoadingDialog(getString(R.string.bt_client_dialog_message), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                TradeActivity.this.terminateClientThread();
                Toast.makeText(TradeActivity.this, R.string.bt_operation_canceled, Toast.LENGTH_SHORT).show();
            }
        });

        clientThread = new ClientThread(device);
        clientThread.start();
    }

    /**
     * Waits for one incoming RFCOMM connection registered under MY_UUID, passes it to connected
     * and stops listening.
     */
    private class ServerThread extends Thread {
        private final BluetoothServerSocket mmServerSocket;

        public ServerThread() {
            BluetoothServerSocket tmp = null;
            try {
                // The name labels the service record; the UUID is what the client matches.
                tmp = bluetoothAdapter.listenUsingRfcommWithServiceRecord("MARCIANITO_GO", MY_UUID);
            } catch (IOException ignored) {

            }
            mmServerSocket = tmp;
        }

        public void run() {
            BluetoothSocket socket;
            while (true) {
                try {
                    // accept blocks until a peer connects or cancel closes the server socket,
                    // which ends the loop through the exception.
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    break;
                }

                // A null socket just loops back to accept; the first real one ends listening, so
                // only one peer is taken.
                if (socket != null) {

                    connected(socket);

                    try {
                        mmServerSocket.close();
                    } catch (IOException ignored) {
                    }
                    break;
                }
            }
        }

        public void cancel() {
            try {
                mmServerSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Opens an outgoing RFCOMM connection to the chosen device and hands it to connected; a
     * failure is reported on the UI thread.
     */
    private class ClientThread extends Thread {
        private final BluetoothSocket mmSocket;

        ClientThread(BluetoothDevice bluetoothDevice) {
            BluetoothSocket tmp = null;

            try {
                tmp = bluetoothDevice.createRfcommSocketToServiceRecord(MY_UUID);
            } catch (IOException ignored) {
            }
            mmSocket = tmp;
        }

        public void run() {
            setName("ClientThread");

            // An active scan slows a connection attempt, so it is stopped before connect.
            bluetoothAdapter.cancelDiscovery();

            try {
                // Blocks until the peer's server accepts, or throws when it refuses, times out or
                // cancel closes the socket.
                mmSocket.connect();
            } catch (IOException connectException) {
                try {
                    mmSocket.close();
                } catch (IOException ignored) {
                }
                //TELL THE USER, UNLESS THIS ATTEMPT WAS CANCELED OR REPLACED
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Example: the user cancels the dialog, terminateClientThread closes the
                        // socket and sets clientThread to null, connect throws, and this check
                        // finds clientThread is not this thread, so no second message follows the
                        // cancel toast.
                        if (clientThread == ClientThread.this && loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            Toast.makeText(TradeActivity.this, R.string.bt_connection_lost, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                return;
            }

            connected(mmSocket);
        }

        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Owns the open socket: sends the local entry once, then reads until the link fails, cutting
     * the stream into '#'-terminated messages and passing each to the UI thread.
     */
    private class ConnectionThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        private byte[] mmBuffer; // mmBuffer store for the stream
        /**
         * Holds text received after the last '#', waiting for the rest of its message.
         */
        private String globalString;


        public ConnectionThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            globalString = "";

            // Get the input and output streams; using temp objects because
            // member streams are final.
            try {
                tmpIn = socket.getInputStream();
            } catch (IOException ignored) {
            }
            try {
                tmpOut = socket.getOutputStream();
            } catch (IOException ignored) {
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() {
            setName("ConnectionThread");

            // Each side's first message is its own entry as JSON, sent just below before reading
            // starts, so both screens show the peer's data once linked; reads then arrive in
            // chunks of at most 1024 bytes that need not line up with message boundaries.
            mmBuffer = new byte[1024];
            int numBytes; // bytes returned from read()
            // Keep listening to the InputStream until an exception occurs.
            write(gson.toJson(localData));

            while (true) {
                try {
                    // Read from the InputStream.
                    numBytes = mmInStream.read(mmBuffer);
                    String string = new String(mmBuffer, 0, numBytes);
                    System.out.println(string);
                    // Example: a read of NOTIFTY_REMOTE_DEVICE_READY#{"na dispatches the ready
                    // notice below and leaves {"na here until a later read brings the rest and its
                    // '#'.
                    globalString = globalString.concat(string);
                    int end;

                    while ((end = globalString.indexOf('#')) != -1) {
                        //FOUND A COMPLETE MESSAGE, MESSAGE COULD BE JSON OR A SIMPLE STATUS NOTIFICATION THAT SAYS WHETHER THE REMOTE DEVICE IS READY OR NOT
                        //TRIM OFF THE # CHARACTER, THE REST WAITS FOR ITS OWN
                        String message = globalString.substring(0, end);
                        globalString = globalString.substring(end + 1);

                        // Strings are compared exactly; anything that is not one of the three
                        // status words goes to the handler as data.
                        switch (message) {
                            case REMOTE_DEVICE_READY_STRING:
                                handler.obtainMessage(REMOTE_DEVICE_READY).sendToTarget();
                                break;

                            case WAIT_DIALOG_CANCELED_STRING:
                                handler.obtainMessage(WAIT_DIALOG_CANCELED).sendToTarget();
                                break;

                            case START_TRADE_STRING:
                                handler.obtainMessage(START_TRADING).sendToTarget();
                                break;

                            default:
                                handler.obtainMessage(REMOTE_DATA_RECEIVED, message).sendToTarget();
                        }
                    }
                } catch (IOException e) {
                    // A read failure, including the socket being closed by cancel, ends the thread
                    // after the UI is told to clear the remote column.
                    handler.obtainMessage(CONNECTION_INTERRUPTED, globalString).sendToTarget();
                    e.printStackTrace();
                    break;
                }
            }
        }

        // Call this from the main activity to send data to the remote device. A # in a name goes
        // as the JSON escape \u0023, so that # only ends messages. False when it could not be sent.
        public boolean write(String string) {
            try {
                mmOutStream.write(string.replace("#", "\\u0023").concat("#").getBytes());
                return true;
            } catch (IOException ignored) {
                return false;
            }
        }

        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Each terminate method closes its thread's socket, which unblocks the pending call, and
     * clears the field so repeated calls do nothing.
     */
    private void terminateServerThread() {
        if (serverThread != null) {
            serverThread.cancel();
            serverThread = null;
        }
    }

    private void terminateConnectionThread() {
        if (connectionThread != null) {
            connectionThread.cancel();
            connectionThread = null;
        }
    }

    private void terminateClientThread() {
        if (clientThread != null) {
            clientThread.cancel();
            clientThread = null;
        }
    }

    //BT DIALOG
    private void showBTDialog() {
        // Role chooser: the neutral button makes this device the server, the negative one opens
        // the device list to act as client.
        AlertDialog.Builder btDialogBuilder = new AlertDialog.Builder(TradeActivity.this, R.style.MyDialogStyle);
        btDialogBuilder.setIcon(android.R.drawable.stat_sys_data_bluetooth);
        btDialogBuilder.setTitle(R.string.bt_dialog_title);
        btDialogBuilder.setMessage(R.string.bt_dialog_message);
        btDialogBuilder.setNeutralButton(R.string.bt_server, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //THE USER SELECTED SERVER
                if (bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                    // The server starts only once the device is visible to scans; otherwise the
                    // system asks first and onActivityResult starts the server.
                    Intent discoverableIntent =
                            new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                    // Asks for 120 seconds of visibility; on consent the system returns that
                    // duration as the result code, which is why onActivityResult tests for not
                    // canceled rather than OK.
                    discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120);
                    startActivityForResult(discoverableIntent, REQUEST_MAKE_DISCOVERABLE);
                } else {
                    startServerThread();
                }
            }
        });
        btDialogBuilder.setNegativeButton(R.string.bt_client, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                //THE USER SELECTED CLIENT
                AlertDialog.Builder builder = new AlertDialog.Builder(TradeActivity.this, R.style.MyDialogStyle);
                View v = getLayoutInflater().inflate(R.layout.bt_view, null);
                builder.setView(v);
                builder.setTitle("Bluetooth");

                ListView paired = v.findViewById(R.id.lv_1);
                discoveredDevicesLV = v.findViewById(R.id.lv_2);

                // Paired devices can be tried at once without scanning; the list copy fixes the
                // positions used by the click handler.
                final ArrayList<BluetoothDevice> pairedDevices = new ArrayList<>(bluetoothAdapter.getBondedDevices());
                final ArrayList<String> displayPairedList = new ArrayList<>();
                if (pairedDevices.size() > 0) {
                    for (BluetoothDevice device : pairedDevices) {
                        displayPairedList.add(device.getName() + "\n" + device.getAddress());
                    }
                } else {
                    // The placeholder row has no device behind it; the click handler checks
                    // pairedDevices.size() so tapping it does nothing.
                    displayPairedList.add(getString(R.string.none_paired));
                }


                paired.setAdapter(new ArrayAdapter<String>(TradeActivity.this, android.R.layout.simple_list_item_1, displayPairedList));
                // Both parallel lists are emptied together so positions keep matching for the new
                // dialog.
                discoveredDevices.clear();
                discoveredDevicesAdapter.clear();
                discoveredDevicesLV.setAdapter(discoveredDevicesAdapter);

                final LinearLayout scanningLayout = v.findViewById(R.id.scanning_layout);

                // The progress row and the button label follow the adapter's current state, since
                // a scan may still run from an earlier dialog.
                if (bluetoothAdapter.isDiscovering()) {
                    scanningLayout.setVisibility(View.VISIBLE);
                    builder.setNegativeButton(R.string.bt_stop, null);
                } else {
                    scanningLayout.setVisibility(View.GONE);
                    builder.setNegativeButton(R.string.bt_scan, null);
                }

                // The null button listeners set above are replaced in onShow, so the button
                // toggles scanning without closing the dialog.
                final AlertDialog dialog = builder.create();

                paired.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (pairedDevices.size() > 0) {
                            dialog.dismiss();

                            startClientThread(pairedDevices.get(position));
                        }
                    }
                });

                discoveredDevicesLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        startClientThread(discoveredDevices.get(position));
                        dialog.dismiss();
                    }
                });

                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface shownDialog) {
                        // The button exists only once the dialog is shown; setting its own click
                        // listener replaces the default one, which would have dismissed the
                        // dialog.
                        final Button b1 = ((AlertDialog) shownDialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                        b1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (bluetoothAdapter.isDiscovering()) {
                                    bluetoothAdapter.cancelDiscovery();
                                    scanningLayout.setVisibility(View.GONE);
                                    b1.setText(getString(R.string.bt_scan));
                                } else {
                                    bluetoothAdapter.startDiscovery();
                                    scanningLayout.setVisibility(View.VISIBLE);
                                    b1.setText(getString(R.string.bt_stop));
                                }
                            }
                        });
                    }
                });

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // Leaving the list by back stops a scan; a device tap does not stop it
                        // here, but ClientThread cancels discovery before connecting.
                        bluetoothAdapter.cancelDiscovery();
                    }
                });
                dialog.show();

            }
        });
        btDialogBuilder.show();
    }

    //Bluetooth Button (launches the bt dialog)
    public void startBTInterface(View view) {
        showBTDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A Bluetooth-off event received while paused is acted on here.
        if (killDelayed) {
            killActivity();
        } else {
            activityOn = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        activityOn = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Enable reply: OK opens the role dialog and cancel closes the screen; other result codes
        // for it are ignored.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            //BLUETOOTH WAS JUST ENABLED, SHOW A DIALOG SO THE USER CAN DECIDE WHETHER HE WANTS TO BE A BLUETOOTH CLIENT OR SERVER
            showBTDialog();
        } else if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            //THE USER DECIDED NOT TO ENABLE BT
            killActivity();
        } else if (requestCode == REQUEST_MAKE_DISCOVERABLE && resultCode != Activity.RESULT_CANCELED) {
            // Any reply but canceled is the granted duration, such as 120, so the server starts.
            startServerThread();
        }
    }

    //CREATING A BROADCAST RECEIVER
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) return;

            //FROM HERE ON, IT IS ASSUMED THAT INTENT'S ACTION IS NOT NULL

            if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                // Discovery has found a device. Get the BluetoothDevice
                // object and its info from the Intent.

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Found devices are appended with no duplicate check, so a device reported twice
                // during a scan gets two rows.
                discoveredDevices.add(device);
                discoveredDevicesAdapter.add(device.getName() + "\n" + device.getAddress());

                if (discoveredDevicesLV != null) {
                    // Only repaints the list view; the new row itself comes through the adapter.
                    discoveredDevicesLV.invalidate();
                }
            } else

            //IMPORTANT, ONLY LISTEN FOR STATE CHANGE AND IF THE END RESULT IS OFF,
            //SHOW A TOAST AND KILL THE ACTIVITY (DELAYED WHILE THE ACTIVITY IS PAUSED)
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Intermediate states such as turning off are ignored; only STATE_OFF closes the
                // screen.
                int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (btState == BluetoothAdapter.STATE_OFF) {
                    if (activityOn) {
                        killActivity();
                    } else {
                        killDelayed = true;
                    }
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //THE RECEIVER IS ONLY REGISTERED WHEN AN ADAPTER WAS FOUND
        if (bluetoothAdapter == null) return;

        unregisterReceiver(receiver);

        //THE CONNECTION GOES WITH THE SCREEN, ALSO WHEN BLUETOOTH STAYS ON
        terminateClientThread();
        terminateServerThread();
        terminateConnectionThread();

        // Runs after the threads are terminated, so their sockets are already closed when the
        // adapter goes off.
        if(bluetoothAdapter.isEnabled() && disable_bt_auto)
            bluetoothAdapter.disable();
    }

    /*
    END OF THE BLUETOOTH R&D SECTION
     */

    public void tradeClick(View view) {
        // Two-step handshake: the first device to tap sends its ready notice and waits; the
        // second, seeing isRemoteDeviceReady, sends START_TRADING and trades at once, and the
        // first trades on receiving it.
        if (isRemoteDeviceReady) {
            //SEND REMOTE DEVICE A NOTIFICATION TELLING THEM TO START TRADING, AND TRADE ONLY IF IT WENT OUT
            if (write(START_TRADE_STRING)) {
                startTrade();
            } else {
                Toast.makeText(this, R.string.bt_connection_lost, Toast.LENGTH_SHORT).show();
            }
        } else {
            // The peer records the readiness through its handler; canceling the wait dialog takes
            // it back.
            write(REMOTE_DEVICE_READY_STRING);
            showWaitDialog();
        }
    }

    private void showWaitDialog() {

        showLoadingDialog(getString(R.string.wait_dialog_text), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Tells the peer to clear its ready flag, so it cannot start a trade this device
                // no longer waits for.
                write(WAIT_DIALOG_CANCELED_STRING);
            }
        });
    }

    /**
     * Example: pc 350 and real 80 show as "PC 350" and "80% real".
     */
    private void setLocalData(MarcianoData data) {
        nameTV.setText(data.name);
        marcianoView.setMarcianitoID(data.id);
        pcTV.setText("PC " + data.pc);
        realTV.setText(data.real + "% real");
    }

    /**
     * Mirrors setLocalData on the peer's column.
     */
    private void setRemoteData(MarcianoData data) {
        nameTV2.setText(data.name);
        marcianoView2.setMarcianitoID(data.id);
        pcTV2.setText("PC " + data.pc);
        realTV2.setText(data.real + "% real");
    }

    /**
     * Runs on both devices for one trade: the sender calls it directly once its START_TRADING went
     * out, the receiver from the handler.
     */
    private void startTrade() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        // Without the peer's data there is nothing to swap, for example after the connection
        // dropped; the wait dialog is still closed above.
        if (remoteData == null) {
            return;
        }

        // Replaces the entry at the local index in place, keeping every other position; index must
        // lie within the list loaded in onCreate.
        dataList.remove(index);
        dataList.add(index, remoteData);

        String newJson = gson.toJson(dataList);
        SharedPreferences.Editor editor = gameData.edit();

        // Stored back under the same key it was read from, so the next reader of "m_data" sees the
        // traded entry.
        editor.putString("m_data", newJson).apply();
        editor.apply();

        // Swapping means a second trade writes the original entry back at index and sends it the
        // other way.
        MarcianoData temp = localData;
        localData = remoteData;
        remoteData = temp;

        setRemoteData(remoteData);
        setLocalData(localData);

        trade_performed = !trade_performed;

        Toast.makeText(this, R.string.successful_trade, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {

        // Result code 20 with an empty intent is returned only while trade_performed is set;
        // otherwise back behaves as usual.
        if (trade_performed) {
            setResult(20, new Intent());
            finish();
        } else {
            super.onBackPressed();
        }
    }
}

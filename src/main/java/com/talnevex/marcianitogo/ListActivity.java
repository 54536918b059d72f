/*
 * Shows the saved MarcianoData list through MListAdapter in a RecyclerView, reading it as JSON
 * from the private "game_data" preferences under "m_data". A tap opens DataActivity with the entry
 * as JSON. A long press offers to release the entry after confirmation, or to trade it in
 * TradeActivity once Bluetooth and coarse location permissions are granted. The field index
 * carries the row's displayed position from the click handlers into onActivityResult and
 * onRequestPermissionsResult, and saveList writes list changes back.
 */
package com.talnevex.marcianitogo;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ListActivity extends AppCompatActivity {

    /**
     * Request codes that let onActivityResult tell which screen returned.
     */
    private static final int BT_SCREEN = 1;
    private static final int DATA_SCREEN = 2;
    private final int MY_PERMISSIONS_REQUEST_BT = 4;

    private SharedPreferences gameData;
    private Gson gson;

    /**
     * Displayed position, not full-list position, of the last tapped or long-pressed row; it is
     * read again when a result or a permission answer arrives.
     */
    private int index;

    private MListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        RecyclerView rv = findViewById(R.id.m_list);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setHasFixedSize(true);

        gameData = getSharedPreferences("game_data", MODE_PRIVATE);
        gson = new Gson();
        String jsonMarcianitos = gameData.getString("m_data", "");
        ArrayList<MarcianoData> marcianitos;

        // An empty string is the default when nothing has been saved yet, so an empty list is used
        // instead of parsing.
        if(jsonMarcianitos.isEmpty())
            marcianitos = new ArrayList<>();
        else {
            // The anonymous TypeToken subclass keeps the generic type at runtime, so Gson builds
            // MarcianoData elements.
            Type listType = new TypeToken<ArrayList<MarcianoData>>(){}.getType();
            marcianitos = gson.fromJson(jsonMarcianitos, listType);
        }
        // The adapter keeps this very list as its full list, so the activity and the adapter share
        // one set of objects.
        adapter = new MListAdapter(this, marcianitos);
        adapter.setOnClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                index = position;
                Intent dataIntent = new Intent(ListActivity.this, DataActivity.class);
                // The entry crosses over as JSON text, so DataActivity cannot change this object;
                // only the favourite flag comes back, in the result.
                dataIntent.putExtra("m_object", gson.toJson(adapter.getCurrentItem(position)));
                startActivityForResult(dataIntent, DATA_SCREEN);
            }

            @Override
            public boolean onLongClick(View view, final int position) {
                index = position;

                AlertDialog.Builder alert = new AlertDialog.Builder(ListActivity.this, R.style.MyDialogStyle);
                alert.setItems(getResources().getStringArray(R.array.m_options), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // i is the chosen row of R.array.m_options: 1 releases, 0 trades, and any
                        // other row does nothing.
                        if (i == 1) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(ListActivity.this, R.style.MyDialogStyle);

                            final String name = adapter.getCurrentItem(position).name;

                            dialog.setMessage(String.format(getResources().getString(R.string.release_confirmation), name));
                            dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The item comes out of the shown row and of both lists. The
                                    // adapter is told about it before saving so the row count
                                    // matches the data.
                                    adapter.removeCurrentItem(position);
                                    adapter.notifyItemRemoved(position);

                                    saveList();
                                    Toast.makeText(ListActivity.this,
                                            String.format(getResources().getString(R.string.m_released), name), Toast.LENGTH_SHORT).show();
                                }
                            });
                            dialog.setNegativeButton(android.R.string.no, null);
                            dialog.show();
                        }
                        else if (i == 0) {
                            // If any of the three permissions is missing, all three are requested,
                            // and the trade starts later in onRequestPermissionsResult using
                            // index.
                            if (ContextCompat.checkSelfPermission(ListActivity.this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(ListActivity.this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(ListActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(ListActivity.this,
                                            new String[] { Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_COARSE_LOCATION },
                                            MY_PERMISSIONS_REQUEST_BT);
                            }
                            else {
                                launchBTActivity(adapter.getCurrentItem(position));
                            }
                        }
                    }
                });
                alert.show();

                return true;
            }
        });
        rv.setAdapter(adapter);

        AdView mAdView = findViewById(R.id.adView2);
        mAdView.loadAd(new AdRequest.Builder().build());
    }

    private void launchBTActivity(MarcianoData marcianito) {
        Intent BTIntent = new Intent(ListActivity.this, TradeActivity.class);
        BTIntent.putExtra("m_object", gson.toJson(marcianito));
        // This index is the entry's place in the full list, found by identity because MarcianoData
        // has no equals. With [A, B, C] filtered to [A, C], long-pressing C at displayed position
        // 1 sends 2.
        BTIntent.putExtra("index", adapter.getUnfilteredInfo().indexOf(marcianito));
        startActivityForResult(BTIntent, BT_SCREEN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result code 20 with a non-null intent is acted on.
        if (requestCode == DATA_SCREEN && data != null) {
            if (resultCode == 20) {
                // The flag is set on the shared object, so both lists see it; the favourites are
                // then rebuilt, the row redrawn and the list saved.
                adapter.getCurrentItem(index).isFav = data.getBooleanExtra("is_fav", false);
                adapter.updateFilteredEntries();
                adapter.notifyItemChanged(index);
                saveList();
            }
        }
        else if(requestCode == BT_SCREEN && resultCode == 20) {
            // After a trade the list is reloaded from the stored JSON rather than patched, and
            // setItems refills the adapter's list in place, so any row may differ.
            String jsonMarcianitos = gameData.getString("m_data", "");
            ArrayList<MarcianoData> updatedMarcianitos;

            if(jsonMarcianitos.isEmpty())
                updatedMarcianitos = new ArrayList<>();
            else {
                Type listType = new TypeToken<ArrayList<MarcianoData>>(){}.getType();
                updatedMarcianitos = gson.fromJson(jsonMarcianitos, listType);
            }
            adapter.setItems(updatedMarcianitos);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Saves the full, unfiltered list as JSON under "m_data" and its size under "m_num"; both go
     * through one editor, and apply writes asynchronously.
     */
    private void saveList() {
        String jsonStr = gson.toJson(adapter.getUnfilteredInfo());
        SharedPreferences.Editor editor = gameData.edit();
        editor.putString("m_data", jsonStr).apply();
        editor.putInt("m_num", adapter.getUnfilteredInfo().size());
        editor.apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == MY_PERMISSIONS_REQUEST_BT) {
            // grantResults follows the request order (BLUETOOTH_ADMIN, BLUETOOTH,
            // ACCESS_COARSE_LOCATION), and all three must be granted to trade the row saved in
            // index.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                launchBTActivity(adapter.getCurrentItem(index));
            }
            else {
                Toast.makeText(this, R.string.bt_permission_declined, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void filterList(View view) {
        ImageView filter = (ImageView) view;

        // The icon shows the state after toggling: while all entries are shown, it becomes the
        // filled star because the next call switches to favourites only.
        if(adapter.isFiltered())
            filter.setImageDrawable(getResources().getDrawable(android.R.drawable.btn_star_big_off));
        else
            filter.setImageDrawable(getResources().getDrawable(android.R.drawable.btn_star_big_on));

        adapter.toggleFilter();
    }
}

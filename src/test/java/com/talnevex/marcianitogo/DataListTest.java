/*
 * Checks DataActivity and ListActivity against the game_data preferences, where m_data holds the
 * marcianitos as a Gson JSON list and m_num holds their count. save() writes both keys and saved()
 * reads the list back. The tests click views, answer dialogs taken from ShadowDialog and idle the
 * main looper so posted work and adapter updates run. A detail screen opened from the list returns
 * result code 20, which the tests hand back to ListActivity with receiveResult. The favourite
 * filter shows favourites only, so a row's position can differ from its index in the stored list.
 */
package com.talnevex.marcianitogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataListTest {
    private SharedPreferences gameData;

    @Before
    public void setUp() {
        gameData = RuntimeEnvironment.getApplication().getSharedPreferences("game_data", Context.MODE_PRIVATE);
    }

    @Test
    public void newCatchIsKeptWithItsNameAndFavourite() {
        // One stored record first, so the new catch must be appended at index 1.
        save(record("Zorg", false));
        // Extras as a fresh catch sends them: pc 45, real 30 and the MINI id.
        Intent caught = new Intent(RuntimeEnvironment.getApplication(), DataActivity.class)
                .putExtra("pc", 45).putExtra("real", 30).putExtra("id", Marcianito.ID.MINI);
        DataActivity activity = Robolectric.buildActivity(DataActivity.class, caught).setup().get();
        // Opening the screen for a catch stores it at once and raises the count from 1 to 2.
        assertEquals(2, gameData.getInt("m_num", 0));
        MarcianoData kept = saved().get(1);
        // A new catch gets the default name until it is renamed.
        assertEquals("Marcianito", kept.name);
        assertEquals(Marcianito.ID.MINI, kept.id);
        assertEquals(45, kept.pc);
        // A MINI gets a small body: under 10 in weight and under 1.2 in height.
        assertTrue(kept.weight < 10 && kept.height < 1.2f);
        assertEquals("HP 37/37", text(activity, R.id.hp_tv));
        assertEquals(activity.getString(R.string.type_bug), text(activity, R.id.type_tv));

        activity.findViewById(R.id.editButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rename dialog's EditText has no known id, so it is found by walking the dialog's
        // views.
        EditText input = findEditText((ViewGroup) dialog.getWindow().getDecorView());
        input.setText("Sir Marcianito the Twenty-First");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's work finish before the next clicks.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.favButton).performClick();
        // The back button closes the screen and saves the name and the favourite flag.
        activity.findViewById(R.id.back_button).performClick();

        assertTrue(activity.isFinishing());
        List<MarcianoData> list = saved();
        assertEquals(2, list.size());
        assertEquals("Zorg", list.get(0).name);
        assertEquals("Sir Marcianito the T", list.get(1).name); // 20 characters at most
        assertTrue(list.get(1).isFav);
    }

    @Test
    public void favouriteSetInTheDetailIsSavedAlsoWithTheFilterOn() {
        // Only Quax starts as a favourite.
        save(record("Zorg", false), record("Blip", false), record("Quax", true));
        ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.m_list);
        shadowOf(Looper.getMainLooper()).idle();
        // With the filter off, all three records are rows, in stored order.
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("Blip", text(row(rows, 1), R.id.name_tv));
        assertEquals("HP 25/25", text(row(rows, 1), R.id.hp_tv));

        openDetailAndToggleFavourite(list, rows, 1);
        // Blip's new favourite flag is written to its stored index 1.
        assertTrue(saved().get(1).isFav);

        list.findViewById(R.id.filter_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, rows.getAdapter().getItemCount()); // Blip and Quax
        // Under the filter, row 1 is Quax; clearing its flag must reach stored index 2, not index
        // 1.
        openDetailAndToggleFavourite(list, rows, 1);
        List<MarcianoData> kept = saved();
        assertTrue(kept.get(1).isFav);
        // Quax, at stored index 2, lost its flag while Blip kept its own.
        assertFalse(kept.get(2).isFav);
    }

    @Test
    public void releaseAndTradeTakeTheShownRecord() {
        // With Blip and Quax as favourites, the filter shows them as rows 0 and 1.
        save(record("Zorg", false), record("Blip", true), record("Quax", true));
        ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.m_list);
        list.findViewById(R.id.filter_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        chooseOption(rows, 0, 1); // release Blip
        AlertDialog confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
        // The release asks first; the positive button confirms it.
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(list.getString(R.string.m_released, "Blip"), ShadowToast.getTextOfLatestToast());
        // One row is left, the stored count drops to 2 and Quax moves to stored index 1.
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals(2, gameData.getInt("m_num", 0));
        assertEquals("Quax", saved().get(1).name);

        chooseOption(rows, 0, 0); // trade Quax, without the permissions
        // A refused Bluetooth permission request answers with the bt_permission_declined toast and
        // starts nothing.
        list.onRequestPermissionsResult(4, new String[]{Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(list.getString(R.string.bt_permission_declined), ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With the permissions granted, the same choice starts the trade screen at once.
        chooseOption(rows, 0, 0);
        Intent trade = shadowOf(list).getNextStartedActivity();
        assertEquals(TradeActivity.class.getName(), trade.getComponent().getClassName());
        // The index is Quax's place in the stored list (1), not its row under the filter (0).
        assertEquals(1, trade.getIntExtra("index", -1));
        // The record travels to the trade screen as Gson JSON.
        assertEquals("Quax", new Gson().fromJson(trade.getStringExtra("m_object"), MarcianoData.class).name);

        // A trade came back: the list is read again from game_data.
        save(record("Zorg", false), record("Traded", false));
        // Filter off again, so row 1 is the second stored record once the list reloads.
        list.findViewById(R.id.filter_button).performClick();
        // Result code 20 makes the list read game_data again.
        shadowOf(list).receiveResult(trade, 20, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Traded", text(row(rows, 1), R.id.name_tv));
    }

    @Test
    public void miniIconStandsOnTheRowBottom() {
        MarcianoData mini = record("Tiny", true);
        mini.id = Marcianito.ID.MINI;
        save(mini);
        ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.m_list);
        shadowOf(Looper.getMainLooper()).idle();
        assertStandsOnBottom(row(rows, 0).findViewById(R.id.m_icon)); // sized after it was bound
        list.findViewById(R.id.filter_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertStandsOnBottom(row(rows, 0).findViewById(R.id.m_icon)); // bound again once sized
    }

    /**
     * Reads the icon's private bounds: its bottom is the icon's height and its height is three
     * quarters of it, so a 100 px icon draws 75 px tall from 25 to 100.
     */
    private static void assertStandsOnBottom(MarcianoIcon icon) {
        RectF bounds = ReflectionHelpers.getField(icon, "bounds");
        assertEquals(icon.getHeight(), bounds.bottom, 0f);
        assertEquals((int) (icon.getHeight() * 0.75f), bounds.height(), 0f);
    }

    private void openDetailAndToggleFavourite(ListActivity list, RecyclerView rows, int position) {
        // A row click starts DataActivity; Robolectric does not launch it, so the test builds it
        // from the recorded intent.
        row(rows, position).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        DataActivity data = Robolectric.buildActivity(DataActivity.class, detail).setup().get();
        // A record opened from the list can't be renamed and has no back button.
        assertEquals(View.GONE, data.findViewById(R.id.editButton).getVisibility());
        assertEquals(View.GONE, data.findViewById(R.id.back_button).getVisibility());
        data.findViewById(R.id.favButton).performClick();
        // Leaving with the system back key sets result code 20 and finishes the screen.
        data.onBackPressed();
        assertTrue(data.isFinishing());
        assertEquals(20, shadowOf(data).getResultCode());
        // Passes the detail's own result intent to the list, as the system would.
        shadowOf(list).receiveResult(detail, 20, shadowOf(data).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void chooseOption(RecyclerView rows, int position, int option) {
        // A long click opens the options dialog; option is the position of the item tapped in it.
        row(rows, position).performLongClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(null, option, option);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(RecyclerView rows, int position) {
        // Position is the adapter position, so under the filter it counts favourites only; the
        // holder must already be laid out.
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static EditText findEditText(ViewGroup group) {
        // Searches depth first and returns the first EditText found, or null when there is none.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText) return (EditText) child;
            EditText found = child instanceof ViewGroup ? findEditText((ViewGroup) child) : null;
            if (found != null) return found;
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        // Looks the id up in the whole window, dialogs aside.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static MarcianoData record(String name, boolean isFav) {
        // Every record has the same numbers and differs only in name and favourite flag.
        return new MarcianoData(name, 0, 20, 30, 35f, 1.6f, isFav, true);
    }

    private void save(MarcianoData... records) {
        // commit writes at once, so a screen built next reads both keys; m_num always equals the
        // list length.
        gameData.edit().putString("m_data", new Gson().toJson(Arrays.asList(records)))
                .putInt("m_num", records.length).commit();
    }

    private List<MarcianoData> saved() {
        return new Gson().fromJson(gameData.getString("m_data", ""), new TypeToken<ArrayList<MarcianoData>>(){}.getType());
    }
}

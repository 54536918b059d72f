/*
 * Shows one captured creature's details in one of two modes, chosen by the launching intent's
 * extras. When "m_object" carries a JSON MarcianoData, that record is shown read-only with the
 * edit and back buttons hidden, and on back the favourite flag goes to the caller with result code
 * 20 if it changed. Otherwise a new record is built from the "pc", "real" and "id" extras plus a
 * sampled weight, height and gender, added to the end of the JSON list under "m_data" in the
 * "game_data" preferences, and saved at once. Rename and favourite taps set changesMade, and
 * continueAction then rewrites that last entry before finishing.
 */
package com.talnevex.marcianitogo;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.apache.commons.math3.distribution.NormalDistribution;

public class DataActivity extends AppCompatActivity {

    /**
     * Source of the saved name: the rename dialog writes here first and continueAction reads it
     * back.
     */
    private TextView nameTV;
    private MarcianoView marcianoView;
    /**
     * Seeded from the record in read-only mode and false for a new capture; makeFav toggles it.
     */
    private boolean isFav = false;
    /**
     * Set by a rename or a favourite tap. It gates both the rewrite in continueAction and the
     * result sent in onBackPressed.
     */
    private boolean changesMade = false;
    /**
     * True when the record arrived as JSON; onBackPressed then may return a result instead of the
     * default back.
     */
    private boolean readOnlyMode = false;
    /**
     * Assigned only in the new-record path, which is the path that calls saveData.
     */
    private SharedPreferences gameData; //SharedPreferences to persist app data
    /**
     * The whole stored list, loaded only in the new-record path. The new capture is its last
     * element, which continueAction relies on.
     */
    private ArrayList<MarcianoData> infoList;
    /**
     * Shared by the JSON parsing in onCreate and by saveData.
     */
    private Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data);

        TextView weightTV = findViewById(R.id.tv_weight);
        TextView heightTV = findViewById(R.id.tv_height);
        ImageView typeIV = findViewById(R.id.type_iv);
        TextView typeTV = findViewById(R.id.type_tv);
        nameTV = findViewById(R.id.name_tv);
        TextView hpTV = findViewById(R.id.hp_tv);
        TextView realTV = findViewById(R.id.real_tv);
        TextView pcTV = findViewById(R.id.pc_tv);
        marcianoView = findViewById(R.id.m_view);
        ImageView genderIV = findViewById(R.id.gender_iv);

        int pc, real, id, hp;
        float weight, height;
        boolean isMale;

        // With no extras no creature data is shown; only the background and the ad are set up
        // below.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // The empty default selects the new-record path.
            String json = b.getString("m_object", "");
            MarcianoData data;
            if (!json.isEmpty()) {
                readOnlyMode = true;
                gson = new Gson();
                data = gson.fromJson(json,
                        new TypeToken<MarcianoData>() {
                        }.getType());
                pc = data.pc;
                real = data.real;
                isMale = data.isMale;

                ImageButton editButton = findViewById(R.id.editButton);
                ImageButton backButton = findViewById(R.id.back_button);
                // Hiding these buttons leaves the system back, handled in onBackPressed, as the
                // way out in this mode.
                editButton.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);

                ImageButton favButton = findViewById(R.id.favButton);
                // The star starts from the stored flag, so makeFav toggles from the right state.
                if (data.isFav) {
                    favButton.setImageDrawable(getResources().getDrawable(android.R.drawable.btn_star_big_on));
                } else {
                    favButton.setImageDrawable(getResources().getDrawable(android.R.drawable.btn_star_big_off));
                }
                isFav = data.isFav;
            } else {
                pc = b.getInt("pc");
                real = b.getInt("real");
                id = b.getInt("id");
                // Weight has mean 35.5 kg and SD 1.25, so about 95% of samples fall between 33 and
                // 38 kg; height has mean 1.6 m and SD 0.025, so about 95% fall between 1.55 and
                // 1.65 m.
                NormalDistribution normDistributionWeight = new NormalDistribution(35.5, 1.25);
                NormalDistribution normDistributionHeight = new NormalDistribution(1.6f, 0.025f);
                weight = (float) normDistributionWeight.sample();
                height = (float) normDistributionHeight.sample();

                // MINI is shrunk, as in GameView's drawing: 36 kg becomes 4.5 kg and 1.6 m
                // becomes 0.8 m.
                if (id == Marcianito.ID.MINI) {
                    weight = weight / 8f;
                    height = height / 2f;
                }

                //Male 75% of the time
                isMale = Math.random() <= 0.75;


                // An empty "m_data" means nothing is stored yet, so a new list is started.
                gameData = getSharedPreferences("game_data", MODE_PRIVATE);
                gson = new Gson();
                String infoJson = gameData.getString("m_data", "");
                if (infoJson.isEmpty()) {
                    infoList = new ArrayList<>();
                } else {
                    infoList = gson.fromJson(infoJson,
                            new TypeToken<ArrayList<MarcianoData>>() {
                            }.getType());
                }
                // Stored with the default name and no favourite, and saved right away, so the
                // capture is kept even if the screen is closed with back instead of
                // continueAction.
                data = new MarcianoData("Marcianito", id, pc, real, weight, height, false, isMale);
                infoList.add(data);
                saveData();
            }
            //HP is the average of PC and real
            hp = (pc+real)/2;

            // From here on the fields come from data, which is the parsed record or the one just
            // built, so both modes use the same display code.
            nameTV.setText(data.name);
            if (isMale) {
                genderIV.setImageDrawable(getResources().getDrawable(R.drawable.ic_male));
            } else {
                genderIV.setImageDrawable(getResources().getDrawable(R.drawable.ic_female));
            }
            // hp is passed twice to the hp_text format; with pc 150 and real 45, the integer
            // average gives 195 / 2 = 97 for both.
            hpTV.setText(String.format(getResources().getString(R.string.hp_text), hp, hp));
            realTV.setText(data.real + "% real");
            pcTV.setText("PC" + data.pc);
            // The same id picks the type label and the creature that marcianoView draws.
            setInfoByID(typeTV, typeIV, data.id);
            marcianoView.setMarcianitoID(data.id);
            // Rounded to two decimals, so 35.4823 shows as "35.48 Kg"; the decimal separator
            // follows the device's default locale.
            weightTV.setText(String.format("%.2f Kg", data.weight));
            heightTV.setText(String.format("%.2f m", data.height));
        }

        // The background bitmap gets rounded corners of corner_radius pixels.
        ImageView imageView = findViewById(R.id.space_bg_iv);
        Bitmap spaceBackground = BitmapFactory.decodeResource(getResources(),
                R.drawable.space_background);
        RoundedBitmapDrawable dr =
                RoundedBitmapDrawableFactory.create(getResources(), spaceBackground);
        dr.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.corner_radius));
        imageView.setImageDrawable(dr);

        marcianoView.setZOrderOnTop(true);     // necessary to make transparent Surface View
        // Together with the z-order above, the surface's cleared pixels stay transparent, so the
        // background image shows around the creature.
        marcianoView.getHolder().setFormat(PixelFormat.TRANSPARENT);

        //Loading ads
        AdView mAdView = findViewById(R.id.adView);
        mAdView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * A result is sent only when a read-only record was changed: code 20 with "is_fav". In any
     * other case the default back runs and no result is set, so the caller sees RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        if (readOnlyMode && changesMade) {
            Intent intent = new Intent();
            intent.putExtra("is_fav", isFav);
            setResult(20, intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Writes the full list as JSON under "m_data" and its size under "m_num". It needs gameData
     * and gson, which only the new-record path assigns.
     */
    private void saveData() {
        String json = gson.toJson(infoList);
        SharedPreferences.Editor editor = gameData.edit();
        editor.putString("m_data", json).apply();
        editor.putInt("m_num", infoList.size());
        editor.apply();
    }

    /**
     * Releases the creature view's resources once the activity goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        marcianoView.dispose();          // clean up to avoid leaking
    }

    /**
     * On continue, if anything changed, the last list entry, which is the capture added in
     * onCreate, takes the name shown in nameTV and the current isFav, and the list is saved. The
     * activity finishes either way. With three stored entries, index 2 is the one rewritten.
     */
    public void continueAction(View v) {
        if (changesMade) {
            String name = nameTV.getText().toString();
            // Removing and re-adding the last entry keeps it at the same index.
            MarcianoData data = infoList.remove(infoList.size() - 1);
            data.name = name;
            data.isFav = isFav;
            infoList.add(data);
            saveData();
        }
        finish();
    }

    /**
     * SILVER and DIAMOND share the rock icon and text, and GHOST and NEGATIVE share ghost. Any
     * other id leaves both views unchanged.
     */
    private void setInfoByID(TextView typeTV, ImageView typeIV, int id) {
        switch (id) {
            case Marcianito.ID.NORMAL:
                typeIV.setImageDrawable(getResources().getDrawable(R.drawable.type_0));
                typeTV.setText(R.string.type_normal);
                break;
            case Marcianito.ID.GOLDEN:
                typeIV.setImageDrawable(getResources().getDrawable(R.drawable.type_1));
                typeTV.setText(R.string.type_electric);
                break;
            case Marcianito.ID.MINI:
                typeIV.setImageDrawable(getResources().getDrawable(R.drawable.type_2));
                typeTV.setText(R.string.type_bug);
                break;
            case Marcianito.ID.SILVER:
            case Marcianito.ID.DIAMOND:
                // type_15 breaks the rising drawable numbers from type_0 that the other cases
                // follow.
                typeIV.setImageDrawable(getResources().getDrawable(R.drawable.type_15));
                typeTV.setText(R.string.type_rock);
                break;
            case Marcianito.ID.RED:
                typeIV.setImageDrawable(getResources().getDrawable(R.drawable.type_4));
                typeTV.setText(R.string.type_fire);
                break;
            case Marcianito.ID.SHADOW:
                typeIV.setImageDrawable(getResources().getDrawable(R.drawable.type_5));
                typeTV.setText(R.string.type_dark);
                break;
            case Marcianito.ID.GHOST:
            case Marcianito.ID.NEGATIVE:
                typeIV.setImageDrawable(getResources().getDrawable(R.drawable.type_6));
                typeTV.setText(R.string.type_ghost);
                break;
            case Marcianito.ID.FROZEN:
                typeIV.setImageDrawable(getResources().getDrawable(R.drawable.type_7));
                typeTV.setText(R.string.type_ice);
                break;
            case Marcianito.ID.PINK:
                typeIV.setImageDrawable(getResources().getDrawable(R.drawable.type_8));
                typeTV.setText(R.string.type_psychic);
                break;
            case Marcianito.ID.POISON:
                typeIV.setImageDrawable(getResources().getDrawable(R.drawable.type_9));
                typeTV.setText(R.string.type_poison);
                break;
            case Marcianito.ID.FAIRY:
                typeIV.setImageDrawable(getResources().getDrawable(R.drawable.type_10));
                typeTV.setText(R.string.type_fairy);
                break;
            case Marcianito.ID.AQUA:
                typeIV.setImageDrawable(getResources().getDrawable(R.drawable.type_11));
                typeTV.setText(R.string.type_water);
                break;
            case Marcianito.ID.DELUXE:
                typeIV.setImageDrawable(getResources().getDrawable(R.drawable.type_12));
                typeTV.setText(R.string.type_dragon);
                break;
            case Marcianito.ID.DIRT:
                typeIV.setImageDrawable(getResources().getDrawable(R.drawable.type_13));
                typeTV.setText(R.string.type_dirt);
                break;
            case Marcianito.ID.GRASS:
                typeIV.setImageDrawable(getResources().getDrawable(R.drawable.type_14));
                typeTV.setText(R.string.type_grass);
                break;
        }
    }

    // --------------------------------------------------------------------------------------
    // Button events
    // --------------------------------------------------------------------------------------
    public void makeFav(View v) {
        ImageButton b = (ImageButton) v;
        if (isFav) {
            b.setImageDrawable(getResources().getDrawable(android.R.drawable.btn_star_big_off));
            isFav = false;
        } else {
            b.setImageDrawable(getResources().getDrawable(android.R.drawable.btn_star_big_on));
            isFav = true;
            Toast.makeText(DataActivity.this, R.string.added_to_fav, Toast.LENGTH_SHORT).show();
        }
        // Set rather than flipped, so a favourite tap after a rename keeps that change too.
        changesMade = true;
    }

    /**
     * Opens a nickname dialog filled with the current name. Nothing is saved here; a confirmed
     * name only changes nameTV and marks changesMade for continueAction.
     */
    public void editName(View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.MyDialogStyle);
        alert.setMessage(R.string.set_nickname);

        final EditText input = new EditText(DataActivity.this);
        input.setText(nameTV.getText().toString());
        // Posted so the cursor moves to the end of the prefilled name after the field has been set
        // up.
        input.post(new Runnable() {
            public void run() {
                input.setSelection(input.getText().length());
            }
        });
        // Typed names are capped at 20 characters and kept to one line.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        input.setSingleLine();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin_top_bottom);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin_left_right);
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin_top_bottom);
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin_left_right);
        // The wrapper gives the field a LinearLayout parent, so the margins in params take effect
        // inside the dialog.
        LinearLayout lay = new LinearLayout(DataActivity.this);
        input.setLayoutParams(params);
        lay.addView(input);
        alert.setView(lay);
        alert.setIcon(android.R.drawable.ic_menu_edit);
        // Any text is accepted, including an empty name.
        alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String nameString = input.getText().toString();
                nameTV.setText(nameString);
                changesMade = true;
            }
        });

        // No listener is given, so cancelling just closes the dialog and leaves the name
        // unchanged.
        alert.setNegativeButton(android.R.string.no, null);
        alert.show();
    }
}

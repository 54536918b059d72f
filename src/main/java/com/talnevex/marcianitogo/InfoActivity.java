package com.talnevex.marcianitogo;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Builds the instructions from lore_1..lore_5, putting an icon between each part.
 */
public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        TextView instructionsTV = findViewById(R.id.instructions_tv);

// Initialize a new SpannableStringBuilder instance
        SpannableStringBuilder ssb = new SpannableStringBuilder(getString(R.string.lore_1));

// Initialize an ImageSpan instance
        ImageSpan imageSpan = new ImageSpan(this, R.drawable.baseline_wifi_white_36);
        // Replace the last character of the text with the image
        ssb.setSpan(imageSpan, ssb.length() - 1, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

// Append the next part of the text
        ssb.append(getString(R.string.lore_2));

        // Bounds must be set because ImageSpan draws a given Drawable at its own bounds.
        Drawable drawable = this.getResources().getDrawable(R.drawable.radar_point);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        ImageSpan ip = new ImageSpan(drawable);
        ssb.setSpan(ip, ssb.length() - 1, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

// Append the next part of the text
        ssb.append(getString(R.string.lore_3));

        // The resource-based ImageSpan sizes the icon itself, so no bounds are set here.
        ssb.setSpan(new ImageSpan(this, R.mipmap.ic_launcher), ssb.length() - 1, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

// Append the next part of the text
        ssb.append(getString(R.string.lore_4));


// Get the drawable resource instance
        drawable.mutate();
        // A fresh copy is tinted yellow; the earlier mutate() gives the first span its own state.
        drawable = this.getResources().getDrawable(R.drawable.radar_point);
        // Set the bounds for full image drawable
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_IN);
        // Set an image span
        ssb.setSpan(new ImageSpan(drawable), ssb.length() - 1, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

// Append the last part of the text
        ssb.append(getString(R.string.lore_5));

// Display the SpannableStringBuilder text on text view
        instructionsTV.setText(ssb);
    }
}

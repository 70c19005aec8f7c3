/*
 * Displays the record card layout as a plain AppCompatActivity, with no data, listeners or state
 * of its own.
 */
package com.caldanex.pencilenglish.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.caldanex.pencilenglish.R;

public class RecordCardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_card_layout);
    }
}

/*
 * Hosts ConversationFragment in the content view and offers back presses to it first.
 */
package com.helpshift.support.view;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** Shows the support conversation. */
public class ConversationActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, and adding it again would duplicate it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new ConversationFragment()).commitNow();
        }
    }

    @Override
    public void onBackPressed() {
        ConversationFragment conversation = (ConversationFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The activity handles back only when the fragment had no expanded picker to collapse.
        if (!conversation.collapsePickerIfExpanded()) {
            super.onBackPressed();
        }
    }
}

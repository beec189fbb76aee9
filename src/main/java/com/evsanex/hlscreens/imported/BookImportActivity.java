/*
 * Takes the file path from the incoming intent and records it as an imported book. It then opens
 * that file in the reading screen and finishes itself, so no screen of its own stays behind.
 */
package com.evsanex.hlscreens.imported;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evsanex.hlscreens.reading.ReadingActivity;

import java.io.File;

public class BookImportActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File file = new File(getIntent().getData().getPath());
        new ImportedBooksManager().storeBook(file);
        startActivity(ReadingActivity.createIntent(this, file));
        finish();
    }
}

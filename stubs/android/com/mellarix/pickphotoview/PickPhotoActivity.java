// Stand-in for the PickPhotoView library (com.mellarix.pickphotoview): the picker screen. It lists
// the .jpg/.jpeg/.png files under the shared Pictures and DCIM folders, lets the user tick up to
// the pick size and returns their absolute paths under PickConfig.INTENT_IMG_LIST_SELECT.
package com.mellarix.pickphotoview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mellarix.pickphotoview.util.PickConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class PickPhotoActivity extends Activity {

    static final String EXTRA_PICK_SIZE = "pick_photo_size";

    private final ArrayList<String> paths = new ArrayList<>();
    private ListView listView;
    private Button confirmButton;
    private int pickSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pickSize = Math.max(1, getIntent().getIntExtra(EXTRA_PICK_SIZE, 1));
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        Collections.sort(paths);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        confirmButton = new Button(this);
        confirmButton.setOnClickListener(v -> confirm());
        root.addView(confirmButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView empty = new TextView(this);
        // Rows show file paths as text rather than thumbnails; the library's picker is a photo
        // grid with spanCount columns and an optional camera cell.
        empty.setText("没有找到图片");
        root.addView(empty, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        listView = new ListView(this);
        listView.setChoiceMode(pickSize == 1 ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, paths));
        listView.setEmptyView(empty);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // A tick beyond the pick size is taken back.
            if (listView.getCheckedItemCount() > pickSize) {
                listView.setItemChecked(position, false);
                Toast.makeText(this, "最多选择" + pickSize + "张", Toast.LENGTH_SHORT).show();
            }
            updateConfirmText();
        });
        root.addView(listView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        updateConfirmText();
        setContentView(root);
    }

    /** Adds the image files under dir, recursively, skipping hidden files and folders. */
    private void collect(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (name.startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                collect(file);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                paths.add(file.getAbsolutePath());
            }
        }
    }

    private void updateConfirmText() {
        confirmButton.setText("确定 (" + listView.getCheckedItemCount() + "/" + pickSize + ")");
    }

    private void confirm() {
        ArrayList<String> selected = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < paths.size(); i++) {
            if (checked.get(i)) {
                selected.add(paths.get(i));
            }
        }
        Intent data = new Intent();
        data.putExtra(PickConfig.INTENT_IMG_LIST_SELECT, selected);
        setResult(RESULT_OK, data);
        finish();
    }
}

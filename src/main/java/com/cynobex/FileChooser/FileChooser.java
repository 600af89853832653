/*
 * Browses external storage one folder at a time. show rebuilds the list for a folder, and a tap
 * either descends into a folder or returns the chosen file's path. The three protected name
 * methods let a subclass reuse the whole flow under other extra and config names.
 * Update.fileChoosing is true from onCreate until onDestroy.
 */
package com.cynobex.FileChooser;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cynobex.Fragment.Update;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the folders and the files with the requested endings, from external storage down. A
 * tapped file is returned, and remembered in the config file that Update reads back.
 */
public class FileChooser extends ListActivity {
    private File root;
    private List<String> extensions;
    /**
     * Parallel to the names shown in the list, so a tapped position indexes its File here.
     */
    private final List<File> entries = new ArrayList<File>();

    protected String extensionsExtra() {
        return "filterFileExtension";
    }

    protected String resultExtra() {
        return "fileSelected";
    }

    protected String configSuffix() {
        return "_fc1.config";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Update.fileChoosing = true;
        extensions = getIntent().getStringArrayListExtra(extensionsExtra());
        // The storage root is also the upper limit: no parent entry is offered there.
        root = Environment.getExternalStorageDirectory();
        show(root);
    }

    private void show(File folder) {
        setTitle(folder.getPath());
        entries.clear();
        List<String> names = new ArrayList<String>();
        // Outside the root, the first row is "..", which maps to the parent folder.
        if (!folder.equals(root)) {
            entries.add(folder.getParentFile());
            names.add("..");
        }
        // listFiles returns null when the folder can't be read, and then only the ".." row
        // remains.
        File[] children = folder.listFiles();
        if (children != null) {
            // One sort serves both passes, so folders come first and files after, each group in
            // sorted order.
            Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory()) {
                    entries.add(child);
                    names.add(child.getName() + "/");
                }
            }
            for (File child : children) {
                if (child.isFile() && accepted(child.getName())) {
                    entries.add(child);
                    names.add(child.getName());
                }
            }
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    private boolean accepted(String name) {
        // Without the extension extra every file is shown. Matching is a case-sensitive suffix
        // test, e.g. ".bin" accepts "fw.bin" but not "fw.BIN".
        if (extensions == null) {
            return true;
        }
        for (String extension : extensions) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File chosen = entries.get(position);
        if (chosen.isDirectory()) {
            show(chosen);
            return;
        }
        try {
            // Writes the path and a newline to a file in the app's external files folder, named
            // from Update.OTAmode; if OTAmode is 1, the name is "FLOW1_fc1.config". A failed write
            // is only printed, and the result is returned anyway.
            FileWriter writer = new FileWriter(new File(getExternalFilesDir(null),
                    "FLOW" + Update.OTAmode + configSuffix()));
            writer.write(chosen.getPath() + "\n");
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setResult(RESULT_OK, new Intent().putExtra(resultExtra(), chosen.getPath()));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Update.fileChoosing = false;
    }
}

/*
 * Lets the user browse external storage as a list, starting at its root, and collect supported
 * files to add. fill turns a directory into ExplorerItems: folders first, then supported files,
 * each group sorted, with a parent entry on top. Tapping a folder or the parent entry refills the
 * list, while the adapter's add buttons queue file paths into pathToAdd. Pressing back returns
 * those paths as the result when any were queued.
 */
package com.prilevik.mfplayer.browser;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.prilevik.mfplayer.R;
import com.prilevik.mfplayer.misc.Constant;
import com.prilevik.mfplayer.misc.Tools;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FileChooser extends ListActivity {

    private File currentDir;
    private FileArrayAdapter adapter;
    /**
     * Created once in onCreate and handed to each new adapter, so queued paths survive moving
     * between folders.
     */
    private ArrayList<String> pathToAdd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Tools.Log("onCreate", this, Log.INFO);
        super.onCreate(savedInstanceState);

        pathToAdd = new ArrayList<>();

        currentDir = new File(Environment.getExternalStorageDirectory().toString());
        fill(currentDir);
    }


    private void fill(File f) {
        Tools.Log("fill", this, Log.INFO);
        File[] dirs = f.listFiles();
        // A name of length zero, as for the filesystem root, is shown in the title as a double
        // quote.
        this.setTitle(getResources().getText(R.string.txt_current_dir) + " :" + (f.getName().length() == 0 ? "\"" : f.getName()));
        List<ExplorerItem> dir = new ArrayList<>();
        List<ExplorerItem> fls = new ArrayList<>();
        // If listFiles returned null, the loop throws and the catch leaves both lists empty, so at
        // most the parent entry is shown.
        try {
            for (File ff : dirs) {
                Date lastModDate = new Date(ff.lastModified());
                String formattedDate = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(lastModDate);
                if (ff.isDirectory()) {

                    File[] children = ff.listFiles();
                    int itemCount = 0;
                    if (children != null) {
                        itemCount = children.length;
                    }
                    String num_item = String.valueOf(itemCount);
                    // Builds the count label; for example, 1 gives "1 item" and 3 gives "3 items".
                    if (itemCount == 1) num_item = num_item + " item";
                    else num_item = num_item + " items";
                    dir.add(new ExplorerItem(ff.getName(), num_item, formattedDate, ff.getAbsolutePath(), "directory_icon"));
                } else {
                    //only add supported files
                    if(Tools.supportedTypes.contains(Tools.getFileExt(ff.getName()))) {
                        fls.add(new ExplorerItem(ff.getName(), Tools.humanReadableByteCount(ff.length()), formattedDate, ff.getAbsolutePath(), "ic_music_icon"));
                    }
                }
            }
        } catch (Exception e) {
            Tools.Log("Error in method Fill", this, Log.ERROR);
            e.printStackTrace();
        }
        Collections.sort(dir);
        Collections.sort(fls);
        dir.addAll(fls);
        // Every folder not named sdcard gets a ".." entry at the top pointing to f.getParent().
        // For the root that parent is null, and tapping the entry makes new File throw, which the
        // catch in onListItemClick logs.
        if (!f.getName().equalsIgnoreCase("sdcard"))
            dir.add(0, new ExplorerItem("..", getResources().getText(R.string.txt_parent_dir).toString(), "", f.getParent(), "directory_up"));

        adapter = new FileArrayAdapter(FileChooser.this, R.layout.explorerrow, dir, pathToAdd);
        this.setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Tools.Log("onListItemClick", this, Log.INFO);
        super.onListItemClick(l, v, position, id);
        ExplorerItem o = adapter.getItem(position);
        // Navigation is chosen by the image name set in fill, so only folder and parent entries
        // react here; file rows respond only through their add button.
        if (o.getImage().equalsIgnoreCase("directory_icon") || o.getImage().equalsIgnoreCase("directory_up")) {

            try {
                currentDir = new File(o.getPath());
                fill(currentDir);
            } catch (Exception e) {
                Tools.Log("onListItemClick", this, Log.ERROR);
                e.printStackTrace();
            }
        }

    }
    @Override
    public void onBackPressed(){

        Tools.Log("onBackPressed", this, Log.INFO);


        // With nothing queued, back behaves normally and no result is set.
        if(pathToAdd.size() > 0) {
            Intent out = new Intent();
            out.putStringArrayListExtra(Constant.SELECTED_FILES, pathToAdd);

            Tools.Log(pathToAdd.size() + " added", this, Log.INFO);

            setResult(RESULT_OK, out);
            finish();
        }
        else {
            super.onBackPressed();
        }
    }
}

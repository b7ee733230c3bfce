/*
 * Renders ExplorerItem rows for the file browser list and lets the user queue files in a shared
 * path list. Each row shows the item's icon, name, data and date. When the item's menu is enabled,
 * an add button appends the item's path to pathToAdd, or for a directory, the supported files
 * directly inside it. That list is the one passed in by the owning screen, so additions made here
 * are visible to it without any callback.
 */
package com.prilevik.mfplayer.browser;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.prilevik.mfplayer.R;
import com.prilevik.mfplayer.misc.Tools;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class FileArrayAdapter extends ArrayAdapter<ExplorerItem> {

    private Context context;
    private int id;
    private List<ExplorerItem> items;
    /**
     * Shared with the caller and appended to on every add click; duplicates are not filtered.
     */
    private List<String> pathToAdd;

    FileArrayAdapter(Context context, int textViewResourceId, List<ExplorerItem> objects, List<String> pathToAdd) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.id = textViewResourceId;
        this.items = objects;
        this.pathToAdd = pathToAdd;
    }

    /**
     * Reads from the same list given to the constructor, so it matches getView's lookups by
     * position.
     */
    @Override
    public ExplorerItem getItem(int i) {
        return items.get(i);
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        View v = convertView;
        // Recycled rows are reused as they are, so both branches below reset the add button's
        // image and listener, and a previous item's state doesn't linger.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (vi != null) {
                v = vi.inflate(id, null);
            }
        }

        final ExplorerItem o = items.get(position);
        if (o != null) {
            TextView t1 = v.findViewById(R.id.textViewSetting2);
            TextView t2 = v.findViewById(R.id.TextView02);
            TextView t3 = v.findViewById(R.id.TextViewDate);
            ImageView img = v.findViewById(R.id.fd_Icon1);

            Drawable dwb = context.getResources().getDrawable(o.getImgId());
            img.setImageDrawable(dwb);

            if(!o.isMenuEnabled()){
                ImageView addButton = v.findViewById(R.id.addButton);
                // Disabled rows get the drawable named blank, resolved by name at run time, and
                // lose any click listener left over from recycling.
                int id = context.getResources().getIdentifier("drawable/blank", null, context.getPackageName());
                Drawable dw = context.getResources().getDrawable(id);
                addButton.setImageDrawable(dw);
                addButton.setOnClickListener(null);
            }else{
                ImageView addButton = v.findViewById(R.id.addButton);
                Drawable dw = context.getResources().getDrawable(R.drawable.ic_action_add);
                addButton.setImageDrawable(dw);
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {

                        ExplorerItem tmpItem = getItem(position);

                        if(tmpItem != null) {
                            String path = tmpItem.getPath();

                            File tmp = new File(path);
                            // Directories are scanned one level only: each direct child whose
                            // lowercased extension is in Tools.supportedTypes is added, and
                            // children are not searched recursively. A plain file's path is added
                            // as it is, without an extension check.
                            if(tmp.isDirectory()){
                                // add every supported file of the directory
                                File[] tmpFiles = tmp.listFiles();
                                if (tmpFiles != null) {
                                    for (File tmpFile : tmpFiles){
                                        if(Tools.supportedTypes.contains(Tools.getFileExt(tmpFile.getAbsolutePath()).toLowerCase(Locale.FRANCE)))
                                            pathToAdd.add(tmpFile.getAbsolutePath());
                                    }
                                }
                            }else if(tmp.isFile()){
                                pathToAdd.add(path);
                            }
                        }


                        // The toast appears even when the item is null or no file matched.
                        String msg = context.getResources().getString(R.string.added);
                        Toast.makeText(arg0.getContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            if (t1 != null) {
                t1.setText(o.getName());
            }

            //set other params
            if (t2 != null) {
                t2.setText(o.getData());
            }

            if (t3 != null) {
                t3.setText(o.getDate());
            }
        }
        return v;
    }
}

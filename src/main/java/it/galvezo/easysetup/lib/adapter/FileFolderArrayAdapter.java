/*
 * Renders FileFolder entries as list rows, each an icon picked from the entry's type beside its
 * label. getView inflates a row only when none is recycled and caches its two child views in a
 * ViewHolder set as the row's tag, so reused rows skip the view lookups; getIconResource chooses
 * the drawable for each type.
 */
package it.galvezo.easysetup.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.lib.FileFolder;

import java.util.ArrayList;

/**
 * Shows each FileFolder as an icon for its type followed by its label.
 */
public class FileFolderArrayAdapter extends ArrayAdapter<FileFolder> {

    private static class ViewHolder {
        ImageView icon;
        TextView name;
    }

    public FileFolderArrayAdapter(Context context, ArrayList<FileFolder> objects) {
        super(context, R.layout.item_list_file_folder, objects);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;

        // Inflated with attachToRoot false because the list view attaches the row itself.
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.item_list_file_folder, parent, false);

            holder = new ViewHolder();
            holder.icon = (ImageView) v.findViewById(R.id.imgIcon);
            holder.name = (TextView) v.findViewById(R.id.txtName);

            v.setTag(holder);
        } else {
            // Every row this adapter inflates gets a ViewHolder tag, so the cast holds for
            // recycled rows.
            holder = (ViewHolder) v.getTag();
        }

        FileFolder fileFolder = getItem(position);

        holder.name.setText(fileFolder.getLabel());
        holder.icon.setImageResource(getIconResource(fileFolder.getType()));

        return v;
    }

    private int getIconResource(FileFolder.Type type) {
        switch (type) {
            case FILE:
                return R.drawable.ico32_file;
            case STORAGE_INTERNAL:
                return R.drawable.ico32_storage_internal;
            case STORAGE_EXTERNAL:
                return R.drawable.ico32_storage_external;
            // FOLDER and any type without its own case share the folder icon.
            case FOLDER:
            default:
                return R.drawable.ico32_folder;
        }
    }
}

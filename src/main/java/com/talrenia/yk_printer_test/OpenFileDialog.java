/*
 * createDialog makes a plain dialog whose whole content is a FileSelectView. The view keeps the
 * shown folder in mPath and builds a new adapter after each move. When a file is clicked, it
 * dismisses the dialog and then calls back. Closing the dialog without picking a file makes no
 * callback.
 */
package com.talrenia.yk_printer_test;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A dialog that browses folders from /sdcard/ and lists the files whose suffix is in the list
 * (";"-separated, such as ".bin;"). Picking a file hands its path to the callback under "path".
 * The images map gives each row's icon: "/sdcard/" the root row, ".." the parent, "." a folder,
 * a suffix without its dot a file of that kind, "" any other file.
 */
public class OpenFileDialog {
    public static final String ROOT = "/sdcard/";
    public static final String PARENT = "..";

    public interface CallbackBundle {
        void callback(Bundle bundle);
    }

    public static Dialog createDialog(int id, Context context, String title, CallbackBundle callback,
                                      String suffixes, Map<String, Integer> images) {
        Dialog dialog = new Dialog(context);
        dialog.setTitle(title);
        dialog.setContentView(new FileSelectView(context, dialog, callback, suffixes, images));
        return dialog;
    }

    static class FileSelectView extends ListView implements AdapterView.OnItemClickListener {
        private final Dialog mDialog;
        private final CallbackBundle mCallback;
        private final List<String> mSuffixes;
        private final Map<String, Integer> mImages;
        /**
         * The folder being listed; it starts at ROOT and only onItemClick changes it.
         */
        private String mPath = ROOT;

        FileSelectView(Context context, Dialog dialog, CallbackBundle callback, String suffixes,
                       Map<String, Integer> images) {
            super(context);
            mDialog = dialog;
            mCallback = callback;
            // Suffixes are lowercased and keep their dot, so ".BIN;.txt" matches both "a.bin" and
            // "b.TXT". split drops the empty piece after a trailing ";".
            mSuffixes = Arrays.asList(suffixes.toLowerCase().split(";"));
            mImages = images;
            setOnItemClickListener(this);
            refresh();
        }

        private void refresh() {
            // The root and parent rows always come first, even when the folder is the root.
            final List<String> names = new ArrayList<>(Arrays.asList(ROOT, PARENT));
            List<String> files = new ArrayList<>();
            // listFiles is null for a missing or unreadable folder, and then only the two fixed
            // rows show.
            File[] children = new File(mPath).listFiles();
            for (int i = 0; children != null && i < children.length; i++) {
                String name = children[i].getName();
                if (children[i].isDirectory()) {
                    names.add(name);
                } else if (name.contains(".") && mSuffixes.contains(name.substring(name.lastIndexOf('.')).toLowerCase())) {
                    files.add(name);
                }
            }
            // Folders are sorted after the two fixed rows, which the subList leaves in place.
            // Files follow, sorted separately. Plain String order puts uppercase names before
            // lowercase ones.
            java.util.Collections.sort(names.subList(2, names.size()));
            java.util.Collections.sort(files);
            names.addAll(files);
            setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView view = (TextView) super.getView(position, convertView, parent);
                    // names is the very list the adapter shows, so position indexes it directly.
                    Integer icon = mImages.get(iconKey(names.get(position)));
                    // Resource 0 clears the left drawable, so a row whose key is not in the map
                    // shows no icon.
                    view.setCompoundDrawablesWithIntrinsicBounds(icon == null ? 0 : icon, 0, 0, 0);
                    return view;
                }
            });
        }

        private String iconKey(String name) {
            if (name.equals(ROOT) || name.equals(PARENT)) {
                return name;
            }
            // Each name is checked against the disk again, once every time its row is drawn.
            if (new File(mPath, name).isDirectory()) {
                return ".";
            }
            // The key drops the dot, so "a.BIN" looks up "bin".
            String suffix = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            // A suffix that has no entry in the map falls back to the "" icon.
            return mImages.containsKey(suffix) ? suffix : "";
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String name = (String) parent.getItemAtPosition(position);
            // Built before the checks, though ROOT and PARENT clicks never use it.
            File file = new File(mPath, name);
            if (name.equals(ROOT)) {
                mPath = ROOT;
            } else if (name.equals(PARENT)) {
                // getParentFile is null at the filesystem root, so the path stays there. From
                // "/sdcard/" it goes to "/".
                File up = new File(mPath).getParentFile();
                mPath = up == null ? mPath : up.getPath();
            } else if (file.isDirectory()) {
                // Folder paths are stored without a trailing slash, unlike ROOT; new File(mPath,
                // name) handles both forms.
                mPath = file.getPath();
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("path", file.getPath());
                // The dialog is dismissed before the callback runs, so the callback sees it
                // already closed.
                mDialog.dismiss();
                mCallback.callback(bundle);
                return;
            }
            // Every move builds a new adapter, so the new folder shows from its top.
            refresh();
        }
    }
}

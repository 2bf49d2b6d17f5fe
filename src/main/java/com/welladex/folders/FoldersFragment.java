/*
 * Shows the folders that contain media of one type, each as a Bookmark built off the main thread
 * by MediaLoaderFactory. onCreate reads the type from the arguments, onCreateView inflates the
 * layout chosen by AppSettings.foldersViewType and starts the loader, and onLoadFinished puts the
 * result into a MediaItemAdapter. Tapping a folder records it in selectedItem, builds the per-type
 * folder fragment from the folder's ids, broadcasts the folder name as title and calls openFolder.
 */
package com.welladex.folders;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.welladex.R;
import com.welladex.adapter.MediaItemAdapter;
import com.welladex.app.AppSettings;
import com.welladex.base.BaseListFragment;
import com.welladex.model.Bookmark;
import com.welladex.model.MediaType;

import java.util.ArrayList;

public class FoldersFragment extends BaseListFragment {
    private int gridType;
    private AbsListView gridView;
    private MediaType mediaType;
    /**
     * Static, so the last tapped folder is shared by every instance and visible to other classes;
     * volatile makes the write visible across threads.
     */
    public static volatile Bookmark selectedItem;
    /**
     * Null until the first non-empty load finishes; the grid has no items before then, so the
     * click listeners can only run after it is set.
     */
    private MediaItemAdapter adapter;


    public static FoldersFragment newInstance(MediaType mediaType) {
        FoldersFragment result = new FoldersFragment();
        Bundle args = new Bundle();
        args.putSerializable("EXTRA_PAGE", mediaType);
        result.setArguments(args);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments the page defaults to MUSIC.
        mediaType = args != null ? (MediaType) args.getSerializable("EXTRA_PAGE") : MediaType.MUSIC;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        gridType = AppSettings.foldersViewType;
        int layout;
        switch (gridType) {
            case 1:
                layout = R.layout.fragment_grid_2;
                break;
            case 2:
                layout = R.layout.fragment_grid_3;
                break;
            case 3:
                layout = R.layout.fragment_grid_4;
                break;
            default:
                layout = R.layout.fragment_list;
                break;
        }
        View rootView = inflater.inflate(layout, container, false);
        gridView = (AbsListView) rootView.findViewById(R.id.grid);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (adapter.isSelectionMode()) {
                    adapter.toggleSelection(view);
                    return;
                }

                Bookmark item = (Bookmark) parent.getItemAtPosition(position);
                selectedItem = item;

                // The fragment is chosen from the bookmark's own type, which the loader sets to
                // this fragment's type; an unmatched type returns before any broadcast.
                MediaType mediaType = item.getMediaType();
                String title = item.getName();
                String indexes = item.getIds();

                Log.i("ids", indexes + "");

                BaseListFragment fragment = null;
                switch (mediaType) {
                    case MUSIC:
                        fragment = FolderAudioFragment.newInstance(indexes);
                        break;
                    case VIDEO:
                        fragment = VideoSelectionFragment.newInstance(indexes);
                        break;
                    case PHOTO:
                        fragment = FolderImagesFragment.newInstance(indexes);
                        break;
                    case ALL_TYPES:
                        fragment = FolderFilesFragment.newInstance(indexes);
                        break;
                    default:
                        return;
                }

                // setAction replaces the constructor's action; the folder fragments send
                // ACTION_MAIN_FOLDERS with an empty title when destroyed, pairing with this one.
                getActivity().sendBroadcast(new Intent("ACTION_UPDATE_MAIN_FOLDERS")
                        .setAction("com.media_player_and_manager.ACTION_BASE_FOLDERS")
                        .putExtra("title", title));
                openFolder(fragment, indexes);
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.startSelection(view);

                return false;
            }
        });

        // The id comes from the enum's hashCode, stable for the process, so each media type keeps
        // its own loader; forceLoad starts a fresh load even when initLoader returns an existing
        // loader.
        getLoaderManager().initLoader(mediaType.hashCode(), savedInstanceState, loaderCallbacks).forceLoad();

        return rootView;
    }

    private LoaderManager.LoaderCallbacks<ArrayList<Bookmark>> loaderCallbacks = new LoaderManager.LoaderCallbacks<ArrayList<Bookmark>>() {
        @Override
        public Loader<ArrayList<Bookmark>> onCreateLoader(int id, Bundle args) {
            return MediaLoaderFactory.createLoader(getActivity(), mediaType);
        }

        @Override
        public void onLoadFinished(Loader<ArrayList<Bookmark>> loader, ArrayList<Bookmark> data) {
            Activity activity = getActivity();
            if (activity != null) {
                // getActivity() is null once the fragment is detached; an empty result only shows
                // a toast and leaves the grid's current adapter in place.
                if (data.isEmpty()) {
                    Toast.makeText(activity, R.string.nothing_found, Toast.LENGTH_SHORT).show();
                } else {
                    showFolders(activity, data);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<ArrayList<Bookmark>> loader) {
        }
    };

    private void showFolders(Activity activity, ArrayList<Bookmark> data) {
        adapter = new MediaItemAdapter(activity, data);
        gridView.setAdapter(adapter);
    }

    /**
     * Before the first load there is no adapter and the text is ignored.
     */
    @Override
    public void applyFilter(String text) {
        if (adapter != null) {
            adapter.getFilter().filter(text);
        }
    }

    public MediaItemAdapter getAdapter() {
        return adapter;
    }
}

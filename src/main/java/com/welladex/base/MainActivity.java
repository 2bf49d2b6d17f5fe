/*
 * Hosts the player bar and one page in the main container, starting on Folders. The options menu
 * offers four pages whose item ids are their indexes; picking one clears the back stack before
 * replacing the page. Back first asks the page to pop its own child stack, then pops the
 * activity's stack, and only then leaves.
 */
package com.welladex.base;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.welladex.R;
import com.welladex.bookmarks.BookmarksFragment;
import com.welladex.files.FilesFragment;
import com.welladex.folders.FoldersFragment2;
import com.welladex.playlist.FavoritesFragment;

/**
 * The start: the player bar under one page, Folders first; the options menu switches pages.
 */
public class MainActivity extends AbstractPlayerActivity {

    private static final int[] PAGE_TITLES = {R.string.folders, R.string.favorites, R.string.files, R.string.bookmarks};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the page itself; replacing it here would
        // discard the restored page and its state.
        if (savedInstanceState == null) {
            showPage(0);
        }
    }

    private void showPage(int page) {
        Fragment fragment;
        switch (page) {
            case 1:
                fragment = new FavoritesFragment();
                break;
            case 2:
                fragment = new FilesFragment();
                break;
            case 3:
                fragment = new BookmarksFragment();
                break;
            default:
                fragment = new FoldersFragment2();
                break;
        }
        getFragmentManager().beginTransaction().replace(R.id.main, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < PAGE_TITLES.length; i++) {
            // Using the index as both id and order lets onOptionsItemSelected pass the id straight
            // to showPage. For example, Files gets id 2.
            menu.add(Menu.NONE, i, i, PAGE_TITLES[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pops every entry, so no fragment opened from the old page stays on the stack under the
        // new one.
        getFragmentManager().popBackStackImmediate(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showPage(item.getItemId());
        return true;
    }

    @Override
    public void onBackPressed() {
        Fragment page = getFragmentManager().findFragmentById(R.id.main);
        if (page instanceof BaseFragment && ((BaseFragment) page).handleBack()
                || getFragmentManager().popBackStackImmediate()) {
            return;
        }
        super.onBackPressed();
    }
}

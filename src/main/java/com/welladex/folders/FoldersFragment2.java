/*
 * Runs the folders screen header: a type spinner that swaps in a per-media-type folder list or the
 * bookmark folders, a title bar, and a button that bookmarks the currently selected folder.
 * onCreate registers a broadcast receiver, and onDestroy unregisters it. The receiver switches
 * between the base layout (title shown, spinner and navigation hidden) and the main layout, or
 * rebuilds the spinner. The spinner position is saved through FileOpener under
 * "SPINNER_POSITION_FOLDERS" and restored each time setupSpinner runs. The bookmark button reads
 * the shared static FoldersFragment.selectedItem, so that field must hold the folder before the
 * base-folders broadcast arrives.
 */
package com.welladex.folders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welladex.R;
import com.welladex.adapter.StringSpinnerAdapter;
import com.welladex.app.AppSettings;
import com.welladex.base.BaseFragment;
import com.welladex.bookmarks.BookmarkFoldersFragment;
import com.welladex.db.BookmarkDb;
import com.welladex.model.Bookmark;
import com.welladex.model.MediaType;
import com.welladex.util.FileOpener;

public class FoldersFragment2 extends BaseFragment
{
	private MediaType mediaType;
	private TextView titleView;
	/**
	 * The receiver is registered in onCreate, before onCreateView assigns the views, so the null
	 * check drops any intent that arrives while a widget it touches (own or inherited) is still
	 * unset.
	 */
	private BroadcastReceiver actionReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!TextUtils.isEmpty(action) && spinnerType != null && titleView != null && navView != null && backButton != null && contentView != null && bookmarkButton != null)
			{
				if (action.equals("com.media_player_and_manager.ACTION_BASE_FOLDERS"))
				{
					// Firing the inherited back button runs its click handler before this header
					// switches to the base layout.
					backButton.performClick();
					navView.setVisibility(View.GONE);
					contentView.setVisibility(View.GONE);
					titleView.setVisibility(View.VISIBLE);
					titleView.setText(intent.getStringExtra("title"));
					spinnerType.setVisibility(View.GONE);

					// hide_bookmark defaults to false, so a sender that omits it gets the button
					// state from the database check in updateBookmarkButton.
					boolean hide = intent.getBooleanExtra("hide_bookmark", false);
					if (hide)
					{
						bookmarkButton.setVisibility(View.GONE);
					} else
					{
						updateBookmarkButton();
					}
				} else if (action.equals("com.media_player_and_manager.ACTION_MAIN_FOLDERS"))
				{
					// Main layout: the spinner and navigation come back, and the bookmark button
					// is hidden unconditionally because no single folder is selected here.
					spinnerType.setVisibility(View.VISIBLE);
					titleView.setText("");
					titleView.setVisibility(View.GONE);
					bookmarkButton.setVisibility(View.GONE);
					contentView.setVisibility(View.VISIBLE);
					navView.setVisibility(View.VISIBLE);
				} else if (action.equals("com.media_player_and_manager.ACTION_UPDATE_FOLDERS"))
				{
					// Rebuilds the spinner with a fresh adapter and listener and reselects the
					// saved position.
					setupSpinner();
					Log.i("|||", "update folders");
				}
			}
		}
	};

	private IntentFilter intentFilter;

	/**
	 * Shows the bookmark button only when the selected folder is not yet in BookmarkDb, and does
	 * nothing if there is no selection or the fragment is detached.
	 */
	private void updateBookmarkButton()
	{
		final Bookmark bookmark = FoldersFragment.selectedItem;
		final Activity activity = getActivity();
		if (bookmark == null || activity == null)
		{
			return;
		}
		boolean isBookmark = BookmarkDb.isBookmarked(activity, bookmark);
		// selectedItem is read again after the database lookup, so a result for a folder that is
		// no longer selected is never applied to the button.
		if (bookmark.equals(FoldersFragment.selectedItem) && bookmarkButton != null)
		{
			bookmarkButton.setVisibility(isBookmark ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Picking a row stores its index through AppSettings.VolumeStore.setSortOrder, then dismisses
	 * the dialog. The spinner is rebuilt, which reloads the folder view, only when the index
	 * differs from the order in effect when the dialog opened.
	 */
	@Override
	public void showSortDialog()
	{
		final Activity activity = getActivity();

		final String[] entries = getResources().getStringArray(R.array.entries_media_sort_folder);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		final LayoutInflater inflater = LayoutInflater.from(activity);
		View content = inflater.inflate(R.layout.fragment_list, null);
		ListView listView = (ListView) content.findViewById(R.id.grid);

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice, entries);
		// The order is captured before the dialog shows, so the click handler compares against the
		// order that was on screen rather than the one just stored.
		final int currentOrder = AppSettings.foldersSortType;

		builder.setTitle(getString(R.string.order_folder));
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		final AlertDialog dialog = builder.setView(content).create();
		dialog.show();

		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int i, long l)
			{
				AppSettings.VolumeStore.setSortOrder(activity, i);
				if (currentOrder != i)
				{
					setupSpinner();
				}
				dialog.dismiss();
			}
		});

		// Guards the check mark: with three entries, a stored sort type of 5 leaves no row checked
		// instead of passing an out-of-range position.
		if (AppSettings.foldersSortType < adapter.getCount())
		{
			listView.setItemChecked(AppSettings.foldersSortType, true);
		}
	}


	/**
	 * The names array order fixes the position mapping used below: 0 music, 1 video, 2 photo, 3
	 * all types, 4 bookmarks. Reordering one without the other shows the wrong fragment.
	 */
	protected void setupSpinner()
	{
		String[] names = new String[]{getString(R.string.music), getString(R.string.video), getString(R.string.images), getString(R.string.all_files), getString(R.string.bookmarks)};
		spinnerAdapter = new StringSpinnerAdapter(getActivity(), names);
		spinnerAdapter.setDropDownViewResource(R.layout.row_spinner_image_dropdown);
		spinnerType.setAdapter(spinnerAdapter);
		spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{

				switch (pos)
				{
					case 0:
						FoldersFragment2.this.mediaType = MediaType.MUSIC;
						break;
					case 1:
						FoldersFragment2.this.mediaType = MediaType.VIDEO;
						break;
					case 2:
						FoldersFragment2.this.mediaType = MediaType.PHOTO;
						break;
					case 3:
						FoldersFragment2.this.mediaType = MediaType.ALL_TYPES;
						break;
					// Bookmarks has no MediaType, so this case saves the position and returns
					// early with BookmarkFoldersFragment instead of falling through to the typed
					// folder list.
					case 4:
						FileOpener.saveInt(getActivity(), "SPINNER_POSITION_FOLDERS", pos);
						showFragment(new BookmarkFoldersFragment());
						return;
				}

				// The position is stored before the fragment is swapped, so a later setupSpinner
				// call, for example after a sort change, reselects the same type.
				FileOpener.saveInt(getActivity(), "SPINNER_POSITION_FOLDERS", pos);
				showFragment(FoldersFragment.newInstance(FoldersFragment2.this.mediaType));
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

		// With nothing saved the default is 0, the music folders.
		int selectItem = FileOpener.loadInt(getActivity(), "SPINNER_POSITION_FOLDERS", 0);
		spinnerType.setSelection(selectItem);

		// A stored position at or past the adapter's count (five names) falls back to 0.
		if (selectItem < spinnerAdapter.getCount())
		{
			spinnerType.setSelection(selectItem);
		} else
		{
			spinnerType.setSelection(0);
		}
	}

	private ImageButton bookmarkButton;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Four actions are registered, but the receiver acts only on the three
		// "com.media_player_and_manager" ones. Registration uses the activity, so getActivity must
		// be non-null here.
		intentFilter = new IntentFilter("ACTION_UPDATE_MAIN_FOLDERS");
		intentFilter.addAction("com.media_player_and_manager.ACTION_BASE_FOLDERS");
		intentFilter.addAction("com.media_player_and_manager.ACTION_MAIN_FOLDERS");
		intentFilter.addAction("com.media_player_and_manager.ACTION_UPDATE_FOLDERS");
		getActivity().registerReceiver(actionReceiver, intentFilter);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The inherited layoutId is assigned before super.onCreateView returns the root view in
		// which the header widgets are looked up.
		layoutId = R.layout.fragment_main_folders;
		View view = super.onCreateView(inflater, container, savedInstanceState);

		menuButton = (ImageButton) view.findViewById(R.id.menuButton);
		bookmarkButton = (ImageButton) view.findViewById(R.id.bookmarkButton);
		titleView = (TextView) view.findViewById(R.id.logo);

		menuButton.setImageResource(R.drawable.ic_folders);
		// Confirms with a dialog naming the folder path. On OK the button is hidden at once and
		// the insert runs on a new thread, off the UI thread. The bookmark is captured at click
		// time, so a later selection change does not alter what is saved.
		bookmarkButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				final Bookmark bookmark = FoldersFragment.selectedItem;
				if (bookmark != null)
				{
					String path = bookmark.getPath();

					final Activity activity = getActivity();
					if (activity != null)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						String msg = activity.getString(R.string.add_to_bookmark_msg) + path + " ?";
						builder.setTitle(R.string.add_to_bookmark_title);
						builder.setMessage(msg);
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								bookmarkButton.setVisibility(View.GONE);

								new Thread(new Runnable()
								{
									@Override
									public void run()
									{
										BookmarkDb.addBookmark(activity, bookmark);
									}
								}).start();
							}
						});

						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						});
						builder.create().show();
					}
				}
			}
		});

		menuButton.setOnClickListener(this);
		spinnerType = (Spinner) view.findViewById(R.id.spinnerType);
		// setupSpinner uses spinnerType, so it must run after the lookup on the previous line.
		setupSpinner();
		return view;
	}

	@Override
	public void onDestroy()
	{
		// Pairs with the registration in onCreate. It needs the same activity to still be
		// attached.
		getActivity().unregisterReceiver(actionReceiver);
		super.onDestroy();
	}
}

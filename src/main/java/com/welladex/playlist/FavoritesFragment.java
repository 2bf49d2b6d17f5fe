/*
 * Shows favorites through two linked spinners: one picks a media type, the other a playlist, and
 * together they choose which playlist list fragment fills the screen. onCreateView builds the
 * views and calls setupTypeSpinner. Each type selection records the type name, saves its position
 * and rebuilds the playlist spinner for that type. The playlist spinner's selection then shows the
 * matching fragment for the chosen playlist or, at position zero, with no playlist name. Both
 * positions are saved through FileOpener and restored when the spinners are rebuilt. A receiver
 * registered in onCreate rebuilds the spinners once the fragment is visible.
 */
package com.welladex.playlist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.welladex.R;
import com.welladex.base.BaseFragment;
import com.welladex.db.MyProvider;
import com.welladex.model.MediaType;
import com.welladex.adapter.StringSpinnerAdapter;
import com.welladex.submenu.ActionFavoriteActivity;
import com.welladex.util.FileOpener;

import java.util.ArrayList;

public class FavoritesFragment extends BaseFragment {

	private Spinner playlistSpinner;
	private ArrayAdapter<String> playlistAdapter;

	private ImageButton actionButton;

	/**
	 * Holds the name of the MediaType chosen in the type spinner, passed on to
	 * ActionFavoriteActivity.
	 */
	private String selectedType;
	/**
	 * Null while the all-favorites entry is selected; otherwise holds the chosen playlist name.
	 */
	private String selectedPlaylist;

	/**
	 * Runs the delayed retries posted by the receiver; onDestroy clears everything still queued on
	 * it.
	 */
	private Handler handler = new Handler();
	private IntentFilter filter = new IntentFilter("ACTION_UPDATE_MAIN_FAVORITE");
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered on the activity, so onDestroy must unregister it from the same activity.
		getActivity().registerReceiver(receiver, filter);
	}

	/**
	 * spinnerPosition is the type spinner's position; the listener below captures it to pick which
	 * fragment to show. Index 0 always holds the all-favorites label, so playlist names start at
	 * index 1.
	 */
	protected void setupPlaylistSpinner(final int spinnerPosition) {
		ArrayList<String> items = new ArrayList<String>();
		items.add(getString(R.string.all_favorite));

		String[] projections = new String[] { "playlist_name" };

		// With no selection or sort order, every playlist row is read in the provider's order; the
		// cursor is closed as soon as the names are copied.
		Cursor cursor = getActivity().getContentResolver().query(
				MyProvider.playlistUri, projections, null, null,
				null);

		if (cursor != null && cursor.moveToFirst()) {
			do {
				String current = cursor.getString(cursor
						.getColumnIndex("playlist_name"));
				items.add(current);
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();

		playlistAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, items);
		playlistAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		playlistSpinner.setAdapter(playlistAdapter);

		playlistSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {

						String playlistName = null;

						// Position 0 passes a null playlist name to the child fragment and hides
						// the action button, so the button only shows while a named playlist is
						// selected.
						if (pos != 0) {
							playlistName = (String) parent
									.getItemAtPosition(pos);
							selectedPlaylist = playlistName;
							actionButton.setVisibility(View.VISIBLE);
						} else {
							selectedPlaylist = null;
							actionButton.setVisibility(View.GONE);
						}

						FileOpener.saveInt(getActivity(),
								"SPINNER_POSITION_TYPE_FAVORITE_INT",
								pos);

						// Cases 0 to 3 follow the type spinner's label order: music, video, images
						// and all files. Any other position shows no new fragment.
						switch (spinnerPosition) {
						case 0:
							showFragment(
									PlaylistMusicFragment
											.newInstance(playlistName));
							break;
						case 1:
							showFragment(
									PlaylistVideosFragment
											.newInstance(playlistName));
							break;
						case 2:
							showFragment(
									PlaylistImagesFragment
											.newInstance(playlistName));
							break;
						case 3:
							showFragment(
									PlaylistFilesFragment
											.newInstance(playlistName));
							break;

						default:
							break;
						}

					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		final int savedPos = FileOpener.loadInt(getActivity(),
				"SPINNER_POSITION_TYPE_FAVORITE_INT", 0);
		// A saved position can outlast a deleted playlist. With two playlists the count is 3, so a
		// saved 3 falls back to the all-favorites entry.
		if (savedPos < playlistAdapter.getCount())
			playlistSpinner.setSelection(savedPos);
		else
			playlistSpinner.setSelection(0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.layoutId = R.layout.fragment_main_favorite;
		View root = super.onCreateView(inflater, container, savedInstanceState);

		menuButton = (ImageButton) root.findViewById(R.id.menuButton);
		menuButton.setImageResource(R.drawable.ic_like);
		menuButton.setOnClickListener(this);

		spinnerType = (Spinner) root
				.findViewById(R.id.spinnerType);
		playlistSpinner = (Spinner) root
				.findViewById(R.id.spinnerLayout);

		// Building the type spinner starts the chain that also builds the playlist spinner and
		// shows the first child fragment.
		setupTypeSpinner();

		actionButton = (ImageButton) root.findViewById(R.id.actionButton);
		actionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sends the current playlist and type to ActionFavoriteActivity. selectedPlaylist
				// is non-null whenever this button is visible.
				startActivityForResult(new Intent(getActivity(),
						ActionFavoriteActivity.class).putExtra(
						"EXTRA_PLAYLIST_NAME",
						selectedPlaylist).putExtra(
						"EXTRA_TYPE",
						selectedType), 30);
			}
		});

		return root;
	}

	@Override
	protected void onReady() {
	}

    protected void setupTypeSpinner() {
		
		String[] spinnerValues = new String[] {
				getString(R.string.music),
				getString(R.string.video),
				getString(R.string.images),
				getString(R.string.all_files)
		};
		spinnerAdapter = new StringSpinnerAdapter
				(getActivity(), spinnerValues);
		spinnerAdapter
				.setDropDownViewResource(R.layout.row_spinner_image_dropdown);
		spinnerType.setAdapter(spinnerAdapter);
		
		spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent,
					View view, int pos, long id) {

				// Positions match the label order in spinnerValues. A position outside 0 to 3
				// leaves selectedType at its previous value.
				switch (pos) {
				case 0:
					selectedType = MediaType.MUSIC.name();
					break;
				case 1:
					selectedType = MediaType.VIDEO.name();
					break;
				case 2:
					selectedType = MediaType.PHOTO.name();
					break;
				case 3:
					selectedType = MediaType.ALL_TYPES.name();
					break;
				default:
					break;
				}

				FileOpener.saveInt(getActivity(),
						"SPINNER_POSITION_FAVORITE",
						pos);

				// Every type change re-queries the playlists and rebuilds the playlist spinner,
				// which in turn shows the child fragment for the new type.
				setupPlaylistSpinner(pos);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		int savedPos = FileOpener.loadInt(getActivity(),
				"SPINNER_POSITION_FAVORITE", 0);
		spinnerType.setSelection(savedPos);
		
		// Falls back to the first type when the saved position is beyond the four labels.
		if(savedPos < spinnerAdapter.getCount())
			spinnerType.setSelection(savedPos);
		else
			spinnerType.setSelection(0);
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Waits one second, then rebuilds the spinners only if the fragment is visible.
			// Otherwise the same runnable reposts itself every second until the fragment is
			// visible or onDestroy removes it.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(isVisible())
					{
						setupTypeSpinner();	
					}
					else
						handler.postDelayed(this, 1000);
				}
			}, 1000);			
		}
	};

	@Override
	public void onDestroy() {
		// Unregistering first stops new broadcasts, then pending retries are removed, so no retry
		// can call setupTypeSpinner after destruction.
		getActivity().unregisterReceiver(receiver);
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}

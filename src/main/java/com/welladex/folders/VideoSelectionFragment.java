/*
 * Lists only the videos whose MediaStore ids arrive as a string argument, newest first, and
 * broadcasts the action that restores the main folders header when it is destroyed.
 */
package com.welladex.folders;

import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.welladex.video.VideoListFragment;

public class VideoSelectionFragment extends VideoListFragment
{
	private String mediaIds;

	public static VideoSelectionFragment newInstance(String index) {

		VideoSelectionFragment fragment = new VideoSelectionFragment();
		Bundle bundle = new Bundle();
		bundle.putString("EXTRA_INDEX", index);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected Loader<Cursor> createLoader(int id, Bundle args)
	{
		// mediaIds is pasted verbatim into the IN clause, so it must be a comma-separated id list:
		// "12,40" gives "_id IN (12,40)". Without arguments it stays null and reads "_id IN
		// (null)".
		String mediaSelection = MediaStore.Video.Media._ID + " IN (" + mediaIds + ")";
		
		return new CursorLoader(getActivity(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, mediaSelection, null, "date_added DESC");
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null)
		{
			mediaIds = bundle.getString("EXTRA_INDEX");
		}
	}
	
	@Override
	public void onDestroy()
	{	
		// setAction replaces the constructor's action, so the broadcast carries
		// ACTION_MAIN_FOLDERS, which FoldersFragment2's receiver handles by showing the spinner
		// and navigation again.
		getActivity().sendBroadcast(new Intent("ACTION_UPDATE_MAIN_FOLDERS").setAction("com.media_player_and_manager.ACTION_MAIN_FOLDERS").putExtra("title", ""));
		super.onDestroy();
	}
}

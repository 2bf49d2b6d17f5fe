/*
 * Builds media folder listings from MediaStore. The image and video loader factories run identical
 * steps on a loader background thread: count rows per bucket display name, then return a
 * label-only "all" entry followed by the buckets sorted by name. getGenreNames instead queries on
 * the caller's thread, maps each music track id to its first genre name, and broadcasts a genre
 * update after the scan.
 */
package com.welladex.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.welladex.R;
import com.welladex.model.MediaBucket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class MediaLoaders
{
	public static Loader<ArrayList<MediaBucket>> imageFolderLoader(final Context context)
	{

		return new AsyncTaskLoader<ArrayList<MediaBucket>>(context)
		{
			private ArrayList<MediaBucket> loadBuckets()
			{
				// The key is the bucket name. HashMap accepts a null key, so rows without a bucket
				// name are counted together under null.
				HashMap<String, Integer> map = new HashMap<String, Integer>();
				ArrayList<MediaBucket> buckets = new ArrayList<MediaBucket>();

				String[] columns = {MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA};
				Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null);
				String bucketName;
				if (cursor != null && cursor.moveToFirst())
				{
					// Rows named Camera, Camera and Download give {Camera=2, Download=1}, later
					// returned as [all images, Camera(2), Download(1)].
					do
					{
						bucketName = cursor.getString(cursor.getColumnIndex(columns[0]));
						int count = 0;
						if (map.containsKey(bucketName))
						{
							count = map.get(bucketName);
						}
						
						map.put(bucketName, count + 1);
					} while (cursor.moveToNext());
				}
				if (cursor != null)
				{
					cursor.close();
				}
				
				// The leading entry gets only a localized name; its count is left at whatever
				// MediaBucket starts with.
				MediaBucket all = new MediaBucket();
				all.name = context.getString(R.string.all_images);
				buckets.add(all);
				
				ArrayList<MediaBucket> temp = new ArrayList<MediaBucket>();
				for (Map.Entry<String, Integer> entry : map.entrySet())
				{
					MediaBucket bucket = new MediaBucket();
					bucket.name = entry.getKey();
					bucket.count = entry.getValue();
					temp.add(bucket);
				}
				
				// Only the real buckets are sorted, and in a separate list, so the "all" entry
				// stays first whatever its label.
				Collections.sort(temp, new Comparator<MediaBucket>()
				{
					// A null name is replaced by "" on the bucket itself, so it sorts ahead of
					// named buckets and reaches callers changed. A sole bucket is never compared
					// and keeps its null.
					private int compareBuckets(MediaBucket bucket1, MediaBucket bucket2)
					{
						if (bucket1.name == null)
						{
							bucket1.name = "";
						}
						if (bucket2.name == null)
						{
							bucket2.name = "";
						}
						return bucket1.name.compareTo(bucket2.name);
					}

					@Override
					public int compare(MediaBucket o1, MediaBucket o2)
					{
						return compareBuckets(o1, o2);
					}
				});
				
				buckets.addAll(temp);

				return buckets;
			}


			@Override
			public ArrayList<MediaBucket> loadInBackground()
			{
				return loadBuckets();
			}
		};
	}

	/**
	 * Mirrors imageFolderLoader step for step against the video table with the all_videos label,
	 * so a change to one normally belongs in both.
	 */
	public static Loader<ArrayList<MediaBucket>> videoFolderLoader(final Context context)
	{

		return new AsyncTaskLoader<ArrayList<MediaBucket>>(context)
		{
			private ArrayList<MediaBucket> loadBuckets()
			{
				HashMap<String, Integer> map = new HashMap<String, Integer>();
				ArrayList<MediaBucket> buckets = new ArrayList<MediaBucket>();

				String[] columns = {MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATA};
				Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, null);
				String bucketName;
				if (cursor != null && cursor.moveToFirst())
				{
					do
					{
						bucketName = cursor.getString(cursor.getColumnIndex(columns[0]));
						int count = 0;
						if (map.containsKey(bucketName))
						{
							count = map.get(bucketName);
						}
						
						map.put(bucketName, count + 1);
					} while (cursor.moveToNext());
				}
				if (cursor != null)
				{
					cursor.close();
				}
				
				MediaBucket all = new MediaBucket();
				all.name = context.getString(R.string.all_videos);
				buckets.add(all);
				
				ArrayList<MediaBucket> temp = new ArrayList<MediaBucket>();
				for (Map.Entry<String, Integer> entry : map.entrySet())
				{
					MediaBucket bucket = new MediaBucket();
					bucket.name = entry.getKey();
					bucket.count = entry.getValue();
					temp.add(bucket);
				}
				
				Collections.sort(temp, new Comparator<MediaBucket>()
				{
					private int compareBuckets(MediaBucket bucket1, MediaBucket bucket2)
					{
						if (bucket1.name == null)
						{
							bucket1.name = "";
						}
						if (bucket2.name == null)
						{
							bucket2.name = "";
						}
						return bucket1.name.compareTo(bucket2.name);
					}

					@Override
					public int compare(MediaBucket o1, MediaBucket o2)
					{
						return compareBuckets(o1, o2);
					}
				});
				
				buckets.addAll(temp);

				return buckets;
			}


			@Override
			public ArrayList<MediaBucket> loadInBackground()
			{
				return loadBuckets();
			}
		};
	}
	
	
	public static HashMap<String, String> getGenreNames(Context context)
	{
		HashMap<String, String> genres = new HashMap<String, String>();
		Cursor cursor = null;

		try
		{
			String[] proj = {MediaStore.Audio.Media._ID};
			String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
			cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, selection, null, null);
			String[] genreColumns = {MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME};


			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					// Every music track costs one extra genre query, so the run time grows with
					// the size of the library.
					int id = Integer.parseInt(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
					Uri uri = MediaStore.Audio.Genres.getContentUriForAudioId("external", id);
					Cursor genreCursor = context.getContentResolver().query(uri, genreColumns, null, null, null);

					// Only the first genre row is read. A track whose genre is empty or missing
					// gets no entry in the map.
					if (genreCursor != null && genreCursor.moveToFirst())
					{
						int nameColumn = genreCursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME);
						String genreName = genreCursor.getString(nameColumn);
						if (!TextUtils.isEmpty(genreName))
						{
							genres.put(String.valueOf(id), genreName.trim());
						}
					}
					if (genreCursor != null)
					{
						genreCursor.close();
					}
				} while (cursor.moveToNext());
			}
			// Reached only when the whole scan finished without throwing.
			context.sendBroadcast(new Intent("ACTION_UPDATE_MAIN_GENRES"));
		} catch (Exception e)
		{
		} finally
		{
			// Any exception is swallowed, the broadcast is skipped, and the map holds only the
			// tracks read before the failure. The outer cursor is closed either way.
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return genres;
	}

}

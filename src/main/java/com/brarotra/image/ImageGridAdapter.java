package com.brarotra.image;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Fills the chooser's grid with one page of image paths. Each cell is an ImageView showing the
 * cached 128x128 thumbnail, carries its path as the tag, and reports a tap to the listener.
 */
public class ImageGridAdapter extends BaseAdapter
{
	private Context context;
	private View.OnClickListener listener;
	private ArrayList<String> imagePaths = new ArrayList<String>();
	private int cellSize;

	public ImageGridAdapter(Context context, View.OnClickListener listener)
	{
		this.context = context;
		this.listener = listener;
		// Square cells of 128dp, the size ImageCache samples the thumbnails for.
		cellSize = (int)(128 * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * The caller calls notifyDataSetChanged afterwards to redraw the grid.
	 */
	public void setDataSource(ArrayList<String> paths)
	{
		imagePaths = paths;
	}

	@Override
	public int getCount()
	{
		return imagePaths.size();
	}

	@Override
	public Object getItem(int position)
	{
		return imagePaths.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView cell = (ImageView)convertView;
		if (cell == null)
		{
			cell = new ImageView(context);
			cell.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, cellSize));
			cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
			cell.setOnClickListener(listener);
		}

		// A recycled cell gets the new path, so a tap always reports the image it shows.
		String path = imagePaths.get(position);
		cell.setTag(path);
		// An unreadable file gives null, which leaves the cell empty.
		cell.setImageBitmap(ImageCache.getImageFromPath(path));
		return cell;
	}
}

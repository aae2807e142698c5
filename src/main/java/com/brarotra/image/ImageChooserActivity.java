/*
 * An in-app image picker that recursively scans the public Pictures, DCIM and Downloads folders
 * for jpg, jpeg and png files, then shows them fifteen per page in a grid. onCreate gathers every
 * path into allImagePath, works out the page count and gives the first page to an
 * ImageGridAdapter; the arrow buttons move currentPage and swap the adapter's data. Tapping an
 * image returns its path with RESULT_OK under the ImageBridge.ImagePath key, and back returns
 * RESULT_CANCELED. Layout, views and strings are found by name through getIdentifier.
 */
package com.brarotra.image;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ImageChooserActivity extends Activity
{
	/**
	 * Compared after lowercasing the extension, so "PHOTO.PNG" matches too.
	 */
	public static final List<String> FILE_EXTN = Arrays.asList("jpg", "jpeg", "png");
	public static final int PerPageNum = 15;

	/**
	 * currentPage is zero-based; totalPage stays 0 when no image was found.
	 */
	private int currentPage = 0;
	private int totalPage = 0;

	private GridView imageGrid;
	private TextView folderName;
	private TextView imageCount;
	private ImageGridAdapter adapter;

	private LinkedList<String> allImagePath;
	private Locale defLoc = Locale.getDefault();
	
	/**
	 * getIdentifier returns 0 when no string has that name.
	 */
	private int getStringResource(String name)
	{
		return getResources().getIdentifier(name, "string", getPackageName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A fresh list on each onCreate means a recreated activity scans the folders again.
		allImagePath = new LinkedList<String>();

		String pkgName = getPackageName();
		Resources res = getResources();

		setContentView(res.getIdentifier("image_chooser", "layout", pkgName));

		imageGrid = (GridView)findViewById(res.getIdentifier("grid_view", "id", pkgName));
		folderName = (TextView)findViewById(res.getIdentifier("title", "id", pkgName));
		imageCount = (TextView)findViewById(res.getIdentifier("count", "id", pkgName));

		View leftBtn = findViewById(res.getIdentifier("leftBtn", "id", pkgName));
		leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no images, currentPage is 0 and totalPage is 0, so both guards are false
                // and the null adapter is never touched.
                if (hasPrePage()) {
                    adapter.setDataSource(getPrePage());
                    adapter.notifyDataSetChanged();
                }
            }
        });
        View rightBtn = findViewById(res.getIdentifier("rightBtn", "id", pkgName));
		rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasNextPage()) {
                    adapter.setDataSource(getNextPage());
                    adapter.notifyDataSetChanged();
                }
            }
        });

		String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// Without the permission only a toast is shown, and the scan still runs.
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, getStringResource("no_perm_img"), Toast.LENGTH_LONG).show();
        }

		// Scan order sets display order: Pictures first, then DCIM, then Downloads.
		queryAllImages(Environment.DIRECTORY_PICTURES);
		queryAllImages(Environment.DIRECTORY_DCIM);
		queryAllImages(Environment.DIRECTORY_DOWNLOADS);

		String allStr = Integer.toString(allImagePath.size());
		// The title view shows the total image count, not a folder name.
		folderName.setText(allStr);
		
		if (allImagePath.size() > 0)
		{
			currentPage = 0;
			// Ceiling division: 31 images give 30/15+1 = 3 pages, while 30 give 29/15+1 = 2.
			totalPage = (allImagePath.size() - 1) / PerPageNum + 1;

            adapter = new ImageGridAdapter(this, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String imgPath = (String)view.getTag();
                    Intent data = new Intent();
                    data.putExtra(ImageBridge.ImagePath, imgPath);
                    // The path comes from the tapped view's tag.
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            });

			adapter.setDataSource(getPage());
			imageGrid.setAdapter(adapter);
		}
		else
			imageCount.setText("0/0");
	}

	private ArrayList<String> getPrePage()
	{
		// Has no bounds check of its own; callers check hasPrePage or hasNextPage first.
		--currentPage;
		return getPage();
	}

	private ArrayList<String> getNextPage()
	{
		++currentPage;
		return getPage();
	}

	private ArrayList<String> getPage()
	{
		int total = allImagePath.size();
		
		// Example with 31 images on page index 2: first is 30, last is min(45, 31) = 31, so the
		// page holds one path.
		int first = currentPage * PerPageNum;
		int last = (currentPage + 1) * PerPageNum;
		last = Math.min(last, total);
		
		ArrayList<String> ret = new ArrayList<String>();
		
		for (int i = first; i < last; ++i)
			ret.add(allImagePath.get(i));

		// Also refreshes the counter as a side effect, shown 1-based, e.g. "3/3".
		imageCount.setText(String.format("%d/%d", currentPage + 1, totalPage));
		
		return ret;
	}

	private boolean hasNextPage() 
	{
		return currentPage < totalPage - 1;
	}
	
	private boolean hasPrePage() 
	{
		return currentPage > 0;
	}
	
	private boolean IsSupportedFile(String filePath)
	{
		// With no dot, lastIndexOf gives -1 and the whole name becomes the extension, which then
		// fails the check.
		String ext = filePath.substring((filePath.lastIndexOf(".") + 1), filePath.length());

		return FILE_EXTN.contains(ext.toLowerCase(defLoc));
	}

	private void queryAllImages(String type)
	{
		// A File is returned even for a folder that does not exist, so isDirectory filters those
		// out.
		File root = Environment.getExternalStoragePublicDirectory(type);
		if (root.isDirectory()) 
		{
            queryFolder(root);
		}
	}

	private void queryFolder(File folder)
	{
		// listFiles returns null for unreadable folders, which are skipped.
		File[] listFiles = folder.listFiles();
		if (listFiles != null && listFiles.length > 0)
		{
			for (int i = 0; i < listFiles.length; ++i)
			{
				String filePath = listFiles[i].getAbsolutePath();

				File sub = new File(filePath);
				if (sub.isDirectory())
					queryFolder(sub);
				else if (IsSupportedFile(filePath))
					allImagePath.add(filePath);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Sets the cancelled result explicitly before the default back handling finishes the
		// activity.
		setResult(Activity.RESULT_CANCELED, null);
		super.onBackPressed();
	}
}

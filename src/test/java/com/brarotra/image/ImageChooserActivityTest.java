/*
 * Tests ImageChooserActivity, which lists images found under external storage in a paged grid.
 * open() points the external public directory at a temp folder, optionally grants storage
 * permission, writes 2×2 PNGs, then starts the activity. The tests check the title count, the page
 * counter and paging, that picking a cell returns its path, the no-permission toast, and that back
 * cancels.
 */
package com.brarotra.image;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarotra.sl.resources.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageChooserActivityTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Makes tiny PNGs under external storage, then opens the screen.
	Activity open(boolean perm, String... files) throws Exception
	{
		ShadowEnvironment.setExternalStoragePublicDirectory(tmp.getRoot().toPath());
		if (perm)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		for (String f : files)
		{
			File file = new File(tmp.getRoot(), f);
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file))
			{
				// Every file gets PNG content whatever its extension, including n.txt and g.gif.
				Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		return Robolectric.buildActivity(ImageChooserActivity.class).setup().get();
	}

	static String text(Activity a, int id)
	{
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	@Test
	public void pagesAndPicks() throws Exception
	{
		String[] files = new String[33];
		for (int i = 0; i < 20; ++i)
			files[i] = "Pictures/p" + i + ".png";
		for (int i = 0; i < 10; ++i)
			files[20 + i] = "DCIM/Camera/c" + i + ".JPG";
		files[30] = "Download/d.jpeg";
		// The title of 31 shows that .png, upper-case .JPG and .jpeg are listed, while .txt and
		// .gif are not.
		files[31] = "Download/n.txt";
		files[32] = "Download/g.gif";
		Activity a = open(true, files);
		GridView grid = (GridView)a.findViewById(R.id.grid_view);
		assertEquals("31", text(a, R.id.title));
		// 31 images on 3 pages with 1 left for the last page means 15 per page (15 + 15 + 1).
		assertEquals("1/3", text(a, R.id.count));
		for (int i = 0; i < 3; ++i)
			a.findViewById(R.id.rightBtn).performClick();
		// Three clicks right from page 1 still stop at the last page.
		assertEquals("3/3", text(a, R.id.count));
		assertEquals(1, grid.getAdapter().getCount());
		a.findViewById(R.id.leftBtn).performClick();
		assertEquals("2/3", text(a, R.id.count));

		// The cell's tag holds its file path, and clicking the cell returns that path as the
		// result.
		View cell = grid.getAdapter().getView(0, null, grid);
		assertNotNull(((ImageView)cell).getDrawable());
		cell.performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		String path = shadowOf(a).getResultIntent().getStringExtra(ImageBridge.ImagePath);
		assertEquals(cell.getTag(), path);
		assertTrue(new File(path).isFile());
	}

	@Test
	public void withoutPermissionWarnsAndStillLists() throws Exception
	{
		// Without permission the screen warns but still lists the one file.
		Activity a = open(false, "Download/x.png");
		assertEquals(a.getString(R.string.no_perm_img), ShadowToast.getTextOfLatestToast());
		assertEquals("1/1", text(a, R.id.count));
	}

	@Test
	public void noImagesThenBackCancels() throws Exception
	{
		Activity a = open(true);
		assertEquals("0/0", text(a, R.id.count));
		// With no pages, paging right doesn't change the 0/0 state, and back finishes with
		// RESULT_CANCELED.
		a.findViewById(R.id.rightBtn).performClick();
		a.onBackPressed();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}
}

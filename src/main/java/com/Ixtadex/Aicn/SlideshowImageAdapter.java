/*
 * Feeds a pager with one ImageView per bitmap, built when the pager asks for a page and removed
 * when it lets the page go; a tap on a page starts ImageViewActivity with the matching entry of
 * ids under the FILENAME extra.
 */
package com.Ixtadex.Aicn;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One page per image. ids[i] is the name images[i] was cached under; a tap opens it in the viewer.
 */
public class SlideshowImageAdapter extends PagerAdapter
{
	private Context context;
	private Bitmap[] images;
	private String[] ids;

	public SlideshowImageAdapter(Context context, Bitmap[] images, String[] ids)
	{
		this.context = context;
		this.images = images;
		this.ids = ids;
	}

	@Override
	public int getCount()
	{
		return images.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// instantiateItem returns the ImageView itself as the page key, so identity is the whole
		// check.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position)
	{
		ImageView iv = new ImageView(context);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iv.setImageBitmap(images[position]);
		// position is final, so the listener reads the id for this page; ids must be at least as
		// long as images.
		iv.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(context, ImageViewActivity.class);
				intent.putExtra(ImageViewActivity.FILENAME, ids[position]);
				context.startActivity(intent);
			}
		});
		container.addView(iv);
		return iv;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		// Undoes the addView done in instantiateItem.
		container.removeView((View) object);
	}
}

/*
 * Callback given the clicked page's index and the bitmap that page shows.
 */
package com.zentelin;

import android.graphics.Bitmap;

/**
 * 当图片被点击时得到通知。
 */
public interface ImageClickListener {
	void onImageClick(int index, Bitmap bm);
}

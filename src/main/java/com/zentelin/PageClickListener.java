/*
 * Click handler for a carousel page. If a listener is set, it reports the page's position in its
 * owner's page list and the bitmap kept in the page's tag.
 */
package com.zentelin;

import android.graphics.Bitmap;
import android.view.View;

class PageClickListener implements View.OnClickListener {
    final ImageExhibitionView owner;

    PageClickListener(ImageExhibitionView owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        if(owner.clickListener != null){
            int index = owner.pages.indexOf(v);
            Bitmap bm = (Bitmap)v.getTag();
            owner.clickListener.onImageClick(index, bm);
        }
    }
}

/*
 * Shows one product as a grid cell: a RelativeLayout that holds the item's data (id, name, prices,
 * stock, image, per-type timestamps), creates its child views in the constructor, then sizes and
 * fills them in bind from a LayoutMetrics. The name and price setters only store values, and the
 * labels show them at the next bind; setStock and setMainImage update their views at once. When
 * the prices differ and a discount offset is set, bind strikes the original price through and
 * leaves placement of the discount label to a StrikePriceListener, which runs once the labels have
 * measured sizes.
 */
package com.dralanor.huipinyouxuan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentelin.AppUtils;

@SuppressLint("ViewConstructor")
public class GoodsItemView extends RelativeLayout
{
	private int id = 0;
	private String name = null;
	private String briefInfo = null;
	private boolean existsDetailInfo = false;
	private float oriPrice = 0;
	private float discountPrice = 0;
	private int imageCount = 0;
	
	/**
	 * Ten slots indexed by a caller-chosen type, so getTimestamp and setTimestamp accept only 0 to
	 * 9 and throw ArrayIndexOutOfBoundsException otherwise.
	 */
	private long timestamps[] = new long[10];
	public long getTimestamp(int type) { return timestamps[type]; }
	
	private int count;
	/**
	 * Zero or less shows the sold-out layer and disables the add-cart button, as done in setStock.
	 */
	private int stock;
	private boolean removedFromServer;
	private boolean hidden;

	private Bitmap mainImage;
	
	private ImageView mainImageView;
	private TextView nameView;	
	/**
	 * Package-visible so StrikePriceListener can read their sizes and move the discount label.
	 */
	TextView oriPriceView, discountPriceView;
	private Button clickButton;
	private Button addCartButton;
	private Button soldOutShield;
	private TextView soldOutHint;

	/**
	 * Adds the children in drawing order: image, name, both prices, the full-size click button,
	 * the add-cart button, then the sold-out shield and hint last so they cover the rest when
	 * visible. Sizes and positions wait for bind.
	 */
	public GoodsItemView (Context context)
	{
		super (context);
		
		for (int i = 0; i < timestamps.length; ++i)
			timestamps[i] = 0;
		
		count = 1;
		stock = 0;
		removedFromServer = false;
		hidden = false;
		
		mainImageView = new ImageView (context);
		addView (mainImageView);
		
		nameView = new TextView (context);
		addView (nameView);
		
		oriPriceView = new TextView (context);
		oriPriceView.setGravity (Gravity.BOTTOM);
		addView (oriPriceView);

		discountPriceView = new TextView (context);
		discountPriceView.setGravity (Gravity.BOTTOM);
		discountPriceView.setTextColor (Color.RED);
		addView (discountPriceView);
		
		clickButton = new Button (context);
		// The tag lets a shared click listener recover this cell from the pressed button.
		clickButton.setTag (this);
		clickButton.setBackgroundDrawable (context.getResources().getDrawable (R.drawable.button_transparent));
		addView (clickButton);
		
		addCartButton = new Button (context);
		addCartButton.setBackgroundDrawable (context.getResources().getDrawable (R.drawable.button_255_106_106));
		addCartButton.setText ("+");
		addCartButton.setTextColor (context.getResources().getColor (R.color.color_white));
		addCartButton.setGravity (Gravity.CENTER);
		addCartButton.setLines (1);
		addCartButton.setTag (this);
		// Stays hidden until bind finds a nonzero width in addCartButtonBounds.
		addCartButton.setVisibility (View.INVISIBLE);
		addCartButton.setPadding (0, 0, 0, 0);
		addView (addCartButton);
		
		soldOutShield = new Button (context);
		soldOutShield.setBackgroundColor (context.getResources().getColor (R.color.soldout_shield));
		soldOutShield.setVisibility (View.INVISIBLE);
		soldOutShield.setClickable (false);
		addView (soldOutShield);
		
		soldOutHint = new TextView (context);
		soldOutHint.setText (getContext().getResources().getString (R.string.soldout_hint1));
		soldOutHint.setTextColor (context.getResources().getColor (R.color.color_gray_130));
		soldOutHint.setBackgroundColor (context.getResources().getColor (R.color.color_gray_205));
		soldOutHint.setVisibility (View.INVISIBLE);
		addView (soldOutHint);
	}
	
	/**
	 * The Bitmap reference is shared with the new cell. setStock and setMainImage are used so the
	 * new cell's sold-out layer and image view match its data, and bind runs only if this cell has
	 * been bound, which is also what fills the new name and price labels.
	 */
	public GoodsItemView copy (Context context)
	{
		GoodsItemView newItem;
		
		newItem = new GoodsItemView (getContext());
		newItem.id = id;
		newItem.name = name;
		newItem.briefInfo = briefInfo;
		newItem.existsDetailInfo = existsDetailInfo;
		newItem.oriPrice = oriPrice;
		newItem.discountPrice = discountPrice;
		newItem.imageCount = imageCount;
		newItem.count = count;
		newItem.setStock (stock);
		newItem.removedFromServer = removedFromServer;
		newItem.hidden = hidden;
		newItem.setMainImage (mainImage);
		
		for (int i = 0; i < timestamps.length; ++i)
			newItem.timestamps[i] = timestamps[i];
		
		if (layout != null)
			newItem.bind (layout);
		
		return newItem;
	}
	
	public void setTimestamp (int type, long value) { timestamps[type] = value; }
    
    /**
     * Null until the first bind; StrikePriceListener reads it too.
     */
    LayoutMetrics layout;
    
	/**
	 * Must run after the name and prices are set, since it copies them into the labels here.
	 */
	public void bind (LayoutMetrics newLayout)
	{
		int topMargin;
		
		layout = newLayout;
		
		setBackgroundColor (getContext().getResources().getColor (R.color.color_white));
		
		// Top margin is the cell spacing when there are several columns, otherwise
		// layout.singleColumnSpacing.
		topMargin = (layout.columnCount > 1 ? LoginSessionManager.computeCellSpacing (layout) : layout.singleColumnSpacing);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams (layout.cellWidth, layout.cellHeight);
		// The left margin is always the computed cell spacing, whatever the column count.
		layoutParams.setMargins (LoginSessionManager.computeCellSpacing (layout), topMargin, 0, 0);
		setLayoutParams (layoutParams);
		
		// Click button.
		{
			RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			clickButton.setLayoutParams (buttonLayoutParams);
		}
		
		// Main image.
		AppUtils.applyLayout (mainImageView, new int[] { layout.imageBounds[0], layout.imageBounds[1],
			layout.imageBounds[2], layout.imageBounds[3] });

		// Name label.
		AppUtils.applyLayout (nameView, new int[] { layout.nameBounds[0], layout.nameBounds[1],
			layout.nameBounds[2], layout.nameBounds[3] });
		AppUtils.setTextStyle (nameView, TypedValue.COMPLEX_UNIT_PX, layout.nameTextSize, getContext().getResources().getColor (R.color.color_gray_130));
		nameView.setText (name);
		// A zero width in nameBounds hides the name but keeps its space.
		nameView.setVisibility (layout.nameBounds[2] == 0 ? View.INVISIBLE : View.VISIBLE);
		
		// 价格标签
		if (layout.oriPricePosition[0] == 0 && layout.oriPricePosition[1] == 0)
		    oriPriceView.setVisibility (View.GONE);
		else
		{
	        // Exact float comparison. Equal prices show one red price in priceTextSize. Different
	        // prices show the original in gray at oriPriceTextSize, struck through further down.
	        if (oriPrice != discountPrice)
	            AppUtils.setTextStyle (oriPriceView, TypedValue.COMPLEX_UNIT_PX, layout.oriPriceTextSize, getContext().getResources().getColor (R.color.color_gray_130));
	        else
	            AppUtils.setTextStyle (oriPriceView, TypedValue.COMPLEX_UNIT_PX, layout.priceTextSize, getContext().getResources().getColor (R.color.color_255_106_106));
	        
	        // Prefixed with the fullwidth currency sign U+FFE5.
	        oriPriceView.setText ("\uffe5" + AppUtils.formatFloat (oriPrice, 1));
	        AppUtils.applyLayout (oriPriceView, new int[] { layout.oriPricePosition[0], layout.oriPricePosition[1], 0, 0 });
	        // Reached only when oriPricePosition is not (0, 0); a (0, 0) position makes the label
	        // GONE instead.
	        oriPriceView.setVisibility (View.VISIBLE);
		}
		
		// Only one price is shown when the prices are equal or discountPriceOffset is (0, 0); e.g.
		// oriPrice 12.5 and discountPrice 9.9 with offset (8, 0) take the else branch and show
		// both.
		if ((layout.discountPriceOffset[0] == 0 && layout.discountPriceOffset[1] == 0) || oriPrice == discountPrice)
		{
            // Paint.setFlags replaces the whole flag set, so 0 clears a strike-through left by an
            // earlier bind.
            oriPriceView.getPaint().setFlags (0);
	        discountPriceView.setVisibility (View.INVISIBLE);
		}
		else
		{
	        oriPriceView.getPaint().setFlags (Paint.STRIKE_THRU_TEXT_FLAG);

		    AppUtils.setTextStyle (discountPriceView, TypedValue.COMPLEX_UNIT_PX, layout.discountPriceTextSize, getContext().getResources().getColor (R.color.color_255_106_106));
            discountPriceView.setText ("\uffe5" + AppUtils.formatFloat (discountPrice, 1));
            
	        // Temporary position that StrikePriceListener replaces once both price labels have
	        // real sizes.
	        AppUtils.applyLayout (discountPriceView, new int[] { 0, -999, 0, 0 });
	        discountPriceView.setVisibility (View.VISIBLE);
	        
	        // Placement waits for the pre-draw pass because getWidth and getHeight are 0 before
	        // layout.
	        oriPriceView.getViewTreeObserver().addOnPreDrawListener (new StrikePriceListener (this));
		}
		
		// 购物车按钮
		addCartButton.setTextSize (AppUtils.pxToDip (getContext(), layout.nameTextSize * 1.3f));
		// The "+" is sized at 1.3 times the name text, e.g. nameTextSize 20 px gives 26 px,
		// converted to dip for setTextSize.
		AppUtils.applyLayout (addCartButton, new int[] { this.layout.addCartButtonBounds[0], this.layout.addCartButtonBounds[1],
            this.layout.addCartButtonBounds[2], this.layout.addCartButtonBounds[3] });
        // Shown only for a nonzero width, the same rule as the name label.
        addCartButton.setVisibility (this.layout.addCartButtonBounds[2] != 0 ? View.VISIBLE : View.INVISIBLE);
		
		// Sold-out layer.
		{
		    RelativeLayout.LayoutParams params;
		    int hintTextSize;
		    
			params = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			soldOutShield.setLayoutParams (params);
			
			// The hint is a seventh of the shorter cell side, e.g. a 210 x 280 px cell gives 30
			// px.
			hintTextSize = this.layout.cellWidth <= this.layout.cellHeight ? this.layout.cellWidth : this.layout.cellHeight;
            hintTextSize /= 7;
			
			params = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule (RelativeLayout.CENTER_VERTICAL);
			params.addRule (RelativeLayout.CENTER_HORIZONTAL);

			soldOutHint.setLayoutParams (params);
			soldOutHint.setTextSize (AppUtils.pxToDip (getContext(), hintTextSize));
	        
		}
	}

	public boolean isExistsDetailInfo()
	{
		return existsDetailInfo;
	}

	/**
	 * Compares by identity, so a shared listener can tell the whole-cell button from the add-cart
	 * button, which carries the same tag.
	 */
	public boolean isClickButton (Button button) { return clickButton == button; }

	public boolean isRemovedFromServer()
	{
		return removedFromServer;
	}

	public String getBriefInfo()
	{
		return briefInfo;
	}

	public int getCount()
	{
		return count;
	}

	public float getDiscountPrice()
	{
		return discountPrice;
	}
	
	public int getID()
	{
		return id;
	}

	public int getImageCount()
	{
		return imageCount;
	}
	
	public Bitmap getMainImage() { return mainImage; }

	public String getName()
	{
		return name;
	}

	public float getOriPrice()
	{
		return oriPrice;
	}

	public int getStock()
	{
		return stock;
	}

	public void setBriefInfo (String briefInfo)
	{
		this.briefInfo = briefInfo;
	}

	public void setCount (int count)
	{
		this.count = count;
		if (this.count > 99)
			this.count = 99;
	}

	public void setDiscountPrice (float discountPrice)
	{
		this.discountPrice = discountPrice;
	}

	public void setExistsDetailInfo (boolean existsDetailInfo)
	{
		this.existsDetailInfo = existsDetailInfo;
	}

	public void setID (int id)
	{
		this.id = id;
	}

	public void setImageCount (int imageCount)
	{
		this.imageCount = imageCount;
	}

	/**
	 * Unlike the name and prices, the image shows at once, wrapped in a new BitmapDrawable on each
	 * call.
	 */
	public void setMainImage(Bitmap image)
	{
		mainImage = image;
		mainImageView.setImageDrawable (new BitmapDrawable (getContext().getResources(), mainImage));
	}

	public void setName (String name)
	{
		this.name = name;
	}

	public void setOriPrice (float oriPrice)
	{
		this.oriPrice = oriPrice;
	}

	public void setPressedCallBack (View.OnClickListener listener)
	{
		clickButton.setOnClickListener (listener);
	}

	public void setRemovedFromServerTag (boolean removedFromServer)
	{
		this.removedFromServer = removedFromServer;
	}

	/**
	 * setOnClickListener makes a view clickable, so clickability is set again afterwards to keep
	 * the button inert while stock is zero or below.
	 */
	public void setShortcutAddCartCallBack (View.OnClickListener listener)
	{
		addCartButton.setOnClickListener (listener);
		addCartButton.setClickable (getStock() > 0);
	}

	/**
	 * Zero or negative stock shows the shield and hint and disables add-cart; positive stock hides
	 * them again.
	 */
	public void setStock (int stock)
	{
		this.stock = stock;
		
		if (stock <= 0)
		{
			soldOutShield.setVisibility (View.VISIBLE);
			soldOutHint.setVisibility (View.VISIBLE);
			addCartButton.setClickable (false);
		}
		else if (stock > 0)
		{
			soldOutShield.setVisibility (View.INVISIBLE);
			soldOutHint.setVisibility (View.INVISIBLE);
			addCartButton.setClickable (true);
		}
	}
}

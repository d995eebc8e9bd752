/*
 * Sizes an image view during measurement from its drawable's intrinsic proportions. The
 * constructor reads the scale flags, an optional ancestor id and two ratios from XML attributes
 * once. onMeasure then caps the available content size by that ancestor, if it is found, and turns
 * the drawable's proportions into an exact width, height or both before handing off to ImageView's
 * own measurement.
 */
package com.IxneNo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView which can retain its aspect ratio and can optionally scale up to fill the available space.
 * 
 * <ul>
 * <li>If neither scaleByWidth or scaleByHeight is true, image will not be scaled.
 * <li>If scaleByWidth or scaleByHeight is true, image will scale on that axis to fill spare space,
 *     taking into account the aspect ratio.
 * <li>If both scaleByWidth and scaleByHeight is true, image will be scaled to fill all available
 *     space within the ImageView bounds on both axes.
 * </ul>
 * 
 */
public class AspectRatioImageView extends ImageView
{
	private final boolean scaleByWidth;
	private final boolean scaleByHeight;
	/**
	 * Id of an ancestor whose size caps the target; View.NO_ID turns the cap off.
	 */
	private final int referenceViewId;
	/**
	 * Fractions of the reference ancestor's width and height used as the cap; both default to 1.0,
	 * and the cap is applied only when at least one of them differs from 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;

	/**
	 * This constructor is used by the layout inflater.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		final TypedArray attributes = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.AspectRatioImageView, defStyle, 0);
		// The scaleBy attribute is a bit mask: bit 1 sets scaleByWidth and bit 2 sets
		// scaleByHeight, so a value of 3 sets both.
		scaleByWidth = ((attributes.getInt(R.styleable.AspectRatioImageView_scaleBy, 0) & 1) == 1);
		scaleByHeight = ((attributes.getInt(R.styleable.AspectRatioImageView_scaleBy, 0) & 2) == 2);
		referenceViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
		attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int paddedWidth, paddedHeight;

		// Padding is subtracted so the targets are content sizes, and it is added back when exact
		// specs are built.
		paddedWidth = getPaddingLeft() + getPaddingRight();
		paddedHeight = getPaddingTop() + getPaddingBottom();

		double targetWidth, targetHeight;

		// The spec size is taken whatever its mode, so an UNSPECIFIED spec can give 0, or a
		// negative target once padding is removed.
		targetWidth = MeasureSpec.getSize(widthMeasureSpec) - paddedWidth;
		targetHeight = MeasureSpec.getSize(heightMeasureSpec) - paddedHeight;

		// Limit the target size to a fraction of the reference ancestor's size.
		if ((this.referenceViewId != View.NO_ID) && ((this.widthRatio != 1.0) || (this.heightRatio != 1.0)))
		{
			double targetWidthLimit;
			double targetHeightLimit;
			ViewParent v = getParent();
			// Walks up the parent chain until the id matches or the root is passed; if there is no
			// match, no cap is applied.
			while (true)
			{
				if (v != null)
				{
					View view = ((View) v);
					if (view.getId() == this.referenceViewId)
					{
						ViewGroup.LayoutParams lp = view.getLayoutParams();
						if (lp != null)
						{
							// A fixed layout size is preferred; MATCH_PARENT and WRAP_CONTENT are
							// negative, so the ancestor's last measured size is used instead.
							if (lp.width > 0)
							{
								targetWidthLimit = lp.width;
							} else
							{
								targetWidthLimit = view.getMeasuredWidth();
							}
							targetWidthLimit = (targetWidthLimit * this.widthRatio) - paddedWidth;
							if (lp.height > 0)
							{
								targetHeightLimit = (lp.height * this.heightRatio) - paddedHeight;
							} else
							{
								targetHeightLimit = (view.getMeasuredHeight() * this.heightRatio) - paddedHeight;
							}
							// The cap only shrinks and ignores non-positive limits, e.g. a 1000 px
							// ancestor with widthRatio 0.5 and 20 px of padding gives a limit of
							// 480, so a target of 700 becomes 480.
							if ((targetWidthLimit > 0) && (targetWidth > targetWidthLimit))
							{
								targetWidth = targetWidthLimit;
							}
							if ((targetHeightLimit > 0) && (targetHeight > targetHeightLimit))
							{
								targetHeight = targetHeightLimit;
							}
						}
						// Stops at the first match even when its layout params are null.
						break;
					} else
					{
						v = view.getParent();
					}
				} else
				{
					break;
				}
			}
		}
		Drawable d = getDrawable();
		if (d != null)
		{
			if ((this.scaleByWidth) && (this.scaleByHeight))
			{
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				// A drawable with no intrinsic size reports -1, so normal measurement is used
				// instead.
				if ((intrinsicWidth > 0) && (intrinsicHeight > 0))
				{
					// The smaller scale keeps the image inside both axes, e.g. a 200x100 drawable
					// in a 400x400 target gives scales 2 and 4, and with 2 it is measured at
					// 400x200 plus padding; abs keeps the scale non-negative.
					double scale = Math.abs(targetWidth / intrinsicWidth);
					scale = Math.min(scale, Math.abs(targetHeight / intrinsicHeight));
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((intrinsicWidth * scale) + 0.5)) + paddedWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) ((intrinsicHeight * scale) + 0.5)) + paddedHeight, MeasureSpec.EXACTLY));
				} else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.scaleByWidth)
			{
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0)
				{
					double intrinsicHeight = d.getIntrinsicHeight();
					// The width spec passes through and the height follows from it, e.g. a target
					// of 300 with a 200x100 drawable gives 150 plus vertical padding.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) ((targetWidth * intrinsicHeight / intrinsicWidth) + 0.5) + paddedHeight, MeasureSpec.EXACTLY));
				} else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.scaleByHeight)
			{
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0)
				{
					double intrinsicWidth = d.getIntrinsicWidth();
					// Mirrors the width case: the height spec passes through and the width follows
					// from the drawable's proportions.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((targetHeight * intrinsicWidth / intrinsicHeight) + 0.5) + paddedWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}

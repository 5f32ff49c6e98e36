/*
 * Sizes an ImageView so its box follows the drawable's intrinsic aspect ratio. Flags read from
 * styled attributes choose the mode: the width drives the height, the height drives the width, or
 * both limit a uniform fit-inside scale. Before scaling, the available space from the measure
 * specs can be capped at a fraction of the fixed or measured size of a chosen ancestor. The
 * constructor reads all settings once into final fields. onMeasure recomputes everything on each
 * layout pass and ends by delegating to ImageView.onMeasure, with EXACTLY specs when it has sized
 * the image itself.
 */
package com.telsaria.dovadobvsvdsdvhsd;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An image view that sizes itself to the aspect ratio of its drawable,
 * optionally limited to a fraction of the size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean widthRatioEnabled;
	private final boolean heightRatioEnabled;
	/**
	 * Id of the ancestor whose size caps the available space; -1, the default when the attribute
	 * is absent, turns the cap off.
	 */
	private final int parentId;
	/**
	 * Fractions of the ancestor's width and height used as the cap; both default to 1.0, and when
	 * both are exactly 1.0 the ancestor lookup is skipped.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// Attribute 0 holds the flags: 1 sizes from the width, 2 from the height.
		this.widthRatioEnabled = (a.getInt(0, 0) & 1) == 1;
		// A flag value of 3 sets both bits and selects the fit-inside branch of onMeasure.
		this.heightRatioEnabled = (a.getInt(0, 0) & 2) == 2;
		// The remaining attributes are read by index within the styleable: index 2 gives the
		// ancestor id, 3 the width fraction and 1 the height fraction.
		this.parentId = a.getResourceId(2, -1);
		this.widthRatio = a.getFloat(3, 1.0F);
		this.heightRatio = a.getFloat(1, 1.0F);

		// The TypedArray must be recycled once read; every value needed later is already held in
		// the final fields above.
		a.recycle();
	}

	/**
	 * Works in content space: padding is removed from the spec sizes, the image is scaled into
	 * what is left, and padding is added back before the EXACTLY specs are built.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthPadding = this.getPaddingLeft() + this.getPaddingRight();
		final int heightPadding = this.getPaddingTop()
				+ this.getPaddingBottom();

		// Space available for the image itself, without padding.
		double widthSize = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
		double heightSize = MeasureSpec.getSize(heightMeasureSpec)
				- heightPadding;

		// Limit the available space to a fraction of the size of the ancestor
		// with the configured id, if there is such an ancestor.
		ViewGroup.LayoutParams lp = null;
		// A limit of zero or less means no cap; both stay zero when no ancestor matches or it has
		// no layout params.
		double widthLimit = 0;
		double heightLimit = 0;
		if (this.parentId != -1
				&& ((this.widthRatio != 1.0) || (this.heightRatio != 1.0))) {

			// Walks up the parent chain until the id matches; a parent that is not a View ends the
			// walk with null.
			View parent = (View) this.getParent();
			while (parent != null) {
				if (parent.getId() == parentId) {
					break;
				}
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
			if (parent != null) {
				lp = parent.getLayoutParams();
				if (lp != null) {
					// A fixed layout width is used as is; MATCH_PARENT and WRAP_CONTENT are
					// negative, so they fall back to the ancestor's last measured width.
					widthLimit = lp.width > 0 ? lp.width : parent
							.getMeasuredWidth();
					// For example, an ancestor 1000 px wide, a ratio of 0.5 and 20 px of
					// horizontal padding give a width limit of 1000 * 0.5 - 20 = 480.
					widthLimit *= this.widthRatio;
					widthLimit -= widthPadding;
					if (lp.height > 0) {
						heightLimit = lp.height;
					} else {
						heightLimit = parent.getMeasuredHeight();
					}
					heightLimit *= this.heightRatio;
					heightLimit -= heightPadding;
					// The limit only shrinks the available size and never grows it; a limit pushed
					// to zero or below by padding is ignored.
					if (widthLimit > 0 && widthSize > widthLimit) {
						widthSize = widthLimit;
					}
					if (heightLimit > 0 && heightSize > heightLimit) {
						heightSize = heightLimit;
					}

				}
			}
		}

		// Without an image there is nothing to scale, so measure as usual.
		final Drawable d = this.getDrawable();
		if (d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		if (widthRatioEnabled && heightRatioEnabled) {
			final double drawableWidth = d.getIntrinsicWidth();
			final double drawableHeight = d.getIntrinsicHeight();
			// A drawable with no intrinsic size, reported as -1 (for example a colour drawable),
			// has no aspect ratio, so measure as usual.
			if (drawableWidth <= 0 || drawableHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;

			}

			// Scale the image so that it fits inside the available space.
			final double scale = Math.min(Math.abs(widthSize / drawableWidth),
					Math.abs(heightSize / drawableHeight));

			// For example, 400 x 300 available and a 200 x 100 drawable give a scale of min(2, 3)
			// = 2, so the image becomes 400 x 200.
			final double scaledImageWidth, scaledImageHeight;
				scaledImageWidth = drawableWidth * scale;
				scaledImageHeight = drawableHeight * scale;

			// Adding 0.5 before the int cast rounds to the nearest pixel; padding is added back so
			// the measured size includes it.
			super.onMeasure(MeasureSpec.makeMeasureSpec(
					(int) (scaledImageWidth + 0.5) + widthPadding, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(
							(int) (scaledImageHeight + 0.5) + heightPadding, MeasureSpec.EXACTLY));
			return;
		
		} else if (widthRatioEnabled) {
			final double drawableWidth = d.getIntrinsicWidth();
			if (drawableWidth <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;

			}
			final double drawableHeight = d.getIntrinsicHeight();
			// Height follows width: 300 px available for a 200 x 100 drawable gives 100 * 300 /
			// 200 = 150 plus vertical padding, and the width spec is passed on as received.
			int height = (int) ((drawableHeight * widthSize / drawableWidth) + 0.5) + heightPadding;
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
					height, MeasureSpec.EXACTLY));
			return;
		
		} else if (this.heightRatioEnabled) {
			final double drawableHeight = d.getIntrinsicHeight();
			if (drawableHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;

			}
			final double drawableWidth = d.getIntrinsicWidth();
			// Mirror of the width case: the height drives the width by the drawable's
			// width-to-height ratio, and the height spec is passed on as received.
			int width = (int) ((drawableWidth * heightSize / drawableHeight) + 0.5) + widthPadding;
			super.onMeasure(MeasureSpec
					.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
			return;
		
		}
		// With no ratio flag set, the view measures like a plain ImageView.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}

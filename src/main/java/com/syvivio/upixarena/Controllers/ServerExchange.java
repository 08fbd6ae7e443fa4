/*
 * Wraps an ImageView to load its drawable and tint from AppCompatImageView layout attributes, to
 * replace its image by resource ID and to reapply tint afterwards. setImageResource ends by
 * calling applyTint. On API 21 applyTint reads the view's tint into a reused TintInfo; otherwise
 * it falls back to fallbackTint. Every method casts target to ImageView or View, so only the
 * ImageView constructor suits them; the String constructor stores a concatenated request and a
 * HostRotator instead.
 */
package com.syvivio.upixarena.Controllers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.syvivio.upixarena.R;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.TintInfo;
import androidx.appcompat.widget.TintTypedArray;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.core.widget.TintableImageSourceView;

import text.BannerNames;
import tint.DrawableTint;
import tint.DrawableUtils;

public final class ServerExchange {

	/**
	 * Holds the ImageView from the first constructor, or the BannerNames.concat result from the
	 * second.
	 */
	public final Object target;
	/**
	 * On API 21 this holds a TintInfo that applyTint creates once and reuses; the String
	 * constructor puts a HostRotator here.
	 */
	public Object tintInfo;
	public int state;
	public Object fallbackTint;

	public ServerExchange(ImageView view) {
		this.state = 0;
		this.target = view;
	}

	public ServerExchange(String message) {
		this.tintInfo = new com.syvivio.upixarena.Model.HostRotator(0);
		this.state = 0;
		this.fallbackTint = "";
		this.target = BannerNames.concat("statReq \"", message, "\"");
	}

	public void applyTint() { // Appliquer le tint sur le drawable de l'ImageView
		ImageView view = (ImageView)this.target;
		Drawable d = view.getDrawable(); // Récupère le drawable de la source de l'image
		if (d != null) { // ImageView.setImageDrawable() n'a pas été appelée avec null
			DrawableUtils.prepareDrawable(d);
			// Si un tint est disponible, l'appliquer
			if (d != null) {
				// Si un tint est défini, appliquer le tint au drawable
				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) { // Nous sommes sur Lolipop, nous avons donc besoin d'un Tint spécial
					if (this.tintInfo == null) {
						this.tintInfo = new TintInfo();
					}
					TintInfo tmpInfo = (TintInfo)this.tintInfo;

					// Comblez la structure TintInfo avec les paramètres du ImageView
					tmpInfo.mTintList = null;
					// All four fields are reset on each call, so a tint from an earlier call can't
					// linger once the view has none.
					tmpInfo.mHasTintList = false;
					tmpInfo.mTintMode = null;
					tmpInfo.mHasTintMode = false;
					final ColorStateList tintList;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						tintList = ImageViewCompat.getImageTintList(view);
					} else if (view instanceof TintableImageSourceView) {
						tintList = ((TintableImageSourceView) view).getSupportImageTintList();
					} else {
						tintList = null;
					}
					if (tintList != null) {
						tmpInfo.mHasTintList = true;
						tmpInfo.mTintList = tintList;
					}
					final android.graphics.PorterDuff.Mode tintMode;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						tintMode = ImageViewCompat.getImageTintMode(view);
					} else if (view instanceof TintableImageSourceView) {
						tintMode = ((TintableImageSourceView) view).getSupportImageTintMode();
					} else {
						tintMode = null;
					}
					if (tintMode != null) {
						tmpInfo.mHasTintMode = true;
						tmpInfo.mTintMode = tintMode;
					}
					// The API 21 tint is applied only if the view has a tint list or mode;
					// returning here skips the fallback.
					if (tmpInfo.mHasTintList || tmpInfo.mHasTintMode) {
						DrawableTint.tintDrawable(d, tmpInfo, view.getDrawableState());
						return;
					}
				}
				// Sinon, appliquer le tint de secours sur le drawable
				final TintInfo tintInfo = (TintInfo)this.fallbackTint;
				if (tintInfo != null) { // Si un tint fallback est défini, l'appliquer au drawable
					DrawableTint.tintDrawable(d, tintInfo, view.getDrawableState());
				}
			}
		}
	}

	public void setImageResource(int resId) { // Mise à jour de l'image
		ImageView view = (ImageView)this.target;
		// A resource ID of 0 clears the image without a lookup; in both cases the tint is then
		// reapplied.
		if (resId != 0) {
			final Drawable d = AppCompatResources.getDrawable(view.getContext(), resId);
			if (d != null) {
				DrawableUtils.prepareDrawable(d);
			}
			view.setImageDrawable(d); // Remplace l'ancien drawable par le nouveau
		} else {
			view.setImageDrawable(null);
		}

		applyTint();
	}

	public void loadFromAttributes(AttributeSet attrs, int defStyleAttr) {
		Context context = ((View) target).getContext();
		// The TintTypedArray must be recycled after reading, which the finally block does even if
		// a read throws.
		final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.AppCompatImageView, defStyleAttr, 0);
		ViewCompat.saveAttributeDataForStyleable((ImageView) target, ((View) target).getContext(), R.styleable.AppCompatImageView, attrs, a.getWrappedTypeArray(), defStyleAttr, 0);
		try {
			Drawable d = ((ImageView)target).getDrawable();
			final TypedArray typedArray = a.getWrappedTypeArray();

			// srcCompat is loaded only if the view has no drawable yet, so an image already set
			// wins; -1 marks the attribute as absent.
			if (d == null) {
				final int id = typedArray.getResourceId(R.styleable.AppCompatImageView_srcCompat, -1);
				if (id != -1)  {
					d = AppCompatResources.getDrawable(((View) target).getContext(), id);
					if (d != null) ((ImageView)target).setImageDrawable(d);
				}
			}
			if (d != null) {
				DrawableUtils.prepareDrawable(d);
			}

			if (typedArray.hasValue(R.styleable.AppCompatImageView_tint)) {
				final ColorStateList tint = a.getColorStateList(R.styleable.AppCompatImageView_tint);
				// From API 21 the tint goes straight to the view; below that only
				// TintableImageSourceView implementations receive it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					ImageViewCompat.setImageTintList((ImageView) target, tint);

					// On exactly API 21 the drawable gets the view's current drawable state and is
					// set again, but only when a tint list exists.
					if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
						final Drawable imageViewDrawable = ((ImageView) target).getDrawable();
						final boolean hasTint = ImageViewCompat.getImageTintList((ImageView) target) != null;
						if (imageViewDrawable != null && hasTint) {
							if (imageViewDrawable.isStateful()) {
								imageViewDrawable.setState(((View) target).getDrawableState());
							}
							((ImageView) target).setImageDrawable(imageViewDrawable);
						}
					}
				} else {

					// Below Lollipop, only views implementing TintableImageSourceView take the tint; other
					// views are left untinted.
					if (target instanceof TintableImageSourceView) ((TintableImageSourceView) target).setSupportImageTintList(tint);
				}
			}

			if (typedArray.hasValue(R.styleable.AppCompatImageView_tintMode)) {
				// -1 is the default for a missing value, and parseTintMode then returns the given
				// null default.
				final android.graphics.PorterDuff.Mode tintMode = androidx.appcompat.widget.DrawableUtils.parseTintMode(typedArray.getInt(R.styleable.AppCompatImageView_tintMode, -1), null);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					ImageViewCompat.setImageTintMode((ImageView) target, tintMode);
					// Same API 21 refresh as for the tint list, skipped when a mode is set without
					// a tint list.
					if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
						final Drawable imageViewDrawable = ((ImageView) target).getDrawable();
						final boolean hasTint = ImageViewCompat.getImageTintList((ImageView) target) != null;
						if (imageViewDrawable != null && hasTint) {
							if (imageViewDrawable.isStateful()) {
								imageViewDrawable.setState(((View) target).getDrawableState());
							}
							((ImageView) target).setImageDrawable(imageViewDrawable);
						}
					}
				} else {
					if (target instanceof TintableImageSourceView)
						((TintableImageSourceView) target).setSupportImageTintMode(tintMode);
				}
			}
		} finally {
			a.recycle();
		}
	}

}

package it.galvezo.easysetup.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;

import java.lang.reflect.Method;

/**
 * Dialog whose buttons call a reflective Method on the owning activity. A button given a Method
 * stays open after a tap unless that method closes it. A button without one just closes the
 * dialog.
 */
public class BaseAlertDialog extends AlertDialog {

	/**
	 * The {@link BaseAlertDialog} builder
	 */
	public static class Builder<T extends Builder<T>> {

		/** Activity */
		private final Activity activity;
		
		/** Title */
		private int titleResId;

		/** Show positive button? */
		private boolean showPositive;

		/** Show neutral button? */
		private boolean showNeutral;

		/** Show negative button? */
		private boolean showNegative;
		
		/** On positive */
		private Method onPositive;

		/** On neutral */
		private Method onNeutral;

		/** On negative */
		private Method onNegative;

		/** Positive label */
		private String positiveLabel;

		/** Neutral label */
		private String neutralLabel;

		/** Negative label */
		private String negativeLabel;

		/**
		 * Constructs the {@link Builder} of {@link BaseAlertDialog}.
		 * 
		 * @param activity Activity
		 * @param titleResId Title
		 */
		public Builder(@NonNull final Activity activity, final int titleResId) {
			this.activity = activity;
			this.titleResId = titleResId;
			showPositive = false;
			showNeutral = false;
			showNegative = false;
			// The placeholder labels are read only after the matching setter has run, and that
			// setter always replaces them.
			positiveLabel = " --- ";
			neutralLabel = " --- ";
			negativeLabel = " --- ";
		}

		/**
		 * Set the ability to show the positive button
		 * 
		 * @param onPositive On positive
		 * @param positiveLabel Positive label
		 * 
		 * @return {@link BaseAlertDialog.Builder}
		 */
		public T setPositive(final Method onPositive, final String positiveLabel) {
			// The Method is invoked on the activity with no arguments, so it must take no
			// parameters and belong to the activity's class or a superclass. A null Method still
			// shows the button, which then only closes the dialog.
			this.showPositive = true;
			this.onPositive = onPositive;
			this.positiveLabel = positiveLabel;
			return (T) this;
		}
		
		/**
		 * Set the ability to show the neutral button
		 * 
		 * @param onNeutral On neutral
		 * @param neutralLabel Neutral label
		 * 
		 * @return {@link BaseAlertDialog.Builder}
		 */
		public T setNeutral(final Method onNeutral, final String neutralLabel) {
			this.showNeutral = true;
			this.onNeutral = onNeutral;
			this.neutralLabel = neutralLabel;
			return (T) this;
		}
		
		/**
		 * Set the ability to show the negative button
		 * 
		 * @param onNegative On negative
		 * @param negativeLabel Negative label
		 * 
		 * @return {@link BaseAlertDialog.Builder}
		 */
		public T setNegative(final Method onNegative, final String negativeLabel) {
			this.showNegative = true;
			this.onNegative = onNegative;
			this.negativeLabel = negativeLabel;
			return (T) this;
		}

		/**
		 * Returns an instance of {@link BaseAlertDialog}.
		 * 
		 * @return instance of {@link BaseAlertDialog}
		 */
		public BaseAlertDialog build() {
			return new BaseAlertDialog(this);
		}

	}

	/** Activity */
	private final Activity activity;

	/** On positive */
	private Method onPositive;

	/** On negative */
	private Method onNegative;

	/** On neutral */
	private Method onNeutral;

	/**
	 * Constructs the {@link BaseAlertDialog}.
	 * 
	 * @param builder Builder
	 */
	protected BaseAlertDialog(final BaseAlertDialog.Builder<?> builder) {
		// The activity serves as both the dialog's context and the receiver of every callback.
		super(builder.activity);
		
		activity = builder.activity;

		onPositive = builder.onPositive;
		onNeutral = builder.onNeutral;
		onNegative = builder.onNegative;
		
		setTitle(builder.titleResId); 

		if (builder.showPositive) {
			// A no-op listener is enough here: setButton only needs to create the button. The real
			// handler is attached in onCreate, because getButton returns null before the dialog is
			// created.
			setButton(BUTTON_POSITIVE, builder.positiveLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// Nothing to do
				}
			});
		}

		if (builder.showNeutral) {
			setButton(BUTTON_NEUTRAL, builder.neutralLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// Nothing to do
				}
			});
		}
		
		if (builder.showNegative) {
			setButton(BUTTON_NEGATIVE, builder.negativeLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// Nothing to do
				}
			});
		}
	}

	/**
	 * Invoked when the dialog is created; binds the button callbacks
	 * 
	 * @param savedInstanceState Saved state
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// This must run first, because the button views exist only after the base class has built
		// the layout.
		super.onCreate(savedInstanceState);
		
		// Buttons
		final Button positiveButton = getButton(BUTTON_POSITIVE);
		final Button neutralButton = getButton(BUTTON_NEUTRAL);
		final Button negativeButton = getButton(BUTTON_NEGATIVE);
		
		// Positive
		if (positiveButton != null && onPositive != null) {
			// Replacing the view's click listener bypasses the one AlertDialog installs, so the
			// tap no longer dismisses the dialog by itself.
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					try {
						onPositive.invoke(activity);
					} catch (final Exception e) {
						Log.e("BaseAlertDialog", "Positive callback failed", e);
					}
				}
			});
		}
		
		// Neutral
		if (neutralButton != null && onNeutral != null) {
			neutralButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					try {
						onNeutral.invoke(activity);
					} catch (final Exception e) {
						Log.e("BaseAlertDialog", "Neutral callback failed", e);
					}
				}
			});
		}

		// Negative
		if (negativeButton != null && onNegative != null) {
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					try {
						onNegative.invoke(activity);
					} catch (final Exception e) {
						Log.e("BaseAlertDialog", "Negative callback failed", e);
					}
				}
			});
		}
	}
}

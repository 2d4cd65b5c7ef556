/*
 * Shows and hides a full-screen loading overlay, made of a centred indeterminate spinner and a
 * tinted view, and blocks touches while it shows. The constructor attaches both views to the
 * activity's root view once and hides them. show and hide then only toggle visibility and the
 * window's not-touchable flag, so they should be called in pairs.
 */
package com.syvinix.katoen.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.syvinix.katoen.R;

public class ViewLoadingHandler
{

	private ProgressBar mProgressBar;
	private View opaqueView;

	private Context mContext;

	public ViewLoadingHandler( Context context ) {
		this.mContext = context;
		// The context must be an AppCompatActivity, or this cast throws ClassCastException; show
		// and hide make the same cast again.
		ViewGroup rootView = (ViewGroup) ((AppCompatActivity) context).findViewById(android.R.id.content).getRootView();

		//Create ProgressBar
		mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		mProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		mProgressBar.setIndeterminate(true);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		RelativeLayout relLayout = new RelativeLayout(context);
		relLayout.setGravity(Gravity.CENTER);
		relLayout.addView(mProgressBar);
		rootView.addView(relLayout, params);

		//Create opaque view
		opaqueView = new View(context);
		opaqueView.setBackgroundColor(mContext.getResources().getColor(R.color.colorBlackLoading));
		rootView.addView(opaqueView, params);

		mProgressBar.setVisibility(View.INVISIBLE);
		opaqueView.setVisibility(View.INVISIBLE);
	}

	public void show(){
		mProgressBar.setVisibility(View.VISIBLE);
		// FLAG_NOT_TOUCHABLE stops the whole window from receiving touches until hide clears it.
		opaqueView.setVisibility(View.VISIBLE);
		((AppCompatActivity) mContext).getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}

	public void hide(){
		mProgressBar.setVisibility(View.INVISIBLE);
		opaqueView.setVisibility(View.INVISIBLE);
		((AppCompatActivity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}

	/**
	 * Replaces the white tint set in the constructor.
	 */
	public void setProgresBarColor(int color){
		mProgressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
}

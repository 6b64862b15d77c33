/*
 * A fragment that shows one layout resource chosen by the caller. newInstance puts the resource id
 * into the arguments bundle. onCreate reads it back into layoutResId, and onCreateView inflates
 * it. The fragment therefore gets its layout only when it is created through newInstance.
 */
package com.pelnelia.fbwrapper;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LayoutFragment extends Fragment {
	private int layoutResId;

	public static LayoutFragment newInstance(int resId) {
		LayoutFragment fragment = new LayoutFragment();
		Bundle args = new Bundle();
		// Arguments are kept when the framework recreates the fragment, so the id survives a
		// rotation where a constructor field would not.
		args.putInt("layoutResId", resId);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(layoutResId, container, false);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null && getArguments().containsKey("layoutResId")) {
			layoutResId = getArguments().getInt("layoutResId");
		}
	}
}

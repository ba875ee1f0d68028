package com.iab.omid.library.kidoznet.c;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;

public class d implements a_2 {

	/**
	 * Every a(View) call reuses this array to receive screen x and y, so calls on one instance
	 * must not overlap.
	 */
	private final int[] a;

	public d(){
		this.a = new int[2];
	}

	// Visits the children in child index order.
	private void a(ViewGroup parent, JSONObject root, a_2.aInterface callback) {
		for (int index = 0; index < parent.getChildCount(); index++) {
			callback.a(parent.getChildAt(index), this, root);
		}
	}

	// Visits the children grouped and sorted by ascending Z value.
	private void b(ViewGroup parent, JSONObject root, a_2.aInterface callback) {
		final HashMap<Float, ArrayList<View>> hierarchy = new HashMap<>();

		for (int index = 0; index < parent.getChildCount(); index++) {
			View child = parent.getChildAt(index);
			ArrayList<View> viewsForZ = hierarchy.get(child.getZ());
			if (viewsForZ == null) {
				viewsForZ = new ArrayList<>();
				hierarchy.put(child.getZ(), viewsForZ);
			}
			viewsForZ.add(child);
		}

		// Ascending Z puts lower views first, and views sharing a Z keep their child index order.
		ArrayList<Float> zKeys = new ArrayList<>(hierarchy.keySet());
		Collections.sort(zKeys);

		for (Float zKey : zKeys) {
			for (View view : hierarchy.get(zKey)) {
				callback.a(view, this, root);
			}
		}
	}

	/**
	 * Only a ViewGroup has children to visit, so any other root makes no callbacks.
	 */
	@Override
	public void a(View root, JSONObject rootObject, a_2.aInterface callback, boolean hasWindowFocus) {
		if (root instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) root;
			if (hasWindowFocus) {
				b(parent, rootObject, callback);
			} else {
				a(parent, rootObject, callback);
			}
		}
	}

	@Override
	public JSONObject a(View v) {
		// A null view maps to a zero rectangle.
		if(v == null)
			return com.iab.omid.library.kidoznet.d.b.a(0, 0, 0, 0);

		int width = v.getWidth();
		int height = v.getHeight();
		v.getLocationOnScreen(a);
		return com.iab.omid.library.kidoznet.d.b.a(a[0], a[1], width, height);
	}

}

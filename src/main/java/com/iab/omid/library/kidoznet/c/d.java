/*
 * Visits the direct children of a view, passing each to a callback with this instance and a shared
 * JSON root, and builds a JSON object from a view's screen position and size. When the window has
 * focus, children are visited in ascending Z order; otherwise they are visited in index order.
 */
package com.iab.omid.library.kidoznet.c;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;

public class d implements a_2 {

	/**
	 * Reusable buffer for getLocationOnScreen: slot 0 receives x and slot 1 receives y.
	 */
	private final int[] locationOnScreen;

	public d(){
		this.locationOnScreen = new int[2];
	}

	// Visits the children in child index order.
	private void visitChildren(ViewGroup parent, JSONObject root, a_2.aInterface callback) {
		for (int index = 0; index < parent.getChildCount(); index++) {
			callback.a(parent.getChildAt(index), this, root);
		}
	}

	// Visits the children grouped and sorted by ascending Z value.
	private void visitChildrenByZ(ViewGroup parent, JSONObject root, a_2.aInterface callback) {
		final HashMap<Float, ArrayList<View>> hierarchy = new HashMap<>();

		for (int index = 0; index < parent.getChildCount(); index++) {
			View child = parent.getChildAt(index);
			// Children with equal Z share one list in index order; for example, Z values 2, 0, 2
			// give 0 → [second] and 2 → [first, third].
			ArrayList<View> viewsForZ = hierarchy.get(child.getZ());
			if (viewsForZ == null) {
				viewsForZ = new ArrayList<>();
				hierarchy.put(child.getZ(), viewsForZ);
			}
			viewsForZ.add(child);
		}

		ArrayList<Float> zKeys = new ArrayList<>(hierarchy.keySet());
		// Ascending sort sends lower-Z children to the callback first.
		Collections.sort(zKeys);

		for (Float zKey : zKeys) {
			for (View view : hierarchy.get(zKey)) {
				callback.a(view, this, root);
			}
		}
	}

	@Override
	public void a(View root, JSONObject rootObject, a_2.aInterface callback, boolean hasWindowFocus) {
		// A view that is not a ViewGroup has no children, so nothing is visited.
		if (root instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) root;
			if (hasWindowFocus) {
				visitChildrenByZ(parent, rootObject, callback);
			} else {
				visitChildren(parent, rootObject, callback);
			}
		}
	}

	@Override
	public JSONObject a(View v) {
		// A null view yields an all-zero rectangle.
		if(v == null)
			return com.iab.omid.library.kidoznet.d.b.a(0, 0, 0, 0);

		int width = v.getWidth();
		int height = v.getHeight();
		v.getLocationOnScreen(locationOnScreen);
		return com.iab.omid.library.kidoznet.d.b.a(locationOnScreen[0], locationOnScreen[1], width, height);
	}

}

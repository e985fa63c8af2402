/*
 * No map tiles are drawn, unlike Google Maps; the view is one flat colour under the marker labels.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps (a renderer that needs Google's services). It keeps its markers and
 * camera; camera moves finish at once. Its view shows each visible marker as a small label at the
 * marker's point, and tapping a label is a tap on the marker's info window.
 */
public class GoogleMap {

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();
		void onCancel();
	}

	final FrameLayout view;
	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 12, 0);
	private OnInfoWindowClickListener infoWindowClickListener;

	private final Runnable redraw = new Runnable() {
		public void run() {
			view.removeAllViews();
			for (final Marker marker : new ArrayList<Marker>(markers)) {
				if (marker.isRemoved() || !marker.isVisible())
					continue;
				Point point = getProjection().toScreenLocation(marker.getPosition());
				TextView label = new TextView(view.getContext());
				label.setText(marker.getTitle());
				label.setTextColor(Color.BLACK);
				label.setBackgroundColor(Color.WHITE);
				label.setCompoundDrawablesWithIntrinsicBounds(marker.getIconResource(), 0, 0, 0);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				params.leftMargin = point.x;
				params.topMargin = point.y;
				label.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (infoWindowClickListener != null)
							infoWindowClickListener.onInfoWindowClick(marker);
					}
				});
				view.addView(label, params);
			}
		}
	};

	GoogleMap(Context context) {
		view = new FrameLayout(context) {
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				post(redraw);
			}
		};
		view.setBackgroundColor(Color.rgb(0xCF, 0xD8, 0xC8));
	}

	/**
	 * Does nothing, while Google Maps turns on its my-location layer.
	 */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/**
	 * The listener is dropped and never called, unlike Google Maps.
	 */
	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight());
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.apply(camera, view.getWidth(), view.getHeight());
		redraw.run();
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/**
	 * No animation: the move lands at once and onFinish follows straight away.
	 */
	public void animateCamera(CameraUpdate update, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null)
			callback.onFinish();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, redraw);
		markers.add(marker);
		redraw.run();
		return marker;
	}
}

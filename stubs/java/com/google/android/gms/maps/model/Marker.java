package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps: a marker on the map. The map is told of each change, to redraw.
 */
public final class Marker {

	private final MarkerOptions options;
	private final Runnable onChange;
	private boolean visible = true, removed = false;

	public Marker(MarkerOptions options, Runnable onChange) {
		this.options = options;
		this.onChange = onChange;
	}

	public LatLng getPosition() { return options.position; }
	public String getTitle() { return options.title; }
	public String getSnippet() { return options.snippet; }
	public int getIconResource() { return options.icon == null ? 0 : options.icon.resourceId; }
	public boolean isVisible() { return visible; }
	public boolean isRemoved() { return removed; }

	public void setVisible(boolean visible) {
		this.visible = visible;
		onChange.run();
	}

	public void remove() {
		removed = true;
		onChange.run();
	}
}

package org.brarimex.foundation3.placeables;

/**
 * Stand-in for the foundation library's placeable type: holds the ctype value.
 */
public class PlaceableTypeHolder {

	private final String type;

	private PlaceableTypeHolder(String type) {
		this.type = type;
	}

	public static PlaceableTypeHolder createInstance(String type) {
		return new PlaceableTypeHolder(type);
	}

	/**
	 * Returns the ctype value as given.
	 */
	public String getType() {
		return this.type;
	}
}

package org.brarimex.foundation3.placeables;

/**
 * Stand-in for the foundation library's placeable kinds: opening, closing or standalone tag.
 */
public enum PlaceableClosingType {
	OPEN, CLOSE, STANDALONE
}

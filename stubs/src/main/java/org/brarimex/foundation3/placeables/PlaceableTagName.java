package org.brarimex.foundation3.placeables;

/**
 * Stand-in for the foundation library's XLIFF inline tag names.
 */
public enum PlaceableTagName {
	PH, BPT, EPT
}

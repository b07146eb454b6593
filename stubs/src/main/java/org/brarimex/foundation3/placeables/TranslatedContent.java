package org.brarimex.foundation3.placeables;

/**
 * Stand-in for the foundation library's source and target pair; the builder reads only the source.
 */
public interface TranslatedContent {

	TranslatableContentBuilder.TranslatableContent getSourceContent();
}

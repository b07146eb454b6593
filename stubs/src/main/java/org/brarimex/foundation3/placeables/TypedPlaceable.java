package org.brarimex.foundation3.placeables;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the foundation library's inline tag: written as ph, bpt or ept.
 */
public class TypedPlaceable {

	private final PlaceableClosingType closingType;

	private final List<Object> content;

	private final PlaceableTypeHolder type;

	private final String id;

	private String referenceId;

	private String equivText;

	private String displayText;

	public TypedPlaceable(PlaceableClosingType closingType, String content, PlaceableTypeHolder type, String id) {
		this(closingType, Collections.<Object>singletonList(content), type, id);
	}

	public TypedPlaceable(PlaceableClosingType closingType, PlaceableContentBuilder.PlaceableContent content,
			PlaceableTypeHolder type, String id) {
		this(closingType, content.getItems(), type, id);
	}

	private TypedPlaceable(PlaceableClosingType closingType, List<Object> content, PlaceableTypeHolder type,
			String id) {
		this.closingType = closingType;
		this.content = content;
		this.type = type;
		this.id = id;
	}

	public PlaceableClosingType getClosingType() {
		return this.closingType;
	}

	/**
	 * Returns the content parts in order, as in PlaceableContent.getItems().
	 */
	public List<Object> getContent() {
		return this.content;
	}

	public PlaceableTypeHolder getType() {
		return this.type;
	}

	public String getId() {
		return this.id;
	}

	public String getReferenceId() {
		return this.referenceId;
	}

	public void setReferenceId(String referenceId) {
		this.referenceId = referenceId;
	}

	public String getEquivText() {
		return this.equivText;
	}

	public void setEquivText(String equivText) {
		this.equivText = equivText;
	}

	public String getDisplayText() {
		return this.displayText;
	}

	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}
}

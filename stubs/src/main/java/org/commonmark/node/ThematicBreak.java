package org.commonmark.node;

/**
 * Stand-in for the extended CommonMark node model, which cannot be had: a thematic break, kept whole in its prefix.
 */
public class ThematicBreak extends Node {
}

package org.commonmark.node;

/**
 * Stand-in for the extended CommonMark node model, which cannot be had: a definition list (not produced by the parser).
 */
public class DefinedList extends Node {
}

package org.commonmark.node;

/**
 * Stand-in for the extended CommonMark node model, which cannot be had: an ordered list.
 */
public class OrderedList extends Node {
}

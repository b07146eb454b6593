package org.commonmark.node;

/**
 * Stand-in for the extended CommonMark node model, which cannot be had: an ATX or setext heading.
 */
public class Heading extends Node {
}

package org.commonmark.node;

/**
 * Stand-in for the extended CommonMark node model, which cannot be had: a line end inside a paragraph.
 */
public class SoftLineBreak extends Node {
}

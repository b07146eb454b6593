package org.commonmark.node;

/**
 * Stand-in for the extended CommonMark node model, which cannot be had: a line end after two or
 * more spaces inside a paragraph.
 */
public class HardLineBreak extends Node {
}

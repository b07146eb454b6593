package org.commonmark.ext.gfm.tables;

import org.commonmark.node.Node;

/**
 * Stand-in for the extended CommonMark node model, which cannot be had: a table cell; its prefix is
 * the pipe and spaces before its text.
 */
public class TableCell extends Node {
}

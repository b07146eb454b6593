package org.commonmark.ext.gfm.tables;

import org.commonmark.node.Node;

/**
 * Stand-in for the extended CommonMark node model, which cannot be had: the header part of a table.
 */
public class TableHead extends Node {
}

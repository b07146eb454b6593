package org.commonmark.ext.gfm.tables;

import org.commonmark.node.Node;

/**
 * Stand-in for the extended CommonMark node model, which cannot be had: a table row.
 */
public class TableRow extends Node {
}

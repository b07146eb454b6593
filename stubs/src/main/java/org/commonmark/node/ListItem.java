package org.commonmark.node;

/**
 * Stand-in for the extended CommonMark node model, which cannot be had: a list item; its prefix is
 * its marker with indentation.
 */
public class ListItem extends Node {
}

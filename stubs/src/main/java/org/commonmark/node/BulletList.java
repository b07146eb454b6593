package org.commonmark.node;

/**
 * Stand-in for the extended CommonMark node model, which cannot be had: a bullet list.
 */
public class BulletList extends Node {
}

package org.commonmark.node;

/**
 * Stand-in for the extended CommonMark node model, which cannot be had: an indented code block,
 * kept whole in its prefix.
 */
public class IndentedCodeBlock extends Node {
}

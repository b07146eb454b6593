package org.commonmark.node;

/**
 * Stand-in for the extended CommonMark node model, which cannot be had: a fenced code block, kept whole in its prefix.
 */
public class FencedCodeBlock extends Node {
}

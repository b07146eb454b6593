package org.brarimex.foundation3.core.progress;

/**
 * Stand-in for the foundation library's progress listener. The filter only passes it around.
 */
public interface ProcessStatusListener {
}

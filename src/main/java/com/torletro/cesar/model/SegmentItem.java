/*
 * Common type for Segment items, each describing itself as multi-line text.
 */
package com.torletro.cesar.model;

public interface SegmentItem
{
	public String describe();
}

/*
 * Holds a trim range's start and end times and an active flag.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor.controls;

public final class TrimState {
	public long startTime;
	public long endTime;
	public boolean active;
}

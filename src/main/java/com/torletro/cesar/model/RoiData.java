package com.torletro.cesar.model;

/**
 * Region-of-interest data of a picture: the Ken Burns regions it pans between.
 */
public final class RoiData {
	private RoiData() {
	}

	public static final class Region {
		public final Rect begin;
		public final Rect end;

		public Region(Rect begin, Rect end) {
			this.begin = begin;
			this.end = end;
		}

		/**
		 * A part of the picture in 0..1 coordinates.
		 */
		public static final class Rect {
			public final float left;
			public final float top;
			public final float right;
			public final float bottom;

			public Rect(float left, float top, float right, float bottom) {
				this.left = left;
				this.top = top;
				this.right = right;
				this.bottom = bottom;
			}
		}
	}
}

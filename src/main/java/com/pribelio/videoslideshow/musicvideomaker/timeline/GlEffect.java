/*
 * Holds one EffectDefinition, saved under the JSON key "glfx", and copies it deeply: clone also
 * copies the definition through its copy method, so a clone never shares it.
 */
package com.pribelio.videoslideshow.musicvideomaker.timeline;

import com.torletro.cesar.param.EffectDefinition;
import com.google.gson.annotations.SerializedName;

public final class GlEffect implements Cloneable {
	
	@SerializedName("glfx")
	public EffectDefinition effect;
	
	public GlEffect(EffectDefinition effect) {
		this.effect = effect;
	}
	
	@Override
	protected final Object clone() throws CloneNotSupportedException {
		GlEffect copy = (GlEffect) super.clone();
		if (this.effect != null) copy.effect = this.effect.copy();
		return copy; 
	}
	
	final GlEffect copy() {
		try {
			return (GlEffect) clone();
		}
		catch (CloneNotSupportedException e) {
			return null;
		}
	}
}

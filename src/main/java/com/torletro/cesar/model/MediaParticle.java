/*
 * Particle-template media item: setting its path drops the engine's emitters, resolves the path
 * through the engine's ResourceHelper, parses the XML template and rebuilds emitters from its
 * MetaLayer. The constructor wraps one ParticleEngine in a LayerData, so both public fields start
 * out sharing it. Failures are logged rather than thrown, and orientation stays at zero.
 */
package com.torletro.cesar.model;

import android.text.TextUtils;

import com.torletro.cesar.media.particle.Emitter;
import com.torletro.cesar.media.particle.LayerData;
import com.torletro.cesar.media.particle.ParticleEngine;
import com.torletro.cesar.media.particle.ResourceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public final class MediaParticle extends MediaItem2 {
	public ParticleEngine template = null;
	public LayerData engine = null;
	
	public MediaParticle() {
		this.template = new ParticleEngine();
		this.engine = new LayerData();
		this.engine.particleEngine = this.template;
	}
	
	@Override
	public final void setPath(String path) {
		// The path is stored before loading, so getPath reports it even when the template fails to
		// load.
		super.setPath(path);
		final ParticleEngine particleEngine = this.template;
		final int emitterCount = particleEngine.emitters.size();
		// Old emitters are released and cleared so a reload keeps none from an earlier template.
		for (int i = 0; i < emitterCount; i++) {
			particleEngine.emitters.get(i).release();
		}
		particleEngine.emitters.clear();
		try {
			final ResourceHelper helper = particleEngine.resourceHelper;
			final String templatePath = helper.resolvePath(path);
			// A null resolved path skips parsing, but the layers are still sorted below.
			if (templatePath != null) {
				final File templateFile = new File(templatePath);
				FileInputStream stream;
				try {
					stream = new FileInputStream(templateFile);
				} catch (Exception e) {
					helper.log("parseTemplate, Exception at create FileInputStream: %s", e);
					stream = null;
				}
				if (stream != null) {
					try {
						// The template's directory is recorded on the helper before emitters are
						// parsed.
						helper.baseDir = templateFile.getParent();
						final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						// Entity references stay as reference nodes instead of being expanded into
						// their text.
						factory.setExpandEntityReferences(false);
						// Takes the first LayerList, then its first MetaLayer; if either is
						// absent, item(0) returns null and the resulting NullPointerException is
						// caught and logged below.
						final Element metaLayer = (Element) ((Element) factory
								.newDocumentBuilder().parse(stream).getDocumentElement()
								.getElementsByTagName("LayerList").item(0)).getElementsByTagName("MetaLayer").item(0);
						final Element engineAttrib = (Element) metaLayer.getElementsByTagName("EngineAttrib").item(0);
						// CacheInterval, PlaybackSpeed and RandomAccess are read but only the update rate is applied
						long cacheInterval = 100L;
						float playbackSpeed = 1.0F;
						float updateFps = 30.0F;
						final String cacheIntervalValue = engineAttrib.getAttribute("CacheInterval");
						if (!TextUtils.isEmpty(cacheIntervalValue)) {
							cacheInterval = Long.parseLong(cacheIntervalValue);
						}
						final String playbackSpeedValue = engineAttrib.getAttribute("PlaybackSpeed");
						if (!TextUtils.isEmpty(playbackSpeedValue)) {
							playbackSpeed = Float.parseFloat(playbackSpeedValue);
						}
						final String updateFpsValue = engineAttrib.getAttribute("UpdateFPS");
						if (!TextUtils.isEmpty(updateFpsValue)) {
							updateFps = Float.parseFloat(updateFpsValue);
						}
						final String randomAccessValue = engineAttrib.getAttribute("RandomAccess");
						// A missing RandomAccess means true; otherwise any nonzero integer is
						// true, e.g. "0" gives false and "2" gives true.
						final boolean randomAccess = !TextUtils.isEmpty(randomAccessValue) ? Integer.parseInt(randomAccessValue) != 0 : true;
						// UpdateFPS, 30 when absent, is set on the template data before the
						// emitters are parsed.
						helper.templateData.updateFps = updateFps;
						Emitter.parseEmitters(metaLayer, helper.templateData);
					} catch (Exception e) {
						helper.log("parseTemplate, Exception at parse script: %s", e);
					} finally {
						try {
							stream.close();
						} catch (Exception e) {
							helper.log("parseTemplate, Exception at close FileInputStream: %s", e);
						}
					}
				}
			}
			Collections.sort(particleEngine.layers, new ParticleEngine.LayerComparator());
		} catch (Exception e) {
			particleEngine.log("loadTemplate, exception %s", e);
		}
	}
	
	@Override
	public final void setOrientation(Orientation orientation) {
		//template does not support orientation
	}
	
	@Override
	public final Orientation getOrientation() {
		//template does not support orientation
		return Orientation.ORIENTATION_0;
	}
	
	@Override
	public final String toString() {
		return "[MediaParticle " + this.hashCode() + " " + this.getPath() + "]";
	}
}

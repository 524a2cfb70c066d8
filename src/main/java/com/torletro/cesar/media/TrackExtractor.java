/*
 * Opens a media file and selects the first track whose MIME type starts with a given prefix. The
 * default extractor is tried first, and an FFmpeg-backed one is tried if that finds nothing. For
 * video read through the default extractor, display width and height from a separate FFmpeg pass
 * are copied into the chosen format. start must be called before reading. Until then, and after
 * stop, sample reads, seeks and end checks return 0 or false without touching the extractor.
 */
package com.torletro.cesar.media;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.torletro.media.MediaSource;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.HashMap;

/** Helper for extracting a single track of a media file */
class TrackExtractor {
    private static final String TAG = TrackExtractor.class.getSimpleName();
    private com.torletro.media.MediaExtractorWrapper extractor;
    private MediaFormat format = null;
    private boolean started = false;

    /**
     * Throws InvalidParameterException when neither extractor finds a matching track. On success
     * this object owns the extractor until stop releases it.
     */
    TrackExtractor(String mediaPath, String mimePrefix) {
    	// to detect extractor which can find at least one track
    	TrackHandle selTrack = null;
    	boolean testFFmpeg = false;
	    selTrack = findTrack(mediaPath, mimePrefix, testFFmpeg);
    	if (selTrack == null) {
    		testFFmpeg = true;
    	    selTrack = findTrack(mediaPath, mimePrefix, testFFmpeg);
    	}
    	if (selTrack == null) {
    		// Having not found wanted track
            String msg = "Could not find any track of specific MIME Type: prefix:" + mimePrefix + ", path:" + mediaPath;
            throw new InvalidParameterException(msg);
    	} else {
        	extractor = selTrack.extractor;
        	format = selTrack.format;
    	}
    }

    // Only handle display size for video
    private static TrackHandle findTrack(String mediaPath, String mimePrefix, boolean useFFmpeg) {
    	TrackHandle resultTrack = null;		
        HashMap<String, String> properties = new HashMap<String, String>();
    	MediaFormat displayFormat = null;
    	if (useFFmpeg) {
            // This property switches the source to the FFmpeg extractor, and in that mode no
            // separate display-size pass is made.
            properties.put("CL-Use-FFmpeg-Extractor", "1");
    	} else if (mimePrefix.startsWith("video/")) {
            displayFormat = findDisplayFormat(mediaPath, mimePrefix);
    	}
	    final MediaSource.Builder builder = new MediaSource.Builder(mediaPath);
    	builder.properties = properties;
 	    final MediaSource source = builder.build();
        com.torletro.media.MediaExtractorWrapper extractor = null;
        try {
        	final StringBuilder strBuf = new StringBuilder("search ").append(mimePrefix).append(" from ").append(mediaPath);
	        extractor = com.torletro.media.MediaExtractorWrapper.create(source, useFFmpeg);

	        for (int i = 0; i < extractor.getTrackCount(); ++i) {
	        	final MediaFormat format = extractor.getTrackFormat(i);
	        	final String mime = format.getString(MediaFormat.KEY_MIME);
	        	final StringBuilder trackBuf = new StringBuilder(" > ").append(i).append(": mime-type: ").append(mime);
		        // Takes the first match in track order, and skips MIME types that contain
		        // "unknown" even when the prefix matches.
		        if (mime.startsWith(mimePrefix) && !mime.contains("unknown")) {
		        	final StringBuilder strMsg = new StringBuilder("   track selected with format: ").append(format);
		        	extractor.selectTrack(i);
		            // The display size is copied only when the track format has width and height
		            // and the FFmpeg pass found both display keys.
		            if (format.containsKey(MediaFormat.KEY_WIDTH) && format.containsKey(MediaFormat.KEY_HEIGHT)
		            		&& displayFormat != null && displayFormat.containsKey("display-width") && displayFormat.containsKey("display-height")) {
			            int videoWidth = displayFormat.getInteger("display-width");
			            int videoHeight = displayFormat.getInteger("display-height");
		            	format.setInteger("display-width", videoWidth); 
		            	format.setInteger("display-height", videoHeight);
		            	final StringBuilder message = new StringBuilder("   extra display size: ").append(videoWidth).append("x").append(videoHeight);
		            }
		            resultTrack = new TrackHandle(extractor, format);
		            break;
		        }		        
	        }
	        
        } catch (Exception e) {
            // Any failure while opening or scanning releases the extractor and yields null, which
            // sends the constructor on to its next attempt.
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
        }
        // With no match the extractor is released here; with a match it passes to the caller
        // inside TrackHandle.
        if (resultTrack == null && extractor != null) {
            extractor.release();
        }
    	return resultTrack;
    }

    private static MediaFormat findDisplayFormat(String mediaPath, String mimePrefix) {
    	MediaFormat displayFormat = null;
        HashMap<String, String> properties = new HashMap<String, String>();
        properties.put("CL-Use-FFmpeg-Extractor", "1");
        final MediaSource.Builder builder = new MediaSource.Builder(mediaPath);
        builder.properties = properties;
        final MediaSource source = builder.build();
        com.torletro.media.MediaExtractorWrapper extractor = null;
        try {
	        extractor = com.torletro.media.MediaExtractorWrapper.create(source, true);
	        // Stops at the first track whose MIME type matches. If none matches, the last track
	        // read is returned, and null comes back if there were no tracks or opening failed.
	        for (int i = 0; i < extractor.getTrackCount(); ++i) {
	        	displayFormat = extractor.getTrackFormat(i);
		        if (displayFormat.containsKey(MediaFormat.KEY_MIME) && displayFormat.getString(MediaFormat.KEY_MIME).startsWith(mimePrefix)) {
		            break;
		        }			       
	        }	        
        } catch (Exception e) {
            // keep the last format read so far
        } finally {
            // This extractor only reads formats, so it is released here whether or not a format
            // was found.
            if (extractor != null) {
                extractor.release();
            }
        }
    	return displayFormat;
    }
    
    private static final class TrackHandle {
        com.torletro.media.MediaExtractorWrapper extractor;
        MediaFormat format;
        
        TrackHandle(com.torletro.media.MediaExtractorWrapper extractor, MediaFormat format) {
        	this.extractor = extractor;
        	this.format    = format;
        }
    }
    
    final synchronized MediaFormat getFormat() {
        return this.format;
    }

    final synchronized boolean isEndOfTrack() {
        // Before start the extractor is not queried, so this reports false.
        if (this.started) {
            return extractor.isEndOfStream();
        }
        return false;
    }

    final synchronized void start(long startTime) {
        started = true;
        // Seeks to the sync sample at or before startTime, so the first sample read may be stamped
        // earlier than startTime.
        seekTo(startTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    }

    final synchronized void stop() {
        // Clearing started first makes the other gated methods skip the released, nulled
        // extractor.
        started = false;
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }

    final synchronized long getSampleTime() {
        long time = 0;
        if (started) {
            time = extractor.getSampleTime();
        }
        return time;
    }

    final synchronized int readSample(ByteBuffer dst) {
    	int  readBytes = 0;
    	// The buffer state is captured before the read, so the rethrown message shows the position
    	// and limit as they were passed in.
    	String iniState = dst.toString();
    	try {
	        if (started) {
	        	readBytes = extractor.readSampleData(dst);
	        }
        } catch (IllegalArgumentException e) {
            String message = iniState + ", format:" + format;
            throw new IllegalArgumentException(message, e);
        }
        return readBytes;
    }

    final synchronized boolean seekTo(long timeUs, int mode) {
        boolean result = false;
        if (started) {
        	// true means only that the track was started and a seek was issued.
        	extractor.seekTo(timeUs, mode);
            result = true;
        }
        return result;
    }
}

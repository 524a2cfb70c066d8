/*
 * Renders a scripted mask transition. An XML asset describes geometries with keyframed opacity,
 * rotation, scale, translation and Bezier mask outlines. Each frame those values are evaluated at
 * the current progress and drawn with an Android Canvas into a bitmap. The bitmap is uploaded as a
 * GL texture and sampled by the effect's shader while one plane is drawn. init parses the script
 * and creates the mask bitmap and texture, prepare turns the frame time into m_fProgress, and
 * drawRenderObj uses that progress, so prepare must run before each drawRenderObj. The inner
 * Geometry class holds the keyframe lists, parses one geometry element and evaluates it per frame,
 * while EaseProc caches sampled easing curves per keyframe segment.
 */
package com.torletro.cesar.glfxwrapper;

import static android.opengl.GLES20.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.torletro.cesar.param.FloatParam;
import com.torletro.cesar.glrender.RotatedPlane;
import com.torletro.cesar.glrender.EffectBase;
import com.torletro.cesar.glrender.GLLog;
import com.torletro.cesar.glrender.GLRenderObj;
import com.torletro.cesar.param.ProgramHandler;
import com.torletro.util.IoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Positions in the script are in theme units, m_fThemeWidth by m_fThemeHeight, and reach view
 * pixels through m_fGeometryOffsetX and m_fGeometryScale.
 */
public class GeometryTransition2 extends EffectBase
{
	/**
	 * Total duration that every geometry's easing uses. 0 means it is not yet computed, and
	 * prepare fills it once from the first frame that has the percentage parameter.
	 */
	public int m_nDuration;
	/**
	 * Current transition progress, written by prepare and read by drawRenderObj; every keyframe
	 * fProgress is compared against it.
	 */
	protected float m_fProgress;
	/**
	 * View width over height, sent to the shader as u_ViewRatio and used to center the theme
	 * horizontally.
	 */
	protected float m_fRatio;
	/**
	 * Uniform factor from theme units to view pixels, chosen so the theme height fills the view
	 * height.
	 */
	protected float m_fGeometryScale;
	/**
	 * Horizontal shift in theme units that centers the theme inside the view width.
	 */
	protected float m_fGeometryOffsetX;
	
	/**
	 * Values of Geometry.m_Type set from the script's Type attribute. TYPE_PATH is also what
	 * m_Type keeps when the attribute is missing or unrecognised, because an int field starts at
	 * 0.
	 */
	protected final int TYPE_PATH = 0;
    protected final int TYPE_SHAPE = 1;
    protected final int TYPE_SOURCE = 2;
    
    protected int m_nPARDenominator;
    protected int m_nPARNumerator;
    /**
     * Size of the coordinate space that geometry positions in the script use, read from the
     * maskGeometries element. Both stay 0 if that element or attribute is absent.
     */
    protected float m_fThemeWidth;
    protected float m_fThemeHeight;
    
    /**
     * A one-element array because glGenTextures and glDeleteTextures fill and read an int array;
     * -1 means no texture is held.
     */
    protected int[] m_MaskTexture = { -1 };
    /**
     * The canvas draws straight into m_MaskBitmap, so each mask drawn through it appears in the
     * next texImage2D upload of that bitmap.
     */
    Canvas m_MaskCanvas;
    Bitmap m_MaskBitmap;
    
    /**
     * parseScript keeps this list in ascending m_Id order. drawRenderObj also indexes it directly
     * with m_nMaskId, so MaskId acts as a list position.
     */
    protected List<Geometry> mGeometryList = new ArrayList<Geometry>();
	
	public GeometryTransition2(Map<String, Object> map)
	{
		super(map);
		
		// The plane at index 0 of mGLShapeList, bounded by the crop parameters, is the one quad
		// drawn for each source geometry and for the combined shape mask.
		mGLShapeList.add(new RotatedPlane.Builder().setBounds(
				mGLFX.getParam("cropLeft"),
				mGLFX.getParam("cropTop"),
				mGLFX.getParam("cropWidth"),
				mGLFX.getParam("cropHeight")).build());
	}
	
	/**
	 * The returned name is appended to basePath in init to locate the script asset.
	 */
	public String getScriptFileName()
	{
		// The name is public and non-final, so a subclass can return another name under the same
		// base path.
		return "script.xml";
	}
	
	@Override
	public void init(Map<String, Object> map)
	{
	    super.init(map);
	    
	    // Both sizes are cast before dividing so the fraction is kept; 1280 by 720 gives about
	    // 1.778.
	    m_fRatio = (float)mViewWidth/(float)mViewHeight;
	    // Reset so the next prepare that has a percentage parameter recomputes the duration and
	    // passes it to the newly parsed geometries.
	    m_nDuration = 0;
	    
	    // If the script cannot be opened or parsed, init returns here. The mask bitmap, canvas and
	    // texture are then not created, and the offset and scale keep their previous values.
	    try
	    {
	    	parseScript(mGLFX.basePath + "/" + getScriptFileName());
	    }
	    catch(Exception e)
	    {
	    	return;
	    }
	    
	    // Example: a 1920 by 1080 theme on a 1080 by 1080 view gives ratio 1, offset -0.5 * (1920
	    // - 1080) = -420 and scale 1, so the middle 1080 units of the theme fall on the view. On a
	    // 1280 by 720 view the offset is 0 and the scale is 720 / 1080.
	    m_fGeometryOffsetX = -0.5f * (m_fThemeWidth - m_fRatio * m_fThemeHeight);
	    m_fGeometryScale = mViewHeight / m_fThemeHeight;
	    
	    // The bitmap matches the view size, so the mask is drawn at output resolution; ARGB_8888
	    // keeps an alpha channel for the anti-aliased edges.
	    m_MaskBitmap = Bitmap.createBitmap(mViewWidth,  mViewHeight, Bitmap.Config.ARGB_8888);	    	
		m_MaskCanvas = new Canvas(m_MaskBitmap);
		
		// Nearest filtering and edge clamping make the shader read mask texels as stored, without
		// blending neighbouring texels or wrapping at the borders.
		GLES20.glGenTextures(1,  m_MaskTexture,  0);
    	GLES20.glBindTexture(GL_TEXTURE_2D, m_MaskTexture[0]);
		GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
	    GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);		        
	    GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
	    GLES20.glTexParameteri(GL_TEXTURE_2D,  GL_TEXTURE_MIN_FILTER, GL_NEAREST);
	    // This first upload sizes the texture and fills it from the still empty bitmap;
	    // drawRenderObj uploads again after each mask is drawn.
	    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, m_MaskBitmap, 0);
	}
	
	@Override
	public void release()
	{
		super.release();
		
		// Only a positive id is deleted, and the slot returns to -1 so a second release does not
		// delete it again.
		if(m_MaskTexture[0] > 0)
        {
        	GLES20.glDeleteTextures(1, m_MaskTexture, 0);
        	m_MaskTexture[0] = -1;
        }
	}
	
	@Override
	public void prepare( Map<String, Object> map )
	{
		super.prepare(map);
		
		// The map must hold these five entries as Long and Float values; a missing one fails when
		// it is unboxed.
		long startTime = (Long)map.get("startTime");
		long endTime = (Long)map.get("endTime");
		long timeUs = (Long)map.get("timeUs");
		float progressStart = (Float)map.get("progressStart");
		float progressEnd = (Float)map.get("progressEnd");
		
		// Example: startTime 0, endTime 2,000,000 and timeUs 500,000 give 0.25. With progressStart
		// 0.2 and progressEnd 0.6 this becomes 0.2 + 0.25 * 0.4 = 0.3.
		m_fProgress = (float)(timeUs-startTime) / (float)(endTime-startTime);
		m_fProgress = progressStart + m_fProgress * (progressEnd - progressStart);
		
		// When the effect has a percentage parameter, its scale and offset remap progress
		// linearly; scale 0.5 and offset 0.25 turn 0.3 into 0.4.
		FloatParam percentageParam = (FloatParam)mGLFX.getParam("IDS_Tr_Param_Percentage_Name");
		if(percentageParam != null)
		{
			m_fProgress = m_fProgress * percentageParam.scale + percentageParam.offset;
			
			// Computed once per init by dividing the time span by the parameter's scale. Scale 0.5
			// on a 2,000,000 span gives 4,000,000, and every geometry then sizes its easing curves
			// from that value.
			if(m_nDuration == 0)
			{
				m_nDuration = (int)(endTime-startTime);	
				m_nDuration = (int)((float)m_nDuration / percentageParam.scale);
				
				for(int i = 0; i < mGeometryList.size(); ++i)
				{
					Geometry geo = mGeometryList.get(i);
					geo.m_nDuration = m_nDuration;	
				}
			}
		}
	}

	@Override
	public void drawRenderObj( Map<String, Object> map )
	{
		// These keys are read every frame; renderToFBO and renderMode must be present or unboxing
		// and equals fail.
		boolean isOutputFBO = (Boolean)map.get("renderToFBO");
		String[] oesNameList = (String[])map.get("oesNameList");
		int[] oesTexIDList = (int[])map.get("oesTexIDList");
		String[] fboNameList = (String[])map.get("fboNameList");
		int[] fboTexIDList = (int[])map.get("fboTexIDList");
		float[] P = (float[])map.get("projectionMatrix");
		float[] M = (float[])map.get("viewMatrix");
		String renderMode = (String)map.get("renderMode");
		
		// With no program nothing can be drawn, so the frame is skipped before any framebuffer is
		// bound.
		if(mProgramObject == -1)
			return;
		
		// An FBO target is cleared to opaque black first, while the screen target is bound without
		// clearing.
		if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString()))
		{
			bindFrameBuffer(mOutFBObj, mOutFBTexID);
			glClearColor(0f, 0f, 0f, 1f);
			glClear(GL_COLOR_BUFFER_BIT);
		}
		else if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString()))
		{
			bindPrimaryFramebuffer(); 
			GLLog.checkGlError("glBindFramebuffer:" + 0);
		}
		GLLog.resetActiveTexture(0);
		
		glUseProgram(mProgramObject);
		GLLog.checkGlError("glUseProgram: obj.getProgramObject=" + mProgramObject);
		
		// Every registered handler binds its uniforms before the per-geometry uniforms below are
		// set.
		for (ProgramHandler hdlr : mHandlerMap.keySet()) 
		{
			hdlr.bindUniform(mProgramObject);
			GLLog.checkGlError("Handler doWork");
		}
		
		// Uniform locations are looked up by name on every frame. A name the shader lacks gives
		// -1, and glUniform calls ignore that location.
		int pMatrixPos = glGetUniformLocation(mProgramObject, "u_PMatrix");
		GLLog.checkGlError("glGetUniformLocation");
		glUniformMatrix4fv(pMatrixPos, 1, false, P, 0);
		GLLog.checkGlError("glUniformMatrix4fv");

		int vMatrixPos = glGetUniformLocation(mProgramObject, "u_VMatrix");
		GLLog.checkGlError("glGetUniformLocation");
		glUniformMatrix4fv(vMatrixPos, 1, false, M, 0);
		GLLog.checkGlError("glUniformMatrix4fv");
		
		int uniSourceType = glGetUniformLocation(mProgramObject, "u_Type");
		int uniScaleX = glGetUniformLocation(mProgramObject, "u_ScaleX");
		int uniScaleY = glGetUniformLocation(mProgramObject, "u_ScaleY");
		int uniTransX = glGetUniformLocation(mProgramObject, "u_TransX");
		int uniTransY = glGetUniformLocation(mProgramObject, "u_TransY");
		int uniRotate = glGetUniformLocation(mProgramObject, "u_Rotate");
		int uniTxOpacity = glGetUniformLocation(mProgramObject, "u_TxOpacity");
		int uniAspectRatio = glGetUniformLocation(mProgramObject, "u_ViewRatio");
		
		glUniform1f(uniAspectRatio, m_fRatio);
		
		float []data;
		
		// Source geometries are walked from the end of the list toward the start, so from the
		// highest m_Id down. Each one is a separate pass of the plane with its own mask.
		for (int i = mGeometryList.size()-1; i >= 0; --i) 
		{
			Geometry geo = mGeometryList.get(i);	
			
			if(geo.m_Type == TYPE_SOURCE)
			{
				// Clearing with CLEAR mode makes the whole bitmap transparent. Without it, the
				// masks of earlier sources would stay in the bitmap.
				m_MaskCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
				
				// m_nMaskId is used as a list index, so it must be a valid position in
				// mGeometryList. The geometry found there is drawn whatever its own type.
				Geometry maskGeo = mGeometryList.get(geo.m_nMaskId);
				maskGeo.draw(m_fProgress, m_MaskCanvas, m_fGeometryOffsetX, m_fGeometryScale);
				
				glUniform1i(uniSourceType, geo.m_nSourceType);
				
				// The bitmap is uploaded again because GL holds its own copy of the pixels. The
				// upload must follow the canvas draw to include this mask.
				GLES20.glBindTexture(GL_TEXTURE_2D, m_MaskTexture[0]);		        
			    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, m_MaskBitmap, 0);		    
				GLLog.resetActiveTexture(0);
				
				attach2DTex(mProgramObject, "u_textureMask", m_MaskTexture[0]);
				
				// Name and id arrays are paired by index, and the shorter array limits how many
				// textures are attached.
				for (int j = 0; j < oesNameList.length && j < oesTexIDList.length; ++j) {
					attachOESTex(mProgramObject, oesNameList[j], oesTexIDList[j]);
				}
				
				for (int j = 0; j < fboNameList.length && j < fboTexIDList.length; ++j) {
					attach2DTex(mProgramObject, fboNameList[j], fboTexIDList[j]);
				}
				
				// The parent is the same geometry as the mask. Its transform at this progress is
				// merged into this geometry's through queryTransform's parentDara argument.
				if(geo.m_bHasParent)
				{
					Geometry parentGeo = mGeometryList.get(geo.m_nMaskId);
					float []data2 = parentGeo.queryTransform(m_fProgress,  null);
					data = geo.queryTransform(m_fProgress, data2);
				}
				else
				{
					data = geo.queryTransform(m_fProgress,  null);
				}
				
				// data holds scale x, scale y, rotation in degrees, translation x and y in theme
				// units, and opacity. Rotation becomes radians through the factor pi/180,
				// translations are divided by the theme size, and Y is negated; data[3] of 192 on
				// a 1920-wide theme gives 0.1.
				glUniform1f(uniScaleX, data[0]);				
				glUniform1f(uniScaleY, data[1]);
				glUniform1f(uniRotate, data[2]*0.0174532925f);
				glUniform1f(uniTransX, data[3]/m_fThemeWidth);
				glUniform1f(uniTransY, -data[4]/m_fThemeHeight);
				glUniform1f(uniTxOpacity, data[5]);
				
				mGLShapeList.get(0).draw(mProgramObject, isOutputFBO);
			}	
		}
		
		// type == 1
		
		m_MaskCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		
		// After the clear above, all shape geometries are drawn into one mask. count adds up each
		// draw's return value, which is m_Type (1 for a shape) or 0 when the shape was skipped, so
		// it counts the shapes actually painted.
		int count = 0;
		for (int i = 0; i < mGeometryList.size(); ++i) 
		{
			Geometry geo = mGeometryList.get(i);	
			if(geo.m_Type == TYPE_SHAPE)
			{
				count += geo.draw(m_fProgress, m_MaskCanvas, m_fGeometryOffsetX, m_fGeometryScale);	
			}
		}	
		
		// If no shape was painted the extra pass is skipped. Otherwise the combined mask is drawn
		// in one pass with 2 passed as u_Type.
		if(count > 0)
		{
			glUniform1i(uniSourceType, 2);
			
			GLES20.glBindTexture(GL_TEXTURE_2D, m_MaskTexture[0]);		        
		    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, m_MaskBitmap, 0);		    
			GLLog.resetActiveTexture(0);
			
			attach2DTex(mProgramObject, "u_textureMask", m_MaskTexture[0]);
			
			mGLShapeList.get(0).draw(mProgramObject, isOutputFBO);
		}
	}
	
	/**
	 * Reads the asset event by event. Geometry's constructor consumes events up to that geometry's
	 * closing tag, so the loop here continues after it.
	 */
	private void parseScript(String fileName) throws IOException, XmlPullParserException
    {
        InputStream inputStream = null;
        
        try
        {
        	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        	XmlPullParser parser = factory.newPullParser();
        	// The name is resolved against the app's assets. The stream is closed in finally
        	// whether parsing succeeds or throws.
        	inputStream = mGLFX.resources.getAssets().open(fileName);
        	// A null encoding lets the parser detect the encoding from the input.
        	parser.setInput(inputStream, null);
        	
        	int eventType = parser.getEventType();
        	while (eventType != XmlPullParser.END_DOCUMENT) 
        	{
        		switch (eventType) 
                {
                case XmlPullParser.START_DOCUMENT:
                break;

                case XmlPullParser.START_TAG:
                    String curTag = parser.getName();
                    // Unknown attributes are ignored. A number that fails to parse throws
                    // NumberFormatException out of parseScript, and init catches it.
                    if (curTag.equals("maskGeometries"))        		
                    {
                    	for (int i = 0; i < parser.getAttributeCount(); i++) 
                    	{
                    		String name = parser.getAttributeName(i);
            				String value = parser.getAttributeValue(i);
            				
            				if (name.equals("Width")) 
            				{
            					m_fThemeWidth = Float.parseFloat(value);
            				} 
            				else if (name.equals("Height")) 
            				{
            					m_fThemeHeight = Float.parseFloat(value);
            				} 
            				else if (name.equals("PAR_Denominator")) 
            				{
            					m_nPARDenominator = Integer.parseInt(value);
            				} 
            				else if (name.equals("PAR_Numerator")) 
            				{
            					m_nPARNumerator = Integer.parseInt(value);
            				}
                    	}          		
            			
                    }
                    else if(curTag.equals("Geometry"))
                    {
                    	Geometry geo = new Geometry(parser);
                    	
                    	// Insertion keeps the list sorted by ascending m_Id, and an Id equal to an
                    	// existing one goes after it. Ids read as 2, 0, 2 end up ordered 0, 2, 2.
                    	boolean inserted = false;
                    	for (int i = 0; i < mGeometryList.size(); ++i)          
                    	{
                    		if (mGeometryList.get(i).m_Id > geo.m_Id) 
                    		{
                    			mGeometryList.add(i, geo);
                    			inserted = true;
                                break;
                    		}
                    	}
                    	
                    	if (!inserted) {
                            mGeometryList.add(geo);
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    break;
                }

        		eventType = parser.next();
        	}
        }
        finally
        {
        	IoUtil.closeQuietly(inputStream);
        }
    }	
	
	/**
	 * One scripted element with a keyframe list per property and an easing cache per animated
	 * channel. Lists keep keyframes in file order, and every lookup assumes fProgress rises along
	 * the list.
	 */
	class Geometry
    {
		/**
		 * Copied from the outer m_nDuration by prepare and 0 until then. At 0 every easing curve
		 * uses one step and zero speed offsets.
		 */
		public int m_nDuration;
		
		public int m_Type;
		public int m_Id;
		/**
		 * Names both the mask geometry of a source and, when m_bHasParent is true, its parent.
		 */
		public int m_nMaskId;
		public int m_nSourceType;
		public float m_fCenterX;
		public float m_fCenterY;
		public int m_nColorR;
		public int m_nColorG;
		public int m_nColorB;
		public int m_nColorA;
		public boolean m_bHasParent;
		
		/**
		 * mMaskList1 takes mask keyframes with maskMode 1, which form the filled outline.
		 * mMaskList2 takes all other mask keyframes, which are cut out of that outline.
		 */
		protected List<Mask> mMaskList1 = new ArrayList<Mask>();
		protected List<Mask> mMaskList2 = new ArrayList<Mask>();
		protected List<Translation> mTranslationList = new ArrayList<Translation>();
		protected List<Scale> mScaleList = new ArrayList<Scale>();
		protected List<Rotation> mRotationList = new ArrayList<Rotation>();
		protected List<Opacity> mOpacityList = new ArrayList<Opacity>();
		
		/**
		 * One cache per channel, so each channel remembers the segment it last sampled without
		 * being reset by another channel.
		 */
		protected EaseProc mBezierProcTranslateX = new EaseProc();
		protected EaseProc mBezierProcTranslateY = new EaseProc();
		protected EaseProc mBezierProcScaleX = new EaseProc();
		protected EaseProc mBezierProcScaleY = new EaseProc();
		protected EaseProc mBezierProcOpacity = new EaseProc();
		protected EaseProc mBezierProcRotation = new EaseProc();
		
		/**
		 * Parsing errors are caught here. A malformed geometry is still returned with whatever
		 * fields were read before the error.
		 */
		public Geometry(XmlPullParser parser)
		{
			try 
			{
				parseData(parser);
			} 
			catch (Exception e) 
			{				
			}
		}
		
		/**
		 * Returns a new six-element array: scale x, scale y, rotation in degrees, translation x
		 * and y relative to the center, and opacity. A property with keyframes takes its first or
		 * last keyframe value outside their range, and inside it is interpolated between the two
		 * keyframes around progress. parentDara, when given, is merged in at the end.
		 */
		public float[] queryTransform(float progress, float[] parentDara)
		{
			float[] dest = new float[6];
			
			dest[0] = 1.0f; // scale x
			dest[1] = 1.0f; // scale y
			dest[2] = 0.0f; // rotate z
			dest[3] = 0.0f; // translate x
			dest[4] = 0.0f; // translate y
			dest[5] = 1.0f; // opacity
			
			// opacity
			if (mOpacityList.size() > 0) 
			{
				// Example of the search: keyframes at 0.2 and 0.6 with progress 0.5 give i = 1 and
				// t = (0.5 - 0.2) / 0.4 = 0.75.
				if (progress <= mOpacityList.get(0).fProgress) {
					Opacity opacity0 = (Opacity) mOpacityList.get(0);
					dest[5] = opacity0.fOpacity;
				} else if (progress >= mOpacityList.get(mOpacityList.size() - 1).fProgress) {
					Opacity opacityend = (Opacity) mOpacityList.get(mOpacityList.size() - 1);
					dest[5] = opacityend.fOpacity;
				} else {
					for (int i = 1; i < mOpacityList.size(); i++) {
						Opacity opacity = (Opacity) mOpacityList.get(i);
						if (progress < opacity.fProgress) {
							Opacity prevOpacity = (Opacity) mOpacityList.get(i - 1);
							float t = (progress - prevOpacity.fProgress) / (opacity.fProgress - prevOpacity.fProgress);
							// Easing applies if either end of the segment has bEase set; otherwise
							// the value is linear in t.
							if (opacity.bEase || prevOpacity.bEase) {
								// The curve is sampled again only when the segment index changes,
								// so frames inside one segment reuse the cached samples.
								if (!mBezierProcOpacity.checkPeriod(i)) {
									// Example: m_nDuration 2,000,000 and a segment spanning 0.5
									// give step (int)(2,000,000 * 0.5 * 0.00003) = 30 and dur 1.0.
									int step = (int) (m_nDuration * (opacity.fProgress - prevOpacity.fProgress) * 0.00003f);
									float dur = m_nDuration * (opacity.fProgress - prevOpacity.fProgress) * 0.000001f;
									// The curve runs from (0, previous value) to (1, next value).
									// The inner points sit at x = out influence and x = 1 - in
									// influence, offset in y by influence times speed times dur,
									// so a zero speed leaves them at the end values.
									BezierPoint point[] = new BezierPoint[4];
									point[0] = new BezierPoint(0, prevOpacity.fOpacity, 0);
									point[1] = new BezierPoint(prevOpacity.fOutEaseInfluence, prevOpacity.fOpacity
											+ prevOpacity.fOutEaseInfluence * prevOpacity.fOutEaseSpeed * dur,
											0);
									point[2] = new BezierPoint(1 - opacity.fInEaseInfluence, opacity.fOpacity
											- opacity.fInEaseInfluence * opacity.fInEaseSpeed * dur, 0);
									point[3] = new BezierPoint(1, opacity.fOpacity, 1);

									mBezierProcOpacity.setControlPoint(i, step, point);
								}
								dest[5] = mBezierProcOpacity.getInterpolatedBezierPoint(t);
							} else {
								dest[5] = prevOpacity.fOpacity + (opacity.fOpacity - prevOpacity.fOpacity) * t;
							}
							break;
						}
					}
				}
			}

			// opacity check
			if (dest[5] < 0.01f)
				return dest;

			// rotation
			if (mRotationList.size() > 0) {
				// This code runs only when opacity is at least 0.01. Below that the array was
				// already returned with rotation, scale and translation at their defaults and with
				// no parent applied.
				if (progress <= mRotationList.get(0).fProgress) {
					dest[2] = mRotationList.get(0).fRotation;
				} else if (progress >= mRotationList.get(mRotationList.size() - 1).fProgress) {
					dest[2] = mRotationList.get(mRotationList.size() - 1).fRotation;
				} else {
					for (int i = 1; i < mRotationList.size(); i++) {
						Rotation rotation = (Rotation) mRotationList.get(i);
						if (progress < rotation.fProgress) {
							Rotation prevRotation = (Rotation) mRotationList.get(i - 1);
							float t = (progress - prevRotation.fProgress) / (rotation.fProgress - prevRotation.fProgress);
							// Rotation uses the same segment search and easing rule as opacity,
							// with its own cache.
							if (rotation.bEase || prevRotation.bEase) {
								if (!mBezierProcRotation.checkPeriod(i)) {
									int step = (int) (m_nDuration * (rotation.fProgress - prevRotation.fProgress) * 0.00003f);
									float dur = m_nDuration * (rotation.fProgress - prevRotation.fProgress) * 0.000001f;
									BezierPoint point[] = new BezierPoint[4];
									point[0] = new BezierPoint(0, prevRotation.fRotation, 0);
									point[1] = new BezierPoint(prevRotation.fOutEaseInfluence, prevRotation.fRotation
											+ prevRotation.fOutEaseInfluence * prevRotation.fOutEaseSpeed * dur, 0);
									point[2] = new BezierPoint(1 - rotation.fInEaseInfluence, rotation.fRotation
											- rotation.fInEaseInfluence * rotation.fInEaseSpeed * dur, 0);
									point[3] = new BezierPoint(1, rotation.fRotation, 1);

									mBezierProcRotation.setControlPoint(i, step, point);
								}
								dest[2] = mBezierProcRotation.getInterpolatedBezierPoint(t);
							} else {
								dest[2] = mRotationList.get(i - 1).fRotation + (mRotationList.get(i).fRotation -
																					   mRotationList.get(i - 1).fRotation) * t;
							}
							break;
						}
					}
				}
			}

			// scale
			if (mScaleList.size() > 0) {
				if (progress <= mScaleList.get(0).fProgress) {
					Scale scale0 = (Scale) mScaleList.get(0);
					dest[0] = scale0.fScaleX;
					dest[1] = scale0.fScaleY;
				} else if (progress >= mScaleList.get(mScaleList.size() - 1).fProgress) {
					Scale scaleend = (Scale) mScaleList.get(mScaleList.size() - 1);
					dest[0] = scaleend.fScaleX;
					dest[1] = scaleend.fScaleY;
				} else {
					for (int i = 1; i < mScaleList.size(); i++) {
						Scale scale = (Scale) mScaleList.get(i);
						if (progress < scale.fProgress) {
							Scale prevScale = (Scale) mScaleList.get(i - 1);
							float t = (progress - prevScale.fProgress) / (scale.fProgress - prevScale.fProgress);
							if (scale.bEase || prevScale.bEase) {
								// Only the X cache's segment is checked, but X and Y are rebuilt
								// together for the same index, so the two caches stay in step.
								if (!mBezierProcScaleX.checkPeriod(i)) {
									// x
									int step = (int) (m_nDuration * (scale.fProgress - prevScale.fProgress) * 0.00003f);
									float dur = m_nDuration * (scale.fProgress - prevScale.fProgress) * 0.000001f;
									BezierPoint point[] = new BezierPoint[4];
									point[0] = new BezierPoint(0, prevScale.fScaleX, 0);
									point[1] = new BezierPoint(prevScale.fOutEaseInfluenceX, prevScale.fScaleX
											+ prevScale.fOutEaseInfluenceX * prevScale.fOutEaseSpeedX * dur, 0);
									point[2] = new BezierPoint(1 - scale.fInEaseInfluenceX, scale.fScaleX
											- scale.fInEaseInfluenceX * scale.fInEaseSpeedX * dur, 0);
									point[3] = new BezierPoint(1, scale.fScaleX, 1);

									mBezierProcScaleX.setControlPoint(i, step, point);

									// y
									BezierPoint point2[] = new BezierPoint[4];
									point2[0] = new BezierPoint(0, prevScale.fScaleY, 0);
									point2[1] = new BezierPoint(prevScale.fOutEaseInfluenceY, prevScale.fScaleY
											+ prevScale.fOutEaseInfluenceY * prevScale.fOutEaseSpeedY * dur, 0);
									point2[2] = new BezierPoint(1 - scale.fInEaseInfluenceY, scale.fScaleY
											- scale.fInEaseInfluenceY * scale.fInEaseSpeedY * dur, 0);
									point2[3] = new BezierPoint(1, scale.fScaleY, 1);

									mBezierProcScaleY.setControlPoint(i, step, point2);
								}
								dest[0] = mBezierProcScaleX.getInterpolatedBezierPoint(t);
								dest[1] = mBezierProcScaleY.getInterpolatedBezierPoint(t);
							} else {
								dest[0] = prevScale.fScaleX + (scale.fScaleX - prevScale.fScaleX) * t;
								dest[1] = prevScale.fScaleY + (scale.fScaleY - prevScale.fScaleY) * t;
							}
							break;
						}
					}
				}
			}

			// position
			Position curPos = null;

			// With no translation keyframes the position stays at the center, so dest[3] and
			// dest[4] come out as 0.
			if (mTranslationList.size() <= 0) {
				curPos = new Position(m_fCenterX, m_fCenterY);
			} else if (progress <= mTranslationList.get(0).fProgress) {
				curPos = new Position(m_fCenterX, m_fCenterY);

				Translation translation0 = mTranslationList.get(0);
				curPos.fPositionX = translation0.fTranslationX;
				curPos.fPositionY = translation0.fTranslationY;
			} else if (progress >= mTranslationList.get(mTranslationList.size() - 1).fProgress) {
				curPos = new Position(m_fCenterX, m_fCenterY);

				Translation translationend = (Translation) mTranslationList.get(mTranslationList.size() - 1);
				curPos.fPositionX = translationend.fTranslationX;
				curPos.fPositionY = translationend.fTranslationY;
			} else {
				for (int i = 1; i < mTranslationList.size(); i++) {
					Translation translation = (Translation) mTranslationList.get(i);
					if (progress < translation.fProgress) {
						Translation prevTranslation = (Translation) mTranslationList.get(i - 1);
						float t = (progress - prevTranslation.fProgress) / (translation.fProgress - prevTranslation.fProgress);
						// A Seperate keyframe eases X and Y as separate time curves whose inner
						// points are the stored control values. Otherwise the position follows one
						// spatial cubic Bezier through the control points, evaluated directly at
						// t.
						if (prevTranslation.bSeperate) {
							if (!mBezierProcTranslateX.checkPeriod(i)) {
								// x
								int step = (int) (m_nDuration * (translation.fProgress - prevTranslation.fProgress) * 0.00003f);
								// Only step depends on the duration here; the control values are
								// used as stored, so no dur offset is added.
								BezierPoint point[] = new BezierPoint[4];
								point[0] = new BezierPoint(0, prevTranslation.fTranslationX, 0);
								point[1] = new BezierPoint(prevTranslation.fOutEaseInfluenceX, prevTranslation.fControl2X, 0);
								point[2] = new BezierPoint(1 - translation.fInEaseInfluenceX, translation.fControl1X, 0);
								point[3] = new BezierPoint(1, translation.fTranslationX, 1);

								mBezierProcTranslateX.setControlPoint(i, step, point);

								// y
								BezierPoint point2[] = new BezierPoint[4];
								point2[0] = new BezierPoint(0, prevTranslation.fTranslationY, 0);
								point2[1] = new BezierPoint(prevTranslation.fOutEaseInfluenceY, prevTranslation.fControl2Y, 0);
								point2[2] = new BezierPoint(1 - translation.fInEaseInfluenceY, translation.fControl1Y, 0);
								point2[3] = new BezierPoint(1, translation.fTranslationY, 1);

								mBezierProcTranslateY.setControlPoint(i, step, point2);
							}
							curPos = new Position(m_fCenterX, m_fCenterY);
							curPos.fPositionX = mBezierProcTranslateX.getInterpolatedBezierPoint(t);
							curPos.fPositionY = mBezierProcTranslateY.getInterpolatedBezierPoint(t);
						} else {
							curPos = CubicBezierCurve(
									t,
									prevTranslation.fTranslationX,
									prevTranslation.fTranslationY,
									prevTranslation.fControl2X,
									prevTranslation.fControl2Y,
									translation.fControl1X,
									translation.fControl1Y,
									translation.fTranslationX,
									translation.fTranslationY);
						}

						break;
					}
				}
			}

			// Translation is relative to m_fCenterX and m_fCenterY, the same point that draw
			// scales and rotates around.
			dest[3] = curPos.fPositionX - m_fCenterX;
			dest[4] = curPos.fPositionY - m_fCenterY;
			
			// Scales multiply and rotations add. The child's offset is scaled by the parent's
			// scale before the parent's offset is added, and parent rotation and opacity do not
			// affect the offset; parent scale 2 and offset 10 with child offset 5 give 2 * 5 + 10
			// = 20.
			if (parentDara != null)
			{
				dest[0] *= parentDara[0]; // scale x
				dest[1] *= parentDara[1]; // scale y
				dest[2] += parentDara[2]; // rotate z
				dest[3] = (parentDara[0] * dest[3]) + parentDara[3]; // translate x
				dest[4] = (parentDara[1] * dest[4]) + parentDara[4]; // translate y
			}
			
			return dest;
		}
		
		/**
		 * Draws this geometry's mask outline for the given progress onto canvas and returns
		 * m_Type. It returns 0 when nothing is drawn, either because opacity is below 0.01 or no
		 * mode-1 mask was found. geometryOffsetX is in theme units, and geometryScale maps theme
		 * units to canvas pixels.
		 */
		public int draw(float progress, Canvas canvas, float geometryOffsetX, float geometryScale)
		{
			float []data = queryTransform(progress, null);
			
			if(data[5] < 0.01) // opacity
				return 0;
			
			Mask mask1 = null;
			
			// Mask keyframes are clamped and searched like the transform keyframes but always
			// interpolated linearly.
			if (mMaskList1.size() > 0) 
			{
				if (progress <= mMaskList1.get(0).fProgress) 
				{
					mask1 = mMaskList1.get(0);
				} 
				else if (progress >= mMaskList1.get(mMaskList1.size() - 1).fProgress) 
				{
					mask1 = mMaskList1.get(mMaskList1.size() - 1);
				} 
				else 
				{
					for (int i = 1; i < mMaskList1.size(); ++i) 
					{
						if (progress < mMaskList1.get(i).fProgress) 
						{
							Mask prevMask = mMaskList1.get(i - 1);
							Mask mask = mMaskList1.get(i);
							float t = (progress - prevMask.fProgress) / (mask.fProgress - prevMask.fProgress);							
							
							// linear
							mask1 = new Mask();
							mask1.fBeginX = prevMask.fBeginX + (mask.fBeginX - prevMask.fBeginX) * t;
							mask1.fBeginY = prevMask.fBeginY + (mask.fBeginY - prevMask.fBeginY) * t;

							// Shapes are paired by index, so the next keyframe needs at least as
							// many shapes as the previous one. The result has the previous
							// keyframe's shape count.
							for (int j = 0; j < prevMask.getShapeCount(); ++j)
							{
								Shape s1 = prevMask.getShape(j);
								Shape s2 = mask.getShape(j);
								Shape s = new Shape();

								s.fControl1X = s1.fControl1X + (s2.fControl1X - s1.fControl1X) * t;
								s.fControl1Y = s1.fControl1Y + (s2.fControl1Y - s1.fControl1Y) * t;
								s.fControl2X = s1.fControl2X + (s2.fControl2X - s1.fControl2X) * t;
								s.fControl2Y = s1.fControl2Y + (s2.fControl2Y - s1.fControl2Y) * t;
								s.fEndPointX = s1.fEndPointX + (s2.fEndPointX - s1.fEndPointX) * t;
								s.fEndPointY = s1.fEndPointY + (s2.fEndPointY - s1.fEndPointY) * t;                            
								mask1.addShape(s);
							}
							
							break;
						}
					}
				}
			}
			
			// mask2 is resolved the same way from the other list and may stay null.
			Mask mask2 = null;
			
			if (mMaskList2.size() > 0) 
			{
				if (progress <= mMaskList2.get(0).fProgress) 
				{
					mask2 = mMaskList2.get(0);
				} 
				else if (progress >= mMaskList2.get(mMaskList2.size() - 1).fProgress) 
				{
					mask2 = mMaskList2.get(mMaskList2.size() - 1);
				} 
				else 
				{
					for (int i = 1; i < mMaskList2.size(); ++i) 
					{
						if (progress < mMaskList2.get(i).fProgress) 
						{
							Mask prevMask = mMaskList2.get(i - 1);
							Mask mask = mMaskList2.get(i);
							float t = (progress - prevMask.fProgress) / (mask.fProgress - prevMask.fProgress);							
							
							// linear
							mask2 = new Mask();
							mask2.fBeginX = prevMask.fBeginX + (mask.fBeginX - prevMask.fBeginX) * t;
							mask2.fBeginY = prevMask.fBeginY + (mask.fBeginY - prevMask.fBeginY) * t;

							for (int j = 0; j < prevMask.getShapeCount(); ++j)
							{
								Shape s1 = prevMask.getShape(j);
								Shape s2 = mask.getShape(j);
								Shape s = new Shape();

								s.fControl1X = s1.fControl1X + (s2.fControl1X - s1.fControl1X) * t;
								s.fControl1Y = s1.fControl1Y + (s2.fControl1Y - s1.fControl1Y) * t;
								s.fControl2X = s1.fControl2X + (s2.fControl2X - s1.fControl2X) * t;
								s.fControl2Y = s1.fControl2Y + (s2.fControl2Y - s1.fControl2Y) * t;
								s.fEndPointX = s1.fEndPointX + (s2.fEndPointX - s1.fEndPointX) * t;
								s.fEndPointY = s1.fEndPointY + (s2.fEndPointY - s1.fEndPointY) * t;                            
								mask2.addShape(s);
							}
							
							break;
						}
					}
				}
			}
			
			if(mask1 == null) return 0;
			
			// Even-odd fill leaves holes where loops of one outline overlap. setLastPoint on the
			// empty path sets the start point for the first cubicTo.
			Path path = new Path();
		    path.reset();
		    path.setFillType(android.graphics.Path.FillType.EVEN_ODD);
		    path.setLastPoint(mask1.fBeginX, mask1.fBeginY);
		    
		    for (int i = 0; i < mask1.mShapeList.size(); ++i)
		    {
		    	Shape shape = mask1.mShapeList.get(i);
		    	path.cubicTo(shape.fControl1X, shape.fControl1Y, shape.fControl2X, shape.fControl2Y, shape.fEndPointX, shape.fEndPointY);
		    }
		    
		    path.close();
		    
		    if(mask2 != null)
		    {
		    	Path path2 = new Path();
			    path2.reset();
			    path2.setFillType(android.graphics.Path.FillType.EVEN_ODD);
			    path2.setLastPoint(mask2.fBeginX, mask2.fBeginY);		    
			    
			    for (int i = 0; i < mask2.mShapeList.size(); ++i)
			    {
			    	Shape shape = mask2.mShapeList.get(i);
			    	path2.cubicTo(shape.fControl1X, shape.fControl1Y, shape.fControl2X, shape.fControl2Y, shape.fEndPointX, shape.fEndPointY);
			    }
			    
			    path2.close();
			    
			    // DIFFERENCE removes the mask2 area from the mask1 outline, which produces the
			    // cut-out.
			    path.op(path2, Path.Op.DIFFERENCE);
		    }
		    
		    // The post operations apply in call order. The path is scaled and rotated about the
		    // geometry center, moved by the animated offset plus the centering shift, then scaled
		    // from theme units to pixels; offset -420 and scale 1 move x 500 to 80.
		    Matrix matrix = new Matrix();		    
			matrix.postScale(data[0], data[1], m_fCenterX, m_fCenterY);
			matrix.postRotate(data[2], m_fCenterX, m_fCenterY);
			matrix.postTranslate(data[3] + geometryOffsetX, data[4]);
			matrix.postScale(geometryScale, geometryScale);
		    path.transform(matrix);
		    
		    Paint paint = new Paint();
		    // Opacity scales the script's alpha, so opacity 0.5 with ColorA 255 gives alpha 127.
		    paint.setARGB((int)(data[5] * m_nColorA), m_nColorR, m_nColorG, m_nColorB);
		    paint.setStyle(Paint.Style.FILL);
		    paint.setAntiAlias(true);		    
		    
		    canvas.drawPath(path, paint);
		    
		    return m_Type;
		}

        /**
         * A cubic Bezier with parameter percentage from (x1, y1) through controls (x2, y2) and
         * (x3, y3) to (x4, y4). At 0.5 the X is (x1 + 3 x2 + 3 x3 + x4) / 8.
         */
        private Position CubicBezierCurve(float percentage, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4)
        {
            Position curPos = new Position(0.0f, 0.0f);
            float temp;
            float percentagePow2;
            float percentagePow3;

            temp = 1.0f - percentage;
            percentagePow2 = percentage * percentage;
            percentagePow3 = percentagePow2 * percentage;

            curPos.fPositionX = temp * temp * temp * x1
                                         + 3 * percentage * temp * temp * x2
                                         + 3 * percentagePow2 * temp * x3
                                         + percentagePow3 * x4;
            curPos.fPositionY = percentagePow3 * y4
                                         + 3 * percentagePow2 * (1 - percentage) * y3
                                         + 3 * percentage * (1 - percentage) * (1 - percentage) * y2
                                         + (1 - percentage) * (1 - percentage) * (1 - percentage) * y1;

            return curPos;
        }
		
		/**
		 * Called with the parser on the Geometry start tag. It reads that tag's attributes, walks
		 * the child KeyFrame elements and returns at the first Geometry end tag. Colors are reset
		 * first, so missing color attributes give opaque black.
		 */
		private void parseData(XmlPullParser parser) throws IOException, XmlPullParserException
        {
			m_nColorR = 0;
			m_nColorG = 0;
			m_nColorB = 0;
			m_nColorA = 0xff;

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                    	String curTag = parser.getName();
                        if (curTag.equals("Geometry")) 
                        {
                        	for (int i = 0; i < parser.getAttributeCount(); i++) 
                        	{
                        		String name = parser.getAttributeName(i);
                				String value = parser.getAttributeValue(i);                				
                				
                				if (name.equals("CenterX")) 
                				{
                					m_fCenterX = Float.parseFloat(value);
                				} 
                				else if (name.equals("CenterY")) 
                				{
                					m_fCenterY = Float.parseFloat(value);
                				} 
                				else if (name.equals("ColorR")) 
                				{
                					// Colors are given as fractions, scaled to 0..255 and
                					// truncated, so 0.5 gives 127.
                					m_nColorR = (int)(0xff * Float.parseFloat(value));
                				} 
                				else if (name.equals("ColorG")) 
                				{
                					m_nColorG = (int)(0xff * Float.parseFloat(value));
                				} 
                				else if (name.equals("ColorB")) 
                				{
                					m_nColorB = (int)(0xff * Float.parseFloat(value));
                				} 
                				else if (name.equals("ColorA")) 
                				{
                					m_nColorA = (int)(0xff * Float.parseFloat(value));
                				} 
                				else if (name.equals("Type")) 
                				{
                					if (value.equals("Path")) 
                					{
                						m_Type = TYPE_PATH;
                					} 
                					else if (value.equals("Shape")) 
                					{
                						m_Type = TYPE_SHAPE;
                					} 
                					else if (value.equals("Source")) 
                					{
                						m_Type = TYPE_SOURCE;
                					}
                				} 
                				else if (name.equals("Id")) 
                				{
                					m_Id = Integer.parseInt(value);
                				}
                				else if (name.equals("SourceType"))
                        		{
                					m_nSourceType = Integer.parseInt(value);
                            	}
                				else if (name.equals("MaskId"))
                        		{
                					m_nMaskId = Integer.parseInt(value);
                            	}
                				else if (name.equals("hasParent"))
                        		{
                					m_bHasParent = Boolean.parseBoolean(value);
                            	}
                        	}
                        }
                        else if (curTag.equals("KeyFrame"))
                        {
                            // Only the Type attribute selects the parser, and each keyframe parser
                            // reads its own attributes from the same start tag.
                            for (int i = 0; i < parser.getAttributeCount(); i++)
                            {
                            	String attrName = parser.getAttributeName(i);
                        		if (attrName.equals("Type")) 
                        		{
                        			String attrValue = parser.getAttributeValue(i);

                                    if (attrValue.equals("Mask"))
                                    {
                                        // parseMask moves the parser to the KeyFrame end tag. The
                                        // other parsers do not move it, so their end tags reach
                                        // the END_TAG case below and are skipped.
                                        Mask mask = parseMask(parser);
                                        // A mask whose ShapeGroup has maskMode 1 goes to the
                                        // outline list. Any other mode, including the default 0
                                        // when no ShapeGroup sets it, goes to the cut-out list.
                                        if(mask.nMode == 1)
                                        {
                                        	mMaskList1.add(mask);
                                        }
                                        else
                                        {
                                        	mMaskList2.add(mask);
                                        }
                                    }
                                    else if (attrValue.equals("Translation"))
                                    {
                                        Translation translation = parseTranslation(parser);
                                        mTranslationList.add(translation);
                                    }
                                    else if (attrValue.equals("Scale"))
                                    {
                                        Scale scale = parseScale(parser);
                                        mScaleList.add(scale);
                                    }
                                    else if (attrValue.equals("Rotation"))
                                    {
                                        Rotation rotation = parseRotation(parser);
                                        mRotationList.add(rotation);
                                    }
                                    else if (attrValue.equals("Opacity"))
                                    {
                                        Opacity opacity = parseOpacity(parser);
                                        mOpacityList.add(opacity);
                                    }
                        			
                        			break;
                        		}
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                    	// Only the Geometry end tag ends the walk, and the parser stays on it for
                    	// parseScript to advance.
                    	curTag = parser.getName();
                        if (curTag.equals("Geometry")) 
                        {
                            return;
                        }
                        break;
                }
                
                eventType = parser.next();
            }
        }
		
		/**
		 * Reads fProgress from the KeyFrame tag, then consumes events up to the KeyFrame end tag.
		 * It collects the start point and the Bezier segments in document order.
		 */
		private Mask parseMask(XmlPullParser parser) throws IOException, XmlPullParserException
        {
            Mask mask = new Mask();
            
            for (int i = 0; i < parser.getAttributeCount(); i++)
            {
            	String attrName = parser.getAttributeName(i);
        		String attrValue = parser.getAttributeValue(i);
        		if (attrName.equals("fProgress")) 
        		{
        			mask.fProgress = Float.parseFloat(attrValue);
        			break;
        		}
            }	

            int eventType = parser.next();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                    	String curTag = parser.getName();
                        if (curTag.equals("ShapeGroup"))
                        {
                        	for (int i = 0; i < parser.getAttributeCount(); i++)
                            {
                            	String attrName = parser.getAttributeName(i);
                        		String attrValue = parser.getAttributeValue(i);
                        		if (attrName.equals("maskMode")) 
                        		{
                        			mask.nMode = Integer.parseInt(attrValue);
                        			break;
                        		}
                            }
                        }
                        else if (curTag.equals("Shape"))
                        {
                            for (int i = 0; i < parser.getAttributeCount(); i++)
                            {
                            	String attrName = parser.getAttributeName(i);
                        		String attrValue = parser.getAttributeValue(i);
                        		if (attrName.equals("Type")) 
                        		{
                        			// A Point shape sets the outline start. Each Bezier shape adds
                        			// one segment that starts at the previous segment's end.
                        			if (attrValue.equals("Point")) 
                        			{
                        				for (int j = 0; j < parser.getAttributeCount(); j++) 
                        				{
                        					attrName = parser.getAttributeName(j);
                                    		attrValue = parser.getAttributeValue(j);
                                    		
                                    		if (attrName.equals("PointX")) {
                                                mask.fBeginX = Float.parseFloat(attrValue); 
                                            }
                        					else if (attrName.equals("PointY")) {
                                                mask.fBeginY = Float.parseFloat(attrValue);
                                            }
                        				}
                                    	break;
                        			}
                        			else if (attrValue.equals("Bezier"))
                                    {
                                        Shape shape = new Shape();

                                        for (int j = 0; j < parser.getAttributeCount(); j++)
                                        {
                                        	attrName = parser.getAttributeName(j);
                                    		attrValue = parser.getAttributeValue(j);                                        	
                                        	if (attrName.equals("CtrlPoint1X")) {
                                                shape.fControl1X = Float.parseFloat(attrValue); 
                                            }
                                        	else if (attrName.equals("CtrlPoint1Y")) {
                                                shape.fControl1Y = Float.parseFloat(attrValue);
                                            }
                                        	else if (attrName.equals("CtrlPoint2X")) {
                                                shape.fControl2X = Float.parseFloat(attrValue); 
                                            }
                                        	else if (attrName.equals("CtrlPoint2Y")) {
                                                shape.fControl2Y = Float.parseFloat(attrValue);
                                            }
                                        	else if (attrName.equals("EndPointX")) {
                                                shape.fEndPointX = Float.parseFloat(attrValue); 
                                            }
                                        	else if (attrName.equals("EndPointY")) {
                                                shape.fEndPointY = Float.parseFloat(attrValue);
                                            }
                                        }
                                        
                                        mask.addShape(shape);
                                    }
                        			
                        			break;
                        		}
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                    	curTag = parser.getName();
                        // Returning on the KeyFrame end tag leaves the parser there, and
                        // parseData's next() moves past it.
                        if (curTag.equals("KeyFrame")) 
                        {
                           return mask;
                        }
                        break;
                }
                
                eventType = parser.next();
            }	
            
            return mask;
        }
		
		/**
		 * Reads one translation keyframe from the attributes of the current tag only; missing
		 * attributes stay 0 or false.
		 */
		private Translation parseTranslation(XmlPullParser parser)
        {
            Translation translation = new Translation();

            for (int i = 0; i < parser.getAttributeCount(); i++)
            {
            	String attrName = parser.getAttributeName(i);
        		String attrValue = parser.getAttributeValue(i);
        		
        		if (attrName.equals("fProgress")) {
        			translation.fProgress = Float.parseFloat(attrValue);
                } else if (attrName.equals("fTranslationX")) {
                	translation.fTranslationX = Float.parseFloat(attrValue);
                } else if (attrName.equals("fTranslationY")) {
                	translation.fTranslationY = Float.parseFloat(attrValue);
                } else if (attrName.equals("fCtrlPoint1X")) {
                    translation.fControl1X = Float.parseFloat(attrValue);
                } else if (attrName.equals("fCtrlPoint1Y")) {
                    translation.fControl1Y = Float.parseFloat(attrValue);
                } else if (attrName.equals("fCtrlPoint2X")) {
                    translation.fControl2X = Float.parseFloat(attrValue);
                } else if (attrName.equals("fCtrlPoint2Y")) {
                    translation.fControl2Y = Float.parseFloat(attrValue);
                } else if (attrName.equals("fInEaseInfluenceX")) {
                    translation.fInEaseInfluenceX = Float.parseFloat(attrValue);
                } else if (attrName.equals("fInEaseInfluenceY")) {
                    translation.fInEaseInfluenceY = Float.parseFloat(attrValue);
                } else if (attrName.equals("fInEaseSpeedX")) {
                    translation.fInEaseSpeedX = Float.parseFloat(attrValue);
                } else if (attrName.equals("fInEaseSpeedY")) {
                    translation.fInEaseSpeedY = Float.parseFloat(attrValue);
                } else if (attrName.equals("fOutEaseInfluenceX")) {
                    translation.fOutEaseInfluenceX = Float.parseFloat(attrValue);
                } else if (attrName.equals("fOutEaseInfluenceY")) {
                    translation.fOutEaseInfluenceY = Float.parseFloat(attrValue);
                } else if (attrName.equals("fOutEaseSpeedX")) {
                    translation.fOutEaseSpeedX = Float.parseFloat(attrValue);
                } else if (attrName.equals("fOutEaseSpeedY")) {
                    translation.fOutEaseSpeedY = Float.parseFloat(attrValue);
                } else if (attrName.equals("Seperate")) {
                    translation.bSeperate = Boolean.parseBoolean(attrValue);
                }
            }
            
            return translation;
        }
		
		/**
		 * Same attribute layout as parseTranslation, for scale values; a missing fScaleX or
		 * fScaleY stays 0, which collapses that axis.
		 */
		private Scale parseScale(XmlPullParser parser)
        {
            Scale scale = new Scale();

            for (int i = 0; i < parser.getAttributeCount(); i++)
            {
            	String attrName = parser.getAttributeName(i);
        		String attrValue = parser.getAttributeValue(i);
        		
        		if (attrName.equals("fProgress")) {
        			scale.fProgress = Float.parseFloat(attrValue);
                } else if (attrName.equals("fScaleX")) {
                	scale.fScaleX = Float.parseFloat(attrValue);
                } else if (attrName.equals("fScaleY")) {
                	scale.fScaleY = Float.parseFloat(attrValue);
                } else if (attrName.equals("fInEaseInfluenceX")) {
                    scale.fInEaseInfluenceX = Float.parseFloat(attrValue);
                } else if (attrName.equals("fInEaseInfluenceY")) {
                    scale.fInEaseInfluenceY = Float.parseFloat(attrValue);
                } else if (attrName.equals("fInEaseSpeedX")) {
                    scale.fInEaseSpeedX = Float.parseFloat(attrValue);
                } else if (attrName.equals("fInEaseSpeedY")) {
                    scale.fInEaseSpeedY = Float.parseFloat(attrValue);
                } else if (attrName.equals("fOutEaseInfluenceX")) {
                    scale.fOutEaseInfluenceX = Float.parseFloat(attrValue);
                } else if (attrName.equals("fOutEaseInfluenceY")) {
                    scale.fOutEaseInfluenceY = Float.parseFloat(attrValue);
                } else if (attrName.equals("fOutEaseSpeedX")) {
                    scale.fOutEaseSpeedX = Float.parseFloat(attrValue);
                } else if (attrName.equals("fOutEaseSpeedY")) {
                    scale.fOutEaseSpeedY = Float.parseFloat(attrValue);
                } else if (attrName.equals("bEase")) {
                    scale.bEase = Boolean.parseBoolean(attrValue);
                }
            }
            
            return scale;
        }
		
		/**
		 * The fRotate attribute fills fRotation, in degrees as draw's postRotate uses it.
		 */
		private Rotation parseRotation(XmlPullParser parser)
        {
            Rotation rotation = new Rotation();

            for (int i = 0; i < parser.getAttributeCount(); i++)
            {
            	String attrName = parser.getAttributeName(i);
        		String attrValue = parser.getAttributeValue(i);
        		
        		if (attrName.equals("fProgress")) {
        			rotation.fProgress = Float.parseFloat(attrValue);
                } else if (attrName.equals("fRotate")) {
                	rotation.fRotation = Float.parseFloat(attrValue);
                } else if (attrName.equals("fInEaseInfluence")) {
                    rotation.fInEaseInfluence = Float.parseFloat(attrValue);
                } else if (attrName.equals("fInEaseSpeed")) {
                    rotation.fInEaseSpeed = Float.parseFloat(attrValue);
                } else if (attrName.equals("fOutEaseInfluence")) {
                    rotation.fOutEaseInfluence = Float.parseFloat(attrValue);
                } else if (attrName.equals("fOutEaseSpeed")) {
                    rotation.fOutEaseSpeed = Float.parseFloat(attrValue);
                } else if (attrName.equals("bEase")) {
                    rotation.bEase = Boolean.parseBoolean(attrValue);
                }
            }

            return rotation;
        }
		
		/**
		 * fOpacity multiplies the color alpha in draw, and below 0.01 the geometry is skipped.
		 */
		private Opacity parseOpacity(XmlPullParser parser)
        {
            Opacity opacity = new Opacity();

            for (int i = 0; i < parser.getAttributeCount(); i++)
            {
            	String attrName = parser.getAttributeName(i);
        		String attrValue = parser.getAttributeValue(i);
        		
        		if (attrName.equals("fProgress")) {
        			opacity.fProgress = Float.parseFloat(attrValue);
                } else if (attrName.equals("fOpacity")) {
                	opacity.fOpacity = Float.parseFloat(attrValue);
                } else if (attrName.equals("fInEaseInfluence")) {
                    opacity.fInEaseInfluence = Float.parseFloat(attrValue);
                } else if (attrName.equals("fInEaseSpeed")) {
                    opacity.fInEaseSpeed = Float.parseFloat(attrValue);
                } else if (attrName.equals("fOutEaseInfluence")) {
                    opacity.fOutEaseInfluence = Float.parseFloat(attrValue);
                } else if (attrName.equals("fOutEaseSpeed")) {
                    opacity.fOutEaseSpeed = Float.parseFloat(attrValue);
                } else if (attrName.equals("bEase")) {
                    opacity.bEase = Boolean.parseBoolean(attrValue);
                }
            }

            return opacity;
        }
		
		/**
		 * One mask keyframe: a closed outline that starts at (fBeginX, fBeginY) and continues
		 * through cubic segments.
		 */
		class Mask
        {
            public float fProgress;
            /**
             * Taken from the ShapeGroup maskMode; 1 selects the outline list.
             */
            public int nMode;
            public float fBeginX;
            public float fBeginY;           
            protected List<Shape> mShapeList = new ArrayList<Shape>();

            public int getShapeCount()
            {
                return mShapeList.size();
            }

            public void addShape(Shape shape)
            {
                mShapeList.add(shape);
            }

            public Shape getShape(int index)
            {
                return mShapeList.get(index);
            }
        }
		
		class Shape
        {
            public float fControl1X;
            public float fControl1Y;
            public float fControl2X;
            public float fControl2Y;
            public float fEndPointX;
            public float fEndPointY;
        }
		
		class Position
	    {
	        public float fPositionX;
	        public float fPositionY;

	        public Position(float x, float y)
	        {
	            fPositionX = x;
	            fPositionY = y;
	        }
	    }
		
		/**
		 * fControl2 is the outgoing control when this keyframe starts a segment, and fControl1 is
		 * the incoming control when it ends one.
		 */
		class Translation
        {
            public float fProgress;
            public float fTranslationX;
            public float fTranslationY;
            public float fControl1X;
            public float fControl1Y;
            public float fControl2X;
            public float fControl2Y;
            public float fInEaseInfluenceX;
            public float fInEaseInfluenceY;
            public float fInEaseSpeedX;
            public float fInEaseSpeedY;
            public float fOutEaseInfluenceX;
            public float fOutEaseInfluenceY;
            public float fOutEaseSpeedX;
            public float fOutEaseSpeedY;
            public boolean bSeperate;
        }
		
		class Scale
        {
            public float fProgress;
            public float fScaleX;
            public float fScaleY;
            public float fInEaseInfluenceX;
            public float fInEaseInfluenceY;
            public float fInEaseSpeedX;
            public float fInEaseSpeedY;
            public float fOutEaseInfluenceX;
            public float fOutEaseInfluenceY;
            public float fOutEaseSpeedX;
            public float fOutEaseSpeedY;
            public boolean bEase;
        }
		
		class Rotation
        {
            public float fProgress;
            public float fRotation;
            public float fInEaseInfluence;
            public float fInEaseSpeed;
            public float fOutEaseInfluence;
            public float fOutEaseSpeed;
            public boolean bEase;
        }
		
		 class Opacity
        {
            public float fProgress;
            public float fOpacity;
            public float fInEaseInfluence;
            public float fInEaseSpeed;
            public float fOutEaseInfluence;
            public float fOutEaseSpeed;
            public boolean bEase;
        }
		 
		 /**
		  * Caches one sampled cubic easing curve for a single keyframe segment. m_nCurPeriod holds
		  * that segment's index and is -1 before the first setControlPoint.
		  */
		 class EaseProc
		 {
		    int m_nCurPeriod;
		    int m_nSteps;
		    BezierPoint[] mPoint;
		    protected List<BezierPoint> mBezierPointList = new ArrayList<BezierPoint>();
		    
		    public EaseProc()
		    {
		        m_nCurPeriod = -1;
		    }

		    public boolean checkPeriod(int periodIndex)
		    {
		        return (periodIndex == m_nCurPeriod);
		    }

		    /**
		     * Rebuilds only when i differs from the cached segment. It stores pPoint and samples
		     * the curve at nSteps + 1 evenly spaced parameters, never fewer than two because
		     * nSteps is raised to 1.
		     */
		    public void setControlPoint(int i, int nSteps, BezierPoint[] pPoint)
		    {
		        if (i != m_nCurPeriod)
		        {
		            m_nCurPeriod = i;
		            m_nSteps = Math.max(nSteps, 1);
		            mPoint = pPoint;
		            mBezierPointList.clear();
		            
		            // j runs to m_nSteps inclusive, so the last sample is at parameter 1 and its x
		            // equals mPoint[3]'s x.
		            for (int j = 0; j <= m_nSteps; j++)
		            {
		                mBezierPointList.add(CubicBezierInterpolate((float)j / (float)m_nSteps));
		            }
		        }
		    }

		    /**
		     * Inverts the sampled curve. It finds the two samples whose x surround timeProgress,
		     * interpolates their parameters linearly, then evaluates the Bezier y there; samples
		     * at x 0.4 and 0.5 with parameters 0.3 and 0.35 and timeProgress 0.45 give parameter
		     * 0.325.
		     */
		    protected float getInterpolatedBezierPoint(float timeProgress)
		    {
		        int cout = mBezierPointList.size();
		        BezierPoint itA = mBezierPointList.get(0);

		        // A time outside the sampled x range returns the nearer end sample's y.
		        if (timeProgress < itA.m_fX)
		        {
		            return itA.m_fY;
		        }

		        itA = mBezierPointList.get(cout - 1);
		        if (timeProgress > itA.m_fX)
		        {
		            return itA.m_fY;
		        }

		        // Index 0 can only match exactly, because a time below the first x already
		        // returned, so i - 1 is never negative.
		        for (int i = 0; i < cout; i++)
		        {
		            BezierPoint itB = mBezierPointList.get(i);
		            if (timeProgress == itB.m_fX)
		            {
		                return itB.m_fY;
		            }

		            if (timeProgress < itB.m_fX)
		            {
		                itA = mBezierPointList.get(i - 1);
		                float fRatio = (timeProgress - itA.m_fX) * (itB.m_fProgress - itA.m_fProgress) / (itB.m_fX - itA.m_fX);
		                float x;

		                x = (float)itA.m_fProgress + fRatio;
		                return ((1 - x) * (1 - x) * (1 - x) * mPoint[0].m_fY
		                    + (1 - x) * 3 * (1 - x) * x * mPoint[1].m_fY
		                    + (1 - x) * 3 * x * x * mPoint[2].m_fY
		                    + x * x * x * mPoint[3].m_fY);
		            }
		        }
		        return 0;
		    }

		    /**
		     * Evaluates the curve at parameter fracTime and stores that parameter in m_fProgress.
		     * When both inner points equal their end points, x and y are taken linearly instead,
		     * so time maps straight to parameter.
		     */
		    protected BezierPoint CubicBezierInterpolate(float fracTime)
		    {
		        BezierPoint pt = new BezierPoint();
		        pt.m_fProgress = fracTime;

		        if (mPoint[0].m_fX == mPoint[1].m_fX
		            && mPoint[0].m_fY == mPoint[1].m_fY
		            && mPoint[3].m_fX == mPoint[2].m_fX
		            && mPoint[3].m_fY == mPoint[2].m_fY)
		        {
		            pt.m_fX = (1 - fracTime) * mPoint[0].m_fX + fracTime * mPoint[3].m_fX;
		            pt.m_fY = (1 - fracTime) * mPoint[0].m_fY + fracTime * mPoint[3].m_fY;
		        }
		        else
		        {

		            pt.m_fX = (1 - fracTime) * (1 - fracTime) * (1 - fracTime) * mPoint[0].m_fX
		                + (1 - fracTime) * 3 * (1 - fracTime) * fracTime * mPoint[1].m_fX
		                + (1 - fracTime) * 3 * fracTime * fracTime * mPoint[2].m_fX
		                + fracTime * fracTime * fracTime * mPoint[3].m_fX;
		            pt.m_fY = (1 - fracTime) * (1 - fracTime) * (1 - fracTime) * mPoint[0].m_fY
		                + (1 - fracTime) * 3 * (1 - fracTime) * fracTime * mPoint[1].m_fY
		                + (1 - fracTime) * 3 * fracTime * fracTime * mPoint[2].m_fY
		                + fracTime * fracTime * fracTime * mPoint[3].m_fY;

		        }

		        return pt;
		    }
		}
		 
		/**
		 * A 2D point. For samples built by EaseProc, m_fProgress holds the curve parameter that
		 * produced it.
		 */
		class BezierPoint
		{
			float m_fX;
			float m_fY;
			float m_fProgress;

		    public BezierPoint()
		    {
		    }

		    public BezierPoint(float x, float y, float progress)
		    {
		        m_fX = x;
		        m_fY = y;
		        m_fProgress = progress;
		    }
		    
		    public void set(float x, float y, float progress)
		    {
		    	m_fX = x;
		        m_fY = y;
		        m_fProgress = progress;
		    }
		}	
    }
}

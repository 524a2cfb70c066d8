/*
 * Turns a timeline Segment into an ordered list of GLRenderObj layers, each the root of a small
 * render graph fed by frame textures, effects and child renderers. buildRenderers checks its
 * arguments and the size given to setSize, then a new RenderGraphBuilder does all the work in its
 * constructor. The constructor sorts the segment items into cuts, transitions and blendings,
 * builds one chain per cut, then lets each transition merge its input layers into one slot and
 * each blending wrap one layer. Every GLRenderObj is made through RenderNode.RenderNodeBuilder,
 * whose build step checks the request, adds shader uniforms to the effect and calls the
 * RendererFactory. Chains are joined by linkRenderers, which makes the upstream node a child of
 * the downstream node and sends its output to an FBO.
 */
package com.torletro.cesar.renderengine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.opengl.Matrix;

import com.torletro.cesar.glfx.GlfxManager;
import com.torletro.cesar.glrender.GLRenderObj;
import com.torletro.cesar.glrender.GLShape;
import com.torletro.cesar.glrender.RotatedPlane;
import com.torletro.cesar.glrender.ShapeModifier;
import com.torletro.cesar.model.Cut;
import com.torletro.cesar.model.EffectCut;
import com.torletro.cesar.model.MediaColorPattern;
import com.torletro.cesar.model.MediaDrawable;
import com.torletro.cesar.model.MediaImage;
import com.torletro.cesar.model.MediaItem2;
import com.torletro.cesar.model.MediaParticle;
import com.torletro.cesar.model.MediaTitle;
import com.torletro.cesar.model.MediaVideo;
import com.torletro.cesar.model.Segment;
import com.torletro.cesar.model.SegmentBlending;
import com.torletro.cesar.model.SegmentCut;
import com.torletro.cesar.model.SegmentEffect;
import com.torletro.cesar.model.SegmentEffectItem;
import com.torletro.cesar.model.SegmentItem;
import com.torletro.cesar.param.ColorParam;
import com.torletro.cesar.param.EffectDefinition;
import com.torletro.cesar.param.FloatParam;
import com.torletro.cesar.param.FrameTexture;
import com.torletro.cesar.param.Param;
import com.torletro.cesar.param.TextureParam;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps only the output size between calls; each buildRenderers call builds a new graph from
 * scratch, so no renderer state carries over from one segment to the next.
 */
public class TimelineRenderer {
    private static final String TAG = TimelineRenderer.class.getSimpleName();

    /**
     * Output size in pixels, 0 until setSize is called; while either value is 0 or negative,
     * buildRenderers returns the empty list.
     */
    private int width = 0;
    private int height = 0;

    /**
     * The only place GL objects are created: each node type, including particle engines and title
     * and transition effects, is turned into a GLRenderObj by passing an EffectDefinition to this
     * factory.
     */
    public static interface RendererFactory {
        public GLRenderObj createRenderer(EffectDefinition def);
    }

    /**
     * Must be called before buildRenderers; the values are read at build time, so a new size
     * affects only graphs built after the call.
     */
    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Returns one entry per visible layer, or the shared immutable empty list when any argument is
     * null or no positive size was set, so callers must not add to the empty result.
     */
    public final List<GLRenderObj> buildRenderers(Segment seg,
                                                  MediaRenderer mediaRenderer,
                                                  RendererFactory rendererFactory) {
        if (seg == null || mediaRenderer == null || rendererFactory == null) {
            return RenderGraphBuilder.EMPTY;
        }
        if (width <= 0 || height <= 0) {
            return RenderGraphBuilder.EMPTY;
        }
        // The list handed back is the builder's own mutable layer list; its order follows the cut
        // order in the segment, and transitions and blendings take over the slots of the layers
        // they consume.
        return new RenderGraphBuilder(seg, mediaRenderer, rendererFactory, width, height).renderers;
    }

    /**
     * Builds the whole graph inside its constructor and exposes the result only through renderers;
     * the helper methods read width, height and rendererFactory from the instance.
     */
    private static class RenderGraphBuilder {
        private static final String TAG = RenderGraphBuilder.class.getSimpleName();

        /**
         * Immutable and shared by all empty results.
         */
        private static final List<GLRenderObj> EMPTY = Collections.emptyList();

        /**
         * Layer list filled in cut order, then edited in place by the transition and blending
         * passes; it never holds null, since only checked or built renderers are added or set.
         */
        final List<GLRenderObj> renderers = new ArrayList<>();

        /**
         * A read-only view of segment.items, walked once to sort items by type.
         */
        private final List<SegmentItem> sceneItems;

        /**
         * Supplies a FrameTexture for each cut through obtainTexture; a null result means the cut
         * has no texture yet.
         */
        private final MediaRenderer sourceProvider;
        private final RendererFactory rendererFactory;
        private final int width, height;

        /**
         * The three passes run in a fixed order: cuts first, then transitions, then blendings.
         * Each later pass finds its inputs through cutMap, so a blending may wrap a transition,
         * but a transition cannot take a blending as input because blendings enter the map last.
         */
        RenderGraphBuilder(Segment segment, MediaRenderer mediaRenderer, RendererFactory rendererFactory, int width, int height) {
            sceneItems = Collections.unmodifiableList(segment.items);
            this.sourceProvider = mediaRenderer;
            this.rendererFactory = rendererFactory;
            this.width = width;
            this.height = height;


            // Scan all items and classify by SegmentItem type
            List<SegmentCut> cuts = new ArrayList<SegmentCut>();
            List<SegmentEffect> effects = new ArrayList<SegmentEffect>();
            List<SegmentBlending> blends = new ArrayList<SegmentBlending>();

            // Items of any other SegmentItem type are ignored and produce no layer.
            for (SegmentItem item : sceneItems) {
                if (item instanceof SegmentCut) {
                    cuts.add((SegmentCut) item);
                } else if (item instanceof SegmentEffect) {
                    effects.add((SegmentEffect) item);
                } else if (item instanceof SegmentBlending) {
                    blends.add((SegmentBlending) item);
                }
            }

            // Build renderers for all cuts
            Map<SegmentItem, GLRenderObj> cutMap = new IdentityHashMap<SegmentItem, GLRenderObj>();
            // cutMap is an identity map from a segment item to the renderer that currently stands
            // for it; transitions and blendings are added to it later so that following items can
            // use them as inputs.
            for (SegmentCut c : cuts) {
                GLRenderObj renderer = null;
                // The media type picks the branch; a cut whose media matches none of them leaves
                // renderer null and adds no layer.
                MediaItem2 mediaItem = c.cut.getMediaItem();
                if (mediaItem instanceof MediaTitle) {
                    Cut cut = c.cut;

                    long startTime = cut.getStartTime();
                    long endTime = cut.getEndTime();
                    MediaTitle title = (MediaTitle) cut.getMediaItem();
                    // The output size is passed to the title before any of its bitmaps are
                    // requested in createTitleRenderer.
                    title.setSize(width, height);
                    if (title.getEffect() != null) {
                        // The getParam result is cast to TextureParam, so a BackgroundTexture
                        // param of another type would fail with a ClassCastException here.
                        TextureParam texParam = (TextureParam) title.getEffect().getParam("BackgroundTexture");
                        if (texParam != null) {
                            // Background texture first, the title is drawn on top of it.
                            RenderNode.RenderNodeBuilder textureBuilder = new RenderNode.RenderNodeBuilder(
                                    RenderNode.RenderNodeType.TEXTURE, rendererFactory, startTime, endTime);
                            textureBuilder.texture = texParam;
                            // With a background, the layer for this cut is the texture node, and
                            // the title renderer is attached to it as a post child rather than
                            // through linkRenderers, so its render target is not switched to an
                            // FBO.
                            renderer = textureBuilder.build().output;
                            GLRenderObj title_renderer = new RenderNode.RenderNodeBuilder(RenderNode.RenderNodeType.TITLE, rendererFactory, startTime, endTime)
                                    .setTitle(title).build().output;
                            renderer.addPostChild(title_renderer);
                        } else {
                            // Without a background param, or without an effect at all, the title
                            // renderer alone is the layer.
                            renderer = new RenderNode.RenderNodeBuilder(RenderNode.RenderNodeType.TITLE, rendererFactory, startTime, endTime)
                                    .setTitle(title).build().output;
                        }
                    } else {
                        renderer = new RenderNode.RenderNodeBuilder(RenderNode.RenderNodeType.TITLE, rendererFactory, startTime, endTime)
                                .setTitle(title).build().output;
                    }
                } else if (mediaItem instanceof MediaVideo
                        || mediaItem instanceof MediaImage
                        || mediaItem instanceof MediaColorPattern
                        || mediaItem instanceof MediaDrawable) {

                    List<FrameTexture> extraFrameTexture = new ArrayList<>();
                    Cut cut = c.cut;
                    // A null texture sends the cut to the else branch at the end, which either
                    // throws or skips the cut.
                    FrameTexture frameTexture = sourceProvider.obtainTexture(cut);
                    boolean obtainTextureSuccess = (frameTexture != null);
                    if (obtainTextureSuccess) {
                        // 1. effects in a Cut
                        List<SegmentEffectItem> effects2 = new ArrayList<>();
                        List<SegmentEffectItem> cutEffects = cut.getEffects();
                        if (cutEffects != null) {
                            effects2.addAll(cutEffects);
                        }

                        // Add an default effect to Cut
                        if (effects2.isEmpty()) {
                            // Only reached when the cut has no effects of its own; the Default
                            // effect spans the whole cut, so from here on effects2 always has an
                            // entry at index 0.
                            long startTime2 = cut.getStartTime();
                            long endTime2 = cut.getEndTime();
                            SegmentEffectItem defaultEffectItem = new SegmentEffectItem();
                            defaultEffectItem.effect = GlfxManager.getEffect("private_", "Default");
                            defaultEffectItem.startTime = startTime2;
                            defaultEffectItem.endTime = endTime2;
                            effects2.add(defaultEffectItem);
                        }

                        // 2. effects in a SegmentCut
                        List<SegmentEffectItem> segmentCutEffects = c.effects;
                        // c.effects must not be null. These SegmentCut effects are appended after
                        // the cut's own effects or the Default one, so they run later in the
                        // chain.
                        if (!segmentCutEffects.isEmpty()) {
                            effects2.addAll(segmentCutEffects);
                        }

                        // 3. effects in a EffectCut
                        if (cut instanceof EffectCut) {
                            // An EffectCut becomes a single GLFX_GENERAL node for its effect item,
                            // timed by that item rather than by the cut, with the cut's effects
                            // chained in front of it.
                            SegmentEffectItem effectItem = ((EffectCut) cut).effectItem;


                            MediaItem2 mediaItem2 = cut.getMediaItem();
                            Cut.Transform transform5 = cut.transform;
                            MediaItem2.Orientation mediaItemOrientation = mediaItem2.getOrientation();

                            // Only for EffectCut, the item with rotation Flip.Horizontal, its rotation is symmetry.
                            int rotationDegree = transform5.flip == 2 ?
                                    (360 - transform5.rotation) % 360 : transform5.rotation;

                            // rotationDegree mirrors the user rotation when flip is 2, so rotation
                            // 90 becomes (360 - 90) % 360 = 270 and 0 stays 0. The switch turns
                            // the media orientation into degrees; an unmatched value leaves 0.
                            int tempDegree5 = 0;
                            switch (mediaItemOrientation) {
                                case ORIENTATION_0:
                                    tempDegree5 = 0;
                                    break;
                                case ORIENTATION_90:
                                    tempDegree5 = 90;
                                    break;
                                case ORIENTATION_180:
                                    tempDegree5 = 180;
                                    break;
                                case ORIENTATION_270:
                                    tempDegree5 = 270;
                                    break;
                                default:
                            }

                            // Correction 'Rotation' and 'Orientation', and add Hflip degree.
                            int degree5 = (rotationDegree + tempDegree5) % 360;
                            // degree5 combines both angles, for example rotation 270 with
                            // orientation 180 gives 450 % 360 = 90. The mapping sends d to (360 -
                            // d) % 360, so 90 and 270 swap and 180 stays 180, giving 270 for that
                            // example.
                            float rotateY_3 =
                                    (degree5 == 90) ? 270f :
                                    (degree5 == 180) ? 180f :
                                    (degree5 == 270) ? 90f : 0f;

                            // A horizontal flip (flip value 2) becomes a 180 degree turn, passed
                            // as the first setRotation argument.
                            float rotateZ5 = transform5.flip == 2 ? 180f : 0f;

                            // setAspect compares the texture's getOffsetX / getOffsetY ratio with
                            // the output aspect and must follow setEffect, which it reads.
                            // setRotation stores its first argument in rotateY and its second in
                            // rotateZ, so the 90 or 270 test in the aspect fix looks at rotateY_3.
                            renderer = new RenderNode.RenderNodeBuilder(RenderNode.RenderNodeType.GLFX_GENERAL, rendererFactory,
                                    effectItem.startTime, effectItem.endTime)
                                    .setEffect(effectItem.effect)
                                    .setConfig(frameTexture)
                                    .setAspect(frameTexture.getOffsetX() / (float) frameTexture.getOffsetY(), (float) width / (float) height)
                                    .setRotation(rotateZ5, rotateY_3)
                                    .setOrientation(tempDegree5)
                                    .setCropRect(frameTexture.getBounds()).build().output;

                            // When the first entry is Default, meaning the cut had no effects of
                            // its own, nothing from effects2 is chained, including any SegmentCut
                            // effects appended after it.
                            if (effects2.size() > 0) {
                                SegmentEffectItem item = effects2.get(0);
                                if (!item.effect.resourceName.equalsIgnoreCase("Default")) {
                                    // The chain starts from nothing, and its last node becomes a
                                    // child of the EffectCut node, which then samples it from an
                                    // FBO.
                                    GLRenderObj end = chainEffects(effects2, null, frameTexture);
                                    linkRenderers(end, renderer);
                                }
                            }

                        } else {

                            // Read the source size; fall back to the output size.
                            MediaItem2 mediaItem3 = cut.getMediaItem();
                            // When the file can't be read or has no usable size, the source is
                            // treated as having the output size, which counts as landscape in the
                            // portrait test below whenever the output is.
                            int offsetX = width; // default WIDTH.
                            int offsetY = height; // default HEIGHT.
                            if (mediaItem3 != null) {
                                String file = mediaItem3.getPath();
                                if (file != null && file.length() > 0) {
                                    // With inJustDecodeBounds set, decodeFile reads only the image
                                    // dimensions into opt and returns no pixel bitmap; a failed
                                    // decode leaves outWidth and outHeight non-positive.
                                    BitmapFactory.Options opt = new BitmapFactory.Options();
                                    opt.inJustDecodeBounds = true;
                                    BitmapFactory.decodeFile(file, opt);
                                    if (opt.outWidth > 0 && opt.outHeight > 0) {
                                        offsetX = opt.outWidth;
                                        offsetY = opt.outHeight;
                                    }
                                }
                            }

                            Cut.Transform transform5 = cut.transform;
                            MediaItem2.Orientation mediaItemOrientation = mediaItem3.getOrientation();

                            // Correction degree
                            int rotationDegree = transform5.flip == 2 ?
                                    (360 - transform5.rotation) % 360 : transform5.rotation;

                            int tempDegree5 = 0;
                            switch (mediaItemOrientation) {
                                case ORIENTATION_0:
                                    tempDegree5 = 0;
                                    break;
                                case ORIENTATION_90:
                                    tempDegree5 = 90;
                                    break;
                                case ORIENTATION_180:
                                    tempDegree5 = 180;
                                    break;
                                case ORIENTATION_270:
                                    tempDegree5 = 270;
                                    break;
                                default:
                            }

                            // Only the last decimal digit of the frame delay is kept; 10 is added
                            // below when the source is portrait as displayed.
                            int frameDelay = cut.getFrameDelay() % 10;
                            int degree5 = (rotationDegree + tempDegree5) % 360;
                            // Portrait as displayed: taller than wide at 0 or 180 degrees, or
                            // wider than tall at 90 or 270. For example, 1080x1920 at degree 0
                            // adds 10, and 1920x1080 at degree 90 does too.
                            if (((degree5 == 0 || degree5 == 180) && (offsetX < offsetY))
                                    || ((degree5 == 90 || degree5 == 270) && (offsetX > offsetY))) {
                                frameDelay += 10;
                            }
                            // The rotation and Ken Burns nodes share the timing of the first
                            // effect, which is the Default effect spanning the cut when the cut
                            // has none.
                            long startTime2 = effects2.get(0).startTime;
                            long endTime2 = effects2.get(0).endTime;

                            // Holds the output node of the chain built in either branch below.
                            GLRenderObj end = null;

                            // Get Motion for the corresponding 'Cut'
                            Cut.Motion motion = cut.getMotion();
                            // With a motion, the chain is orientation correction, KenBurnsNew pan
                            // between the two regions, user rotation and flip, then the effects in
                            // effects2.
                            if (motion != null) {
                                float rotateY_3 = 0;
                                // Counter-rotates only the media orientation here; the user
                                // rotation is applied by a later node.
                                if (tempDegree5 == 90) {
                                    rotateY_3 = 270f;
                                } else if (tempDegree5 == 180) {
                                    rotateY_3 = 180f;
                                } else if (tempDegree5 == 270) {
                                    rotateY_3 = 90f;
                                }
                                SegmentEffectItem beginItem = new SegmentEffectItem();
                                beginItem.effect = GlfxManager.getEffect("private_", "Rotation");
                                beginItem.startTime = startTime2;
                                beginItem.endTime = endTime2;

                                // The first node takes the texture directly and uses the source
                                // aspect, so the aspect fix scales its shapes from the source
                                // ratio to the output ratio.
                                GLRenderObj end2 = createGlfxRenderer(0f, rotateY_3, true, frameTexture, beginItem);

                                SegmentEffectItem item2 = new SegmentEffectItem();
                                item2.effect = GlfxManager.getEffect("private_", "KenBurnsNew");
                                item2.startTime = startTime2;
                                item2.endTime = endTime2;

                                Cut.Motion.Region begin = motion.begin;
                                if (begin == null) {
                                    // A missing region means the full frame from 0,0 to 1,1; the
                                    // same holds for the end region.
                                    begin = new Cut.Motion.Region(0f, 0f, 1f, 1f);
                                }

                                Cut.Motion.Region end3 = motion.end;
                                if (end3 == null) {
                                    end3 = new Cut.Motion.Region(0f, 0f, 1f, 1f);
                                }

                                // The eight region edges are added to the KenBurnsNew effect as
                                // named params, beginLeft to endBottom, before setEffect takes its
                                // copy.
                                FloatParam param = new FloatParam(2.0f, -1.0f, begin.left);
                                param.setName("beginLeft");
                                item2.effect.addParam(param);
                                param = new FloatParam(2.0f, -1.0f, begin.top);
                                param.setName("beginTop");
                                item2.effect.addParam(param);
                                param = new FloatParam(2.0f, -1.0f, begin.right);
                                param.setName("beginRight");
                                item2.effect.addParam(param);
                                param = new FloatParam(2.0f, -1.0f, begin.bottom);
                                param.setName("beginBottom");
                                item2.effect.addParam(param);
                                param = new FloatParam(2.0f, -1.0f, end3.left);
                                param.setName("endLeft");
                                item2.effect.addParam(param);
                                param = new FloatParam(2.0f, -1.0f, end3.top);
                                param.setName("endTop");
                                item2.effect.addParam(param);
                                param = new FloatParam(2.0f, -1.0f, end3.right);
                                param.setName("endRight");
                                item2.effect.addParam(param);
                                param = new FloatParam(2.0f, -1.0f, end3.bottom);
                                param.setName("endBottom");
                                item2.effect.addParam(param);

                                // This node sets no crop rect, rotation or aspect, so
                                // applyTransformUniforms adds only orientationAngle and no matrix
                                // fix is applied.
                                GLRenderObj end4 = new RenderNode.RenderNodeBuilder(RenderNode.RenderNodeType.GLFX_GENERAL, rendererFactory,
                                        item2.startTime, item2.endTime).setEffect(item2.effect)
                                        .setOrientation(tempDegree5)
                                        .setConfig(frameTexture).build().output;
                                // The orientation-corrected image becomes the input of the pan
                                // node.
                                linkRenderers(end2, end4);

                                // Second counter-rotation, from the user rotation alone, because
                                // the orientation was already undone by the first node.
                                rotateY_3 = 0;
                                if (rotationDegree == 90) {
                                    rotateY_3 = 270f;
                                } else if (rotationDegree == 180) {
                                    rotateY_3 = 180f;
                                } else if (rotationDegree == 270) {
                                    rotateY_3 = 90f;
                                }

                                float rotateZ4 = transform5.flip == 2 ? 180f : 0f;

                                SegmentEffectItem temp3 = new SegmentEffectItem();
                                temp3.effect = GlfxManager.getEffect("private_", "Rotation");
                                temp3.startTime = startTime2;
                                temp3.endTime = endTime2;

                                // With isCorrection false both aspects equal the output ratio, so
                                // the shapes keep scale 1 unless the second angle is 90 or 270.
                                // For a 16:9 output, 90 gives ratio 0.5625 and y scaling of 0.5625
                                // / 1.778, about 0.32.
                                GLRenderObj end3_3 = createGlfxRenderer(rotateZ4, rotateY_3, false, frameTexture, temp3);
                                linkRenderers(end4, end3_3);

                                // The cut's effects run after the rotation; end is the last
                                // non-particle node of that chain.
                                end = chainEffects(effects2, end3_3, frameTexture);
                            } else {
                                // Without motion, a single Rotation node undoes the combined
                                // rotation and orientation and applies the flip, using the source
                                // aspect.
                                float rotateZ4 = 0f;
                                float rotateY5 = 0;
                                if (degree5 == 90) {
                                    rotateY5 = 270f;
                                } else if (degree5 == 180) {
                                    rotateY5 = 180f;
                                } else if (degree5 == 270) {
                                    rotateY5 = 90f;
                                }

                                rotateZ4 = transform5.flip == 2 ? 180f : 0f;

                                SegmentEffectItem temp = new SegmentEffectItem();
                                temp.effect = GlfxManager.getEffect("private_", "Rotation");
                                temp.startTime = startTime2;
                                temp.endTime = endTime2;
                                GLRenderObj temp2 = createGlfxRenderer(rotateZ4, rotateY5, true, frameTexture, temp);
                                end = chainEffects(effects2, temp2, frameTexture);
                            }


                            // Ken Burns effect, only when the cut has no motion.
                            if (motion == null && cut.isKenBurns()) {
                                // Reversal changes the starting scale and the sign of the scale
                                // range; both directions use the same translate value.
                                boolean reverse = cut.isKenBurnsReversed();

                                SegmentEffectItem item = new SegmentEffectItem();
                                item.effect = GlfxManager.getEffect("private_", "KenBurns");
                                item.startTime = effects2.get(0).startTime;
                                item.endTime = effects2.get(0).endTime;

                                // Only the last decimal digit of the cut's frame delay reaches
                                // translateOption, plus 10 for a portrait source; for example,
                                // 23 gives 3, or 13 when portrait.
                                FloatParam param = new FloatParam(1.0f, 0.0F, (int) frameDelay);
                                param.setMode(Param.ParamMode.UNIFORM);
                                param.setUniformName("translateOption");
                                param.setName("translateOption");
                                item.effect.addParam(param);

                                param = new FloatParam(1.0f, 0.0F, 0.037499994F);
                                param.setMode(Param.ParamMode.UNIFORM);
                                param.setUniformName("translate");
                                param.setName("translate");
                                item.effect.addParam(param);

                                // scaleOffset starts at 1.0 when reversed and 0.85 otherwise, and
                                // scaleRange is -0.075 or +0.075 to match.
                                param = new FloatParam(1.0f, 0.0F,
                                        reverse ? 1.0F : 0.85F);
                                param.setMode(Param.ParamMode.UNIFORM);
                                param.setUniformName("scaleOffset");
                                param.setName("scaleOffset");
                                item.effect.addParam(param);

                                param = new FloatParam(1.0f, 0.0F,
                                        reverse ? -0.07499999F : 0.07499999F);
                                param.setMode(Param.ParamMode.UNIFORM);
                                param.setUniformName("scaleRange");
                                param.setName("scaleRange");
                                item.effect.addParam(param);


                                // The Ken Burns node is placed after everything else and becomes
                                // the layer. setRotation(0, 0) leaves hasRotation false, so only
                                // crop and orientation uniforms are added; the full-frame crop
                                // yields left 0, top 0, width 1, height 1.
                                renderer = new RenderNode.RenderNodeBuilder(RenderNode.RenderNodeType.GLFX_GENERAL, rendererFactory,
                                        item.startTime, item.endTime).setEffect(item.effect)
                                        .setConfig(frameTexture)
                                        .setRotation(0f, 0f).setCropRect(new RectF(0f, 0f, 1f, 1f)).build().output;
                                linkRenderers(end, renderer);
                            } else {
                                // Without Ken Burns, the layer is the end of the rotation and
                                // effects chain.
                                renderer = end;
                            }
                        }

                    } else {
                        // A cut without a texture is dropped quietly when its media file is
                        // absent; when the file exists, building stops with a
                        // NullPointerException.
                        String path = cut.getMediaItem().getPath();
                        boolean imageFileIsExist = new File(path).exists();
                        if (imageFileIsExist) {
                            throw new NullPointerException("BUG! No OESHandler for " + cut);
                        }
                    }

                } else if (mediaItem instanceof MediaParticle) {
                    // A particle cut is a single PARTICLE node made from the particle's engine and
                    // spanning the cut.
                    Cut cut = c.cut;
                    long startTime = cut.getStartTime();
                    long endTime = cut.getEndTime();
                    MediaParticle particle = (MediaParticle) cut.getMediaItem();
                    RenderNode.RenderNodeBuilder particleBuilder = new RenderNode.RenderNodeBuilder(
                            RenderNode.RenderNodeType.PARTICLE, rendererFactory, startTime, endTime);
                    particleBuilder.particle = particle;
                    renderer = particleBuilder.build().output;
                }

                // cutMap and renderers gain entries together, so each cut that has a layer is
                // found in cutMap by identity.
                if (renderer != null) {
                    cutMap.put(c, renderer);
                    renderers.add(renderer);
                }
            }

            // Add and join all transitions to layer list.
            for (SegmentEffect segeff : effects) {
                // temp is the layer list itself, not a copy, so the removals and replacements
                // below change the result.
                List<GLRenderObj> temp = renderers;
                // Transitions use the whole segment's time span, not the times of their input
                // cuts.
                long startTime2 = segment.startTime;
                long endTime2 = segment.endTime;

                EffectDefinition definition = segeff.effect;
                if (definition != null) {
                    List<GLRenderObj> temp2 = new ArrayList<>();
                    // Fills temp2 with the input layers and removes all but the lowest-index one
                    // from the layer list, returning that index or -1 when none of the
                    // transition's cuts has a layer.
                    int lowestZ = collectTransitionInputs(segeff, temp2, temp, cutMap);

                    RenderNode.RenderNodeBuilder transitionBuilder
                            = new RenderNode.RenderNodeBuilder(RenderNode.RenderNodeType.TRANSITION, rendererFactory, startTime2, endTime2)
                            .setEffect(definition);
                    transitionBuilder.extraInputs = temp2;
                    GLRenderObj transition = transitionBuilder.build().output;
                    // With no inputs found, the built transition is dropped and the layer list is
                    // unchanged; otherwise it takes the slot of the lowest input and is recorded
                    // so a blending can wrap it.
                    if (transition != null && lowestZ != -1) {
                        temp.set(lowestZ, transition);
                        cutMap.put(segeff, transition);
                    }

                }
            }

            // Add and join all blendings to layer list.
            for (SegmentBlending segblend : blends) {
                // Aliases the layer list, as in the transition pass.
                List<GLRenderObj> temp = renderers;
                long startTime2 = segment.startTime;
                long endTime2 = segment.endTime;

                EffectDefinition definition = segblend.effect;
                if (definition != null) {
                    GLRenderObj current = null;
                    GLRenderObj parent = null;

                    // Only the first child is used; its current renderer may be a cut chain, a
                    // transition or an earlier blending.
                    SegmentItem child = segblend.children.get(0);
                    // A child without a renderer gives a null lookup, and indexOf(null) is -1
                    // because the layer list never holds null, so the blending is skipped.
                    int id = temp.indexOf(cutMap.get(child));
                    if (id >= 0) {
                        parent = temp.get(id);
                        // The blend node is given aspect 1 against the output ratio; for a 16:9
                        // output, 1 < 1.778, so its shapes are scaled on x by 1 / 1.778, about
                        // 0.56. For a PInPEffect, 1 is stored as sourceAspectRatio instead.
                        current = new RenderNode.RenderNodeBuilder(RenderNode.RenderNodeType.GLFX_GENERAL, rendererFactory, startTime2, endTime2)
                                .setEffect(definition)
                                .setAspect(1f, (float) width / (float) height).build().output;
                    }

                    // The wrapped layer feeds the blend through an FBO, and the blend takes over
                    // its slot.
                    if (current != null && parent != null) {
                        linkRenderers(parent, current);
                        temp.set(id, current);
                        cutMap.put(segblend, current);
                    }

                }
            }

        }

        /**
         * Gathers a transition's input layers in the order of effect.cuts and removes all but one
         * of them from the layer list. For layers [A, B, C] and cuts [A, B], A stays at index 0, B
         * gets progress (0, 0) and is removed, giving [A, C] and a return value of 0, so the
         * caller then makes it [T, C].
         */
        private static int collectTransitionInputs(SegmentEffect effect,
                                                   List<GLRenderObj> temp2,
                                                   List<GLRenderObj> temp,
                                                   Map<SegmentItem, GLRenderObj> cutMap) {
            int lowestZ = -1;
            // Counts the inputs found so far; it is compared with each input's current index in
            // the layer list.
            int frontId = 0;
            if (!effect.cuts.isEmpty()) {
                for (SegmentItem item : effect.cuts) {
                    GLRenderObj input = cutMap.get(item);
                    int id = temp.indexOf(input);
                    if (id >= 0) {
                        input = temp.get(id);

                        // Reset progress
                        if (frontId == id) {
                            // An input whose index equals the number of inputs found before it
                            // gets progress (0, 0), any other gets (1, 1), and the input at index
                            // 0 is never reset.
                            if (id != 0) {
                                input.setProgress(0, 0);
                            }
                        } else {
                            if (id != 0) {
                                input.setProgress(1, 1);
                            }
                        }

                        // Add all layers in this effect to opt list.
                        temp2.add(input);

                        // Determine the layer superior among the effect
                        if (lowestZ == -1) {
                            lowestZ = id;
                        } else {
                            // Each extra input is removed from the layer list. Removing an index
                            // above the kept one leaves the kept index valid, and later inputs are
                            // looked up again with indexOf after every removal.
                            if (id < lowestZ) {
                                temp.remove(lowestZ);
                                lowestZ = id;
                            } else {
                                temp.remove(id);
                            }
                        }
                        frontId++;
                    }
                }
            }
            return lowestZ;
        }

        /**
         * Builds one Rotation-style GLFX_GENERAL node over the texture. When isCorrection is set,
         * the source aspect from the texture is compared with the output aspect; otherwise both
         * sides are the output aspect.
         */
        private GLRenderObj createGlfxRenderer(float rotateZ, float rotateY, boolean isCorrection, FrameTexture texture,
                                               SegmentEffectItem beginItem) {
            float targetAspect = (float) width / (float) height;
            float aspect = isCorrection ? texture.getOffsetX() / (float) texture.getOffsetY() : targetAspect;

            GLRenderObj renderer = new RenderNode.RenderNodeBuilder(RenderNode.RenderNodeType.GLFX_GENERAL, rendererFactory,
                    beginItem.startTime, beginItem.endTime).setEffect(beginItem.effect)
                    .setConfig(texture)
                    .setAspect(aspect, targetAspect)
                    .setRotation(rotateZ, rotateY)
                    .setCropRect(texture.getBounds()).build().output;
            GLRenderObj end = renderer;

            return end;
        }

        /**
         * Links each effect after the current end and returns the new end, which is the given end
         * or null when there are no effects. Snow particles hang off the current end instead of
         * extending the chain.
         */
        private GLRenderObj chainEffects(List<SegmentEffectItem> effects, GLRenderObj end, FrameTexture texture) {
            GLRenderObj e = end;
            for (SegmentEffectItem item : effects) {
                GLRenderObj renderer = null;
                // The ParticleSnow name also sets particleEffect in setEffect, which the
                // GLFX_PARTICLE build requires.
                if ("ParticleSnow".equals(item.effect.resourceName)) {
                    renderer = new RenderNode.RenderNodeBuilder(RenderNode.RenderNodeType.GLFX_PARTICLE, rendererFactory,
                            item.startTime, item.endTime).setEffect(item.effect).build().output;
                } else {
                    renderer = new RenderNode.RenderNodeBuilder(RenderNode.RenderNodeType.GLFX_GENERAL, rendererFactory,
                            item.startTime, item.endTime).setEffect(item.effect)
                            .setConfig(texture)
                            .build().output;
                }

                // When the chain starts empty, the first renderer, even a particle one, becomes
                // the start without being attached.
                if (e != null) {
                    if ("ParticleSnow".equals(item.effect.resourceName)) {
                        e.addPostChild(renderer);
                        renderer.renderTarget = GLRenderObj.RenderTarget.RENDER_TO_PARENT;
                        // The particle draws onto its parent, so the chain end stays the same.
                        continue;
                    } else {
                        linkRenderers(e, renderer);
                    }
                }

                e = renderer;
            }

            return e;
        }

        /**
         * Makes src an input of dst: src draws into an FBO and dst reads an ordinary texture
         * instead of an OES one.
         */
        private static void linkRenderers(GLRenderObj src, GLRenderObj dst) {
            dst.addChild(src);
            src.renderTarget = GLRenderObj.RenderTarget.RENDER_TO_FBO;
            dst.setOesInput(false);
        }

    } // End of private class 'RenderGraphBuilder'.


    /**
     * Holds the single GLRenderObj made from a RenderNodeBuilder; all creation and uniform setup
     * happen in the constructor.
     */
    private static final class RenderNode {
        final GLRenderObj output;

        RenderNode(RenderNodeBuilder builder) {
            // A missing factory and negative times are rejected before anything is created; an end
            // before the start is not checked.
            if (builder.factory == null) {
                throw new IllegalArgumentException("Type[" + builder.type.toString() + "] Null Renderer Object Creator");
            }
            if (builder.startTime < 0 || builder.endTime < 0) {
                throw new IllegalArgumentException("Type[" + builder.type.toString() + "] Incorrect startTime[" +
                        builder.startTime + "] or endTime[" + builder.endTime + "]");
            }
            GLRenderObj renderer = null;
            switch (builder.type) {
                case TEXTURE:
                    if (builder.texture != null) {
                        long startTime2 = builder.startTime;
                        long endTime2 = builder.endTime;
                        // A texture node is the Default effect with the given TextureParam added,
                        // so it draws that texture with no OES input.
                        EffectDefinition def = GlfxManager.getEffect("private_", "Default");
                        def.addParam(builder.texture);
                        renderer = builder.factory.createRenderer(def);
                        renderer.startTime = startTime2;
                        renderer.endTime = endTime2;
                        renderer.setOesInput(false);
                    }
                    break;

                case TITLE:
                    if (builder.title != null) {
                        // titleFlag comes from setTitle, so the alpha-blend textures follow the
                        // title's own setting.
                        renderer = createTitleRenderer(builder.factory, builder.startTime, builder.endTime, builder.title, builder.titleFlag);
                    }
                    break;

                case TRANSITION:
                    // Both an effect and an input list are required; a transition with no inputs
                    // still gets a renderer here.
                    if (builder.effect != null && builder.extraInputs != null) {
                        renderer = createEffectRenderer(builder.factory, builder.effect, builder.startTime, builder.endTime, builder.extraInputs);
                    }
                    break;

                case GLFX_GENERAL:
                    if (builder.effect != null) {
                        // The uniforms are added to the effect before the factory receives it, so
                        // the renderer is created with them.
                        applyTransformUniforms(builder);

                        long startTime2 = builder.startTime;
                        long endTime2 = builder.endTime;
                        EffectDefinition def = builder.effect;
                        FrameTexture config = builder.config;
                        renderer = builder.factory.createRenderer(def);
                        if (renderer != null) {
                            // GLFX_GENERAL renderers always sample their input as u_texture0.
                            renderer.textureName = "u_texture0";
                            renderer.startTime = startTime2;
                            renderer.endTime = endTime2;

                            if (config != null) {
                                // OES sampling is turned on only for a frame texture that does not
                                // use a framebuffer texture; the frame texture is also added as a
                                // renderer input.
                                renderer.setOesInput(!config.isUseFrameBufferTexture());
                                if (config != null) {
                                    renderer.inputs.add(config);
                                }

                            } else {
                                renderer.setOesInput(false);
                            }
                        }
                    }
                    break;

                case GLFX_PARTICLE:
                    // Requires particleEffect, so only a ParticleSnow effect passes; any other
                    // effect leaves renderer null and fails the check below.
                    if (builder.effect != null && builder.particleEffect) {
                        applyTransformUniforms(builder);

                        long startTime2 = builder.startTime;
                        long endTime2 = builder.endTime;
                        EffectDefinition def = builder.effect;
                        renderer = builder.factory.createRenderer(def);
                        renderer.startTime = startTime2;
                        renderer.endTime = endTime2;
                        renderer.setOesInput(false);
                        renderer.renderTarget = GLRenderObj.RenderTarget.RENDER_TO_PARENT;
                    }
                    break;

                case PARTICLE:
                    if (builder.particle != null) {
                        long startTime2 = builder.startTime;
                        long endTime2 = builder.endTime;
                        MediaParticle particle = builder.particle;
                        // The particle's engine is the definition given to the factory.
                        renderer = builder.factory.createRenderer(particle.engine);
                        renderer.startTime = startTime2;
                        renderer.endTime = endTime2;
                        renderer.setOesInput(false);
                    }
                    break;
                default:
            }

            // Any type whose required field was not set, or whose factory call returned null,
            // fails here instead of producing an empty node.
            if (renderer == null) {
                throw new IllegalArgumentException("Type: " + builder.type.toString() + " does not have available creator function");
            }

            // Set by setAspect for every effect except PInPEffect. The matrix scales the
            // renderer's shapes so the source keeps its proportions in the target frame.
            if (builder.needsAspectFix) {
                float[] matrixValue = new float[16];
                Matrix.setIdentityM(matrixValue, 0);
                float ratio = builder.aspectDenominator;
                // rotateZ holds the second setRotation argument; at 90 or 270 the target ratio is
                // inverted, since the image is turned on its side.
                if (Math.abs(builder.rotateZ) == 90.0f || Math.abs(builder.rotateZ) == 270.0f) {
                    ratio = 1.0f / builder.aspectDenominator;
                }
                // If the target ratio is greater than the source, then we scale down the object size
                if (builder.aspectNumerator < ratio) {
                    float scaleXValue = builder.aspectNumerator / ratio;
                    if (!(scaleXValue <= 0.0f))
                        Matrix.scaleM(matrixValue, 0, scaleXValue, 1.0f, 1.0f);
                } else {
                    float scaleYValue = ratio / builder.aspectNumerator;
                    if (!(scaleYValue <= 0.0f))
                        Matrix.scaleM(matrixValue, 0, 1.0f, scaleYValue, 1.0f);
                }
                applyMatrixToShapes(renderer, matrixValue);
            }

            output = renderer;
        }

        /**
         * Applies the same matrix to every shape of the renderer's filter, such as the
         * RotatedPlanes added for titles.
         */
        private static void applyMatrixToShapes(GLRenderObj renderer, float[] matrixValue) {
            ShapeModifier modifier = renderer.filter.asShapeModifier();
            for (int i = 0; i < modifier.shapeCount(); ++i) {
                GLShape shape = modifier.shapeAt(i);
                shape.applyMatrix(matrixValue);
            }
        }

        /**
         * Adds the crop as left, top, width and height, adds rotation angles only when a nonzero
         * angle was set, and adds orientationAngle always, even when it is 0.
         */
        private static void applyTransformUniforms(RenderNodeBuilder builder) {
            if (builder.cropRect != null) {
                FloatParam floatParam = new FloatParam(1.0f, 0.0f, builder.cropRect.left);
                floatParam.setMode(Param.ParamMode.UNIFORM);
                floatParam.setUniformName("u_texCroptLeft");
                floatParam.setName("cropLeft");
                builder.effect.addParam(floatParam);

                floatParam = new FloatParam(1.0f, 0.0f, builder.cropRect.top);
                floatParam.setMode(Param.ParamMode.UNIFORM);
                floatParam.setUniformName("u_texCropTop");
                floatParam.setName("cropTop");
                builder.effect.addParam(floatParam);

                floatParam = new FloatParam(1.0f, 0.0f, builder.cropRect.right - builder.cropRect.left);
                floatParam.setMode(Param.ParamMode.UNIFORM);
                floatParam.setUniformName("u_texCropWidth");
                floatParam.setName("cropWidth");
                builder.effect.addParam(floatParam);

                floatParam = new FloatParam(1.0f, 0.0f, builder.cropRect.bottom - builder.cropRect.top);
                floatParam.setMode(Param.ParamMode.UNIFORM);
                floatParam.setUniformName("u_texCropHeight");
                floatParam.setName("cropHeight");
                builder.effect.addParam(floatParam);
            }

            if (builder.hasRotation) {
                FloatParam floatParam = new FloatParam(1.0f, 0.0f, builder.rotateZ);
                floatParam.setMode(Param.ParamMode.UNIFORM);
                floatParam.setUniformName("rotateAngleZ");
                floatParam.setName("rotateAngleZ");
                builder.effect.addParam(floatParam);

                floatParam = new FloatParam(1.0f, 0.0f, builder.rotateX);
                floatParam.setMode(Param.ParamMode.UNIFORM);
                floatParam.setUniformName("rotateAngleX");
                floatParam.setName("rotateAngleX");
                builder.effect.addParam(floatParam);

                floatParam = new FloatParam(1.0f, 0.0f, builder.rotateY);
                floatParam.setMode(Param.ParamMode.UNIFORM);
                floatParam.setUniformName("rotateAngleY");
                floatParam.setName("rotateAngleY");
                builder.effect.addParam(floatParam);
            }

            // Added on every call, so effects built without setOrientation still get an
            // orientationAngle of 0.
            FloatParam floatParamOrientation = new FloatParam(0f, 0f, builder.orientation);
            floatParamOrientation.setMode(Param.ParamMode.UNIFORM);
            floatParamOrientation.setUniformName("orientationAngle");
            floatParamOrientation.setName("orientationAngle");
            builder.effect.addParam(floatParamOrientation);
        }

        /**
         * Builds one ColorMultiply renderer with a texture and a color param per bitmap, repeated
         * for the shadow group when there is more than one group, and alpha-blend copies first
         * when titleFlag is set. For example, 3 bitmaps with 2 groups and alpha blend give 12
         * textures, or 6 without alpha blend.
         */
        private static GLRenderObj createTitleRenderer(RendererFactory factory, long startTime, long endTime, MediaTitle title, boolean titleFlag) {

            int texIndex = 0;
            EffectDefinition def = GlfxManager.getEffect("private_", "ColorMultiply");
            // Set AlphaBlend texture
            if (titleFlag) {
                for (int i = 0; i < title.getBitmapCount(); ++i) {
                    Bitmap tempBitmap = title.getBitmap(i, true);
                    TextureParam alphaTextTextureParam = new TextureParam(tempBitmap);
                    alphaTextTextureParam.setName("texture" + texIndex);
                    alphaTextTextureParam.setUniformName("u_texture0");
                    alphaTextTextureParam.setMode(Param.ParamMode.DEFAULT);
                    def.addParam(alphaTextTextureParam);

                    ColorParam colorParam = new ColorParam();
                    colorParam.setName("textColor" + texIndex);
                    colorParam.setUniformName("u_textColor");
                    colorParam.setMode(Param.ParamMode.DEFAULT);
                    def.addParam(colorParam);
                    texIndex++;
                }

                // shadow texture
                if (title.getGroupCount() > 1) {
                    // Second pass over the same alpha-blend bitmaps for the shadow group, numbered
                    // after the first.
                    for (int i = 0; i < title.getBitmapCount(); ++i) {
                        Bitmap tempBitmap = title.getBitmap(i, true);
                        TextureParam shadowTextureParam = new TextureParam(tempBitmap);
                        shadowTextureParam.setName("texture" + texIndex);
                        shadowTextureParam.setUniformName("u_texture0");
                        shadowTextureParam.setMode(Param.ParamMode.DEFAULT);
                        def.addParam(shadowTextureParam);

                        ColorParam colorParam = new ColorParam();
                        colorParam.setName("textColor" + texIndex);
                        colorParam.setUniformName("u_textColor");
                        colorParam.setMode(Param.ParamMode.DEFAULT);
                        def.addParam(colorParam);
                        texIndex++;
                    }
                }
            }

            // Set default texture
            for (int i = 0; i < title.getBitmapCount(); ++i) {
                // Plain bitmaps, requested with false, continue the same numbering after any
                // alpha-blend entries.
                Bitmap tempBitmap = title.getBitmap(i, false);
                TextureParam textTextureParam = new TextureParam(tempBitmap);
                textTextureParam.setName("texture" + texIndex);
                textTextureParam.setUniformName("u_texture0");
                textTextureParam.setMode(Param.ParamMode.DEFAULT);
                def.addParam(textTextureParam);

                ColorParam colorParam = new ColorParam();
                colorParam.setName("textColor" + texIndex);
                colorParam.setUniformName("u_textColor");
                colorParam.setMode(Param.ParamMode.DEFAULT);
                def.addParam(colorParam);
                texIndex++;
            }

            // Set Shadow texture
            if (title.getGroupCount() > 1) {
                for (int i = 0; i < title.getBitmapCount(); ++i) {
                    Bitmap tempBitmap = title.getBitmap(i, false);
                    TextureParam shadowTextureParam = new TextureParam(tempBitmap);
                    shadowTextureParam.setName("texture" + texIndex);
                    shadowTextureParam.setUniformName("u_texture0");
                    shadowTextureParam.setMode(Param.ParamMode.DEFAULT);
                    def.addParam(shadowTextureParam);

                    ColorParam colorParam = new ColorParam();
                    colorParam.setName("textColor" + texIndex);
                    colorParam.setUniformName("u_textColor");
                    colorParam.setMode(Param.ParamMode.DEFAULT);
                    def.addParam(colorParam);
                    texIndex++;
                }
            }

            // The renderer is created only after every param is added, so it receives the full
            // texture list.
            GLRenderObj renderer = factory.createRenderer(def);

            // Add one RotatedPlane shape per texture
            if (titleFlag) {
                // Shapes are added in the same order and number as the texture params above, so
                // shape k pairs with texture k.
                for (int i = 0; i < title.getBitmapCount(); ++i) {
                    RotatedPlane.Builder mRP = new RotatedPlane.Builder();
                    renderer.filter.asShapeModifier().addShape(mRP.build());
                }

                if (title.getGroupCount() > 1) {
                    for (int i = 0; i < title.getBitmapCount(); ++i) {
                        RotatedPlane.Builder mRP = new RotatedPlane.Builder();
                        renderer.filter.asShapeModifier().addShape(mRP.build());
                    }
                }
            }
            for (int i = 0; i < title.getBitmapCount(); ++i) {
                RotatedPlane.Builder mRP = new RotatedPlane.Builder();
                renderer.filter.asShapeModifier().addShape(mRP.build());
            }

            if (title.getGroupCount() > 1) {
                for (int i = 0; i < title.getBitmapCount(); ++i) {
                    RotatedPlane.Builder mRP = new RotatedPlane.Builder();
                    renderer.filter.asShapeModifier().addShape(mRP.build());
                }
            }
            renderer.startTime = startTime;
            renderer.endTime = endTime;
            renderer.setOesInput(false);
            // The listener gets the same title and flag used to build the params.
            renderer.setRenderListener(new TitleRenderListener(title, titleFlag));
            return renderer;
        }

        /**
         * Builds the transition renderer and makes every non-null input a child that draws into an
         * FBO, named u_texture0, u_texture1 and so on in list order; a null entry still uses up
         * its index.
         */
        private static GLRenderObj createEffectRenderer(RendererFactory factory, EffectDefinition effect, long startTime, long endTime, List<GLRenderObj> extraInputs) {

            GLRenderObj renderer = factory.createRenderer(effect);
            if (renderer != null) {
                // Unlike GLFX_GENERAL nodes, the transition's own textureName is its effect's
                // resource name.
                renderer.textureName = effect.resourceName;
                renderer.startTime = startTime;
                renderer.endTime = endTime;
                int i = 0;
                for (GLRenderObj obj : extraInputs) {
                    if (obj != null) {
                        obj.textureName = "u_texture" + i++;
                        obj.renderTarget = GLRenderObj.RenderTarget.RENDER_TO_FBO;
                        renderer.addChild(obj);
                    } else {
                        i++;
                    }
                }
            }
            return renderer;
        }

        /**
         * Selects which branch of the RenderNode constructor builds the renderer and which builder
         * fields it requires.
         */
        enum RenderNodeType {
            TEXTURE,
            TITLE,
            TRANSITION,
            GLFX_GENERAL,
            GLFX_PARTICLE,
            PARTICLE,
        }

        /**
         * Collects the options for one node; the type, factory and times are fixed at
         * construction, and each setter returns the builder for chaining before build().
         */
        static final class RenderNodeBuilder {
            final RenderNodeType type;

            final RendererFactory factory;
            final long startTime, endTime;

            /**
             * Required by TEXTURE nodes; set directly rather than through a setter.
             */
            TextureParam texture;
            MediaTitle title;
            /**
             * Set from the title by setTitle; it adds the alpha-blend texture passes in
             * createTitleRenderer.
             */
            boolean titleFlag;
            EffectDefinition effect;
            List<GLRenderObj> extraInputs;
            FrameTexture config;
            /**
             * True only for a ParticleSnow effect; GLFX_PARTICLE nodes need it.
             */
            boolean particleEffect;
            MediaParticle particle;

            /**
             * When set, the constructor scales the shapes from aspectNumerator, the source ratio,
             * to aspectDenominator, the target ratio.
             */
            boolean needsAspectFix;
            float aspectNumerator;
            float aspectDenominator;

            /**
             * True once setRotation gets a nonzero angle; only then are the three rotation
             * uniforms added.
             */
            boolean hasRotation;
            float rotateX, rotateY, rotateZ;

            /**
             * Normalized crop, sent as left, top, width and height uniforms.
             */
            RectF cropRect;

            /**
             * Sent as orientationAngle on every GLFX node, 0 by default.
             */
            float orientation = 0f;

            RenderNodeBuilder(RenderNodeType type, RendererFactory rendererFactory, long startTime, long endTime) {
                this.type = type;
                this.factory = rendererFactory;
                this.startTime = startTime;
                this.endTime = endTime;
            }

            /**
             * The title must not be null, since isAlphaBlend is called on it.
             */
            final RenderNodeBuilder setTitle(MediaTitle title) {
                this.title = title;
                this.titleFlag = title.isAlphaBlend();
                return this;
            }

            // NOTE: The input effect will be copied
            final RenderNodeBuilder setEffect(EffectDefinition effect) {
                // The node keeps the object returned by copy(), and the params added while
                // building go onto it; a ColorAdj effect is kept as passed, so those params land
                // on the caller's own definition.
                if (effect != null) {
                    if ("ColorAdj".equals(effect.resourceName)) {
                        this.effect = effect;
                    } else {
                        this.effect = effect.copy();
                    }
                }

                // Marks ParticleSnow effects, which GLFX_PARTICLE requires.
                this.particleEffect = "ParticleSnow".equals(effect.resourceName);

                return this;
            }

            final RenderNodeBuilder setConfig(FrameTexture config) {
                this.config = config;

                return this;
            }

            /**
             * Must follow setEffect with a non-null effect. fix is the source ratio and base the
             * target ratio; a PInPEffect instead stores fix as sourceAspectRatio and gets no
             * matrix fix.
             */
            final RenderNodeBuilder setAspect(float fix, float base) {
                final boolean fixMixed = effect.resourceName.equalsIgnoreCase("PInPEffect");
                if (fixMixed) {
                    // The param is added only once, so a later call keeps the first ratio.
                    if (effect.getParam("sourceAspectRatio") == null) {
                        FloatParam aspect = new FloatParam(16f, 0.0f, fix);
                        aspect.setName("sourceAspectRatio");
                        effect.addParam(aspect);
                    }
                } else {
                    needsAspectFix = true;
                    aspectNumerator = fix;
                    aspectDenominator = base;
                }


                return this;
            }

            /**
             * Either nonzero angle turns on the rotation uniforms. The first argument is stored in
             * rotateY and the second in rotateZ, and rotateX is always 0.
             */
            final RenderNodeBuilder setRotation(float z, float y) {
                if (z != 0 || y != 0) {
                    hasRotation = true;
                }

                rotateX = 0f;
                rotateY = z;
                rotateZ = y;

                return this;
            }

            /**
             * The value is sent unchanged as the orientationAngle uniform.
             */
            final RenderNodeBuilder setOrientation(float toDegrees) {
                orientation = toDegrees;

                return this;
            }

            final RenderNodeBuilder setCropRect(RectF rect) {
                this.cropRect = rect;

                return this;
            }

            /**
             * Building runs every check and factory call and throws IllegalArgumentException when
             * no renderer can be made.
             */
            final RenderNode build() {
                return new RenderNode(this);
            }
        } // End of static class 'RenderNodeBuilder'.

    } // End of static class 'RenderNode'.
}

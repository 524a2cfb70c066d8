/*
 * Renders effect definitions from the catalogue through RenderObjManager and the GL render
 * threads, then reads back from GlesRecorder what reached the GPU. Most tests go through render,
 * which places an object in a 1 s to 3 s window at 640x360. It sets the object up, prepares it at
 * a given time and draws it with the inputs from drawArgs. Tests that need texture loading or the
 * segment graph run on a GlThread, either through onGlThread or by starting one and requesting a
 * frame. The segment and media tests build cuts, segments and MediaRenderer sources, then check
 * textures, uniforms and listener callbacks.
 */
package com.torletro.cesar.glrender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.opengl.Matrix;

import com.torletro.cesar.glfx.GlfxManager;
import com.torletro.cesar.frame.FrameRequest;
import com.torletro.cesar.glfx.GlfxManagerTest;
import com.torletro.cesar.media.MediaSample;
import com.torletro.cesar.media.particle.ParticleEngineTest;
import com.torletro.cesar.model.Cut;
import com.torletro.cesar.model.CutGroup;
import com.torletro.cesar.model.MediaImage;
import com.torletro.cesar.model.MediaParticle;
import com.torletro.cesar.model.MediaStream;
import com.torletro.cesar.model.MediaTitle;
import com.torletro.cesar.model.MediaVideo;
import com.torletro.cesar.model.Segment;
import com.torletro.cesar.model.SegmentCut;
import com.torletro.cesar.model.StreamContent;
import com.torletro.cesar.model.StreamItem;
import com.torletro.cesar.model.TrackSplitter;
import com.torletro.cesar.model.TransitionCut;
import com.torletro.cesar.param.EffectDefinition;
import com.torletro.cesar.param.FloatParam;
import com.torletro.cesar.param.FrameTexture;
import com.torletro.cesar.param.Param;
import com.torletro.cesar.param.TextureParam;
import com.torletro.cesar.renderengine.MediaRenderer;
import com.torletro.cesar.renderengine.TimelineRenderer;
import com.torletro.cesar.source.DecoderSource;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EffectLayerTest {
    /**
     * JUnit builds a new instance for each test, so each test works with a manager of its own.
     */
    private final RenderObjManager manager = new RenderObjManager();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // The uniforms and the draw count in GlesRecorder are static and would otherwise carry
        // over from one test to the next.
        GlesRecorder.reset();
    }

    static Map<String, Object> drawArgs(GLRenderObj obj) {
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        Map<String, Object> args = new HashMap<String, Object>();
        // Two inputs are passed: an OES texture named u_texture0 with id 1 and a framebuffer
        // texture named u_texture1 with id 2. renderToFBO and renderMode both follow the object's
        // render target.
        args.put("renderToFBO", obj.renderTarget == GLRenderObj.RenderTarget.RENDER_TO_FBO);
        args.put("oesNameList", new String[] {"u_texture0"});
        args.put("oesTexIDList", new int[] {1});
        args.put("fboNameList", new String[] {"u_texture1"});
        args.put("fboTexIDList", new int[] {2});
        args.put("projectionMatrix", identity);
        args.put("viewMatrix", identity);
        args.put("renderMode", obj.renderTarget.toString());
        return args;
    }

    /**
     * Sets the object up at 640x360, prepares it at timeUs and draws it when it is enabled.
     */
    GLRenderObj render(EffectDefinition effect, long timeUs) {
        GLRenderObj obj = manager.getRenderObj(effect);
        // The window runs from 1 s to 3 s in microseconds; the times used below, such as 1.5 s, 2
        // s and 3.5 s, are chosen against it.
        obj.startTime = 1000000L;
        obj.endTime = 3000000L;
        List<GLRenderObj> list = Collections.singletonList(obj);
        // Setup comes before prepare, and prepare sets the values for timeUs that the draw then
        // uses.
        manager.setupRenderObjs(list, 640, 360, false);
        manager.prepareRenderObjs(list, timeUs, true, false, 640, 360);
        // Prepare can leave the object disabled, as it does at 3.5 s, outside the window; nothing
        // is then drawn and draws stays 0.
        if (obj.enabled) {
            obj.filter.predrawRenderObj(640, 360);
            obj.filter.drawRenderObj(drawArgs(obj));
        }
        return obj;
    }

    @Test
    public void effectWithoutClassDrawsItsParamsThroughEffectBase() throws Exception {
        // ColorAdj carries no effect class, so the manager falls back to EffectBase, as the class
        // check below expects.
        EffectDefinition adjust = GlfxManagerTest.awaitEffect("private_", "ColorAdj");
        ((FloatParam) adjust.getParam("IDS_Co_Param_Brightness_Name")).current[0] = 0.5f;
        // the render graph transforms the shapes before setup
        assertEquals(1, manager.getRenderObj(adjust).filter.asShapeModifier().shapeCount());

        // The brightness set on the definition before getRenderObj has to arrive as the
        // u_Brightness uniform.
        GLRenderObj obj = render(adjust, 2000000L);
        assertEquals(EffectBase.class, obj.filter.getClass());
        // Setup gives the filter an output framebuffer texture; releaseRenderObjs at the end puts
        // the id back to -1.
        assertNotEquals(-1, obj.filter.getOutFBTexID());
        assertEquals(0.5f, GlesRecorder.uniforms.get("u_Brightness")[0], 0f);
        assertEquals(0f, GlesRecorder.uniforms.get("u_Contrast")[0], 0f);
        // the two inputs take texture units 0 and 1
        assertEquals(0f, GlesRecorder.uniforms.get("u_texture0")[0], 0f);
        assertEquals(1f, GlesRecorder.uniforms.get("u_texture1")[0], 0f);
        // a bare effect draws one plane
        assertEquals(1, GlesRecorder.draws);

        manager.releaseRenderObjs(Collections.singletonList(obj));
        assertEquals(-1, obj.filter.getOutFBTexID());
    }

    /**
     * A GL thread that draws on demand on a window of its own: texture params load on a
     * GLRenderer.
     */
    static final class GlThread extends SurfaceRenderer {
        GlThread() {
            super(new SurfaceTexture(false), null, "GlThread");
        }
    }

    /**
     * Runs the task on a new GL thread and returns its result.
     */
    static <T> T onGlThread(Callable<T> task) throws Exception {
        // Each call starts a thread of its own and stops it in the finally block.
        GlThread gl = new GlThread();
        gl.start();
        FutureTask<T> future = new FutureTask<T>(task);
        // The FutureTask runs the task on the GL thread; get waits up to 30 s and throws
        // TimeoutException after that.
        gl.post(future, true);
        try {
            return future.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // An Error such as JUnit's AssertionError is rethrown as it is, so a failed assertion
            // inside the task fails the test with its own message. Any other cause is rethrown as
            // an Exception.
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        } finally {
            // The thread is interrupted and joined for at most 1 s, whether the task succeeded,
            // failed or timed out.
            gl.interrupt();
            gl.join(1000);
        }
    }

    @Test
    public void everyEffectClassRunsFromItsRenderObject() throws Exception {
        // Waits for the catalogue to load before the sweep lists every effect; the result itself
        // is not used.
        GlfxManagerTest.awaitEffect("private_", "Default");
        onGlThread(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Runs on the GL thread, because texture params load on a GLRenderer.
                renderEveryEffectClass();
                return null;
            }
        });
    }

    @Test
    public void unreadableTextureLeavesTheTransitionDrawnWithoutIt() throws Exception {
        // awaitEffect hands back an object of its own, so changing basePath below leaves later
        // lookups of Binary_1 unchanged.
        final EffectDefinition binary = GlfxManagerTest.awaitEffect("Transition", "Binary_1");
        // shaders, and no texture.png
        binary.basePath = "Effects/Transition/Cross";
        // Runs on the GL thread so the texture param tries to load. The file is absent, yet the
        // transition is still drawn once, with ftexture on unit 0.
        onGlThread(new Callable<GLRenderObj>() {
            @Override
            public GLRenderObj call() {
                return render(binary, 2000000L);
            }
        });
        assertEquals(1, GlesRecorder.draws);
        assertEquals(0f, GlesRecorder.uniforms.get("ftexture")[0], 0f);
    }

    private void renderEveryEffectClass() throws Exception {
        Set<String> drawnNothing = new TreeSet<String>();
        int classes = 0;
        int textured = 0;
        for (String category : new String[] {"private_", "Transition", "Fx"}) {
            Set<String> names = new TreeSet<String>();
            // Only the part of each entry before the first slash is kept as the effect name. The
            // TreeSet drops repeats and sorts the names.
            for (String entry : RuntimeEnvironment.getApplication().getAssets().list("Effects/" + category)) {
                names.add(entry.split("/")[0]);
            }
            for (String name : names) {
                EffectDefinition effect = GlfxManager.getEffect(category, name);
                // Effects with no class, and the ColorMultiply class, are left out of both the
                // sweep and the counts.
                if (effect.effectClass == null || effect.effectClass.getSimpleName().equals("ColorMultiply")) {
                    continue;
                }
                // Read before rendering so the check below uses the definition's own texture param
                // and its uniform name.
                Param texture = effect.getParam("Texture");
                // Reset for each effect, so the draws and uniforms checked belong to this effect
                // alone.
                GlesRecorder.reset();
                GLRenderObj obj = render(effect, 2000000L);
                assertEquals(effect.effectClass, obj.filter.getClass());
                if (GlesRecorder.draws == 0) {
                    // Effects that drew nothing are gathered rather than failed at once, so a
                    // single run lists all of them. The final check expects the empty set, which
                    // prints as "[]".
                    drawnNothing.add(effect.resourceName);
                }
                if (texture instanceof TextureParam) {
                    // the effect's texture.png takes the first unit, its inputs the next ones
                    assertEquals(effect.resourceName, 0f, GlesRecorder.uniforms.get(texture.getUniformName())[0], 0f);
                    assertEquals(1f, GlesRecorder.uniforms.get("u_texture0")[0], 0f);
                    textured++;
                }
                manager.releaseRenderObjs(Collections.singletonList(obj));
                classes++;
            }
        }
        // Expected totals: 77 effect classes rendered, 14 of them with a TextureParam.
        assertEquals(77, classes);
        assertEquals(14, textured);
        assertEquals("[]", drawnNothing.toString());
    }

    @Test
    public void segmentGraphDrawsOnTheRenderer() throws Exception {
        // One second in microseconds; the timeline below is written in multiples of it.
        final long s = 1000000L;
        GlfxManagerTest.awaitEffect("private_", "Default");
        StreamContent content = new StreamContent();
        // The photo is a 40x30 PNG; its width of 40 is checked on the uploaded texture at the end.
        File photo = folder.newFile("a.png");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        MediaImage first = new MediaImage();
        first.setPath(photo.getPath());
        MediaVideo second = new MediaVideo();
        second.setPath("/b.mp4");
        Cut a = new Cut(first, 0, 5 * s, 0, 5 * s);
        Cut b = new Cut(second, 3 * s, 8 * s, 0, 5 * s);
        // The transition spans 3 s to 5 s, so at 4 s its progress is (4 - 3) / (5 - 3) = 0.5,
        // which is the fProgress value checked below.
        a.setTransitionCut(new TransitionCut(GlfxManager.getEffect("Transition", "Binary_1"), 3 * s, 5 * s));
        content.track1.cuts.add(a);
        content.track2.cuts.add(b);
        content.cutGroups.add(new CutGroup(a, b));
        StreamItem item = new StreamItem();
        item.content = content;
        MediaTitle text = new MediaTitle();
        text.setEffect(GlfxManager.getEffect("Title", "Clover_01"));
        text.renderer.setText("Hello");
        StreamItem titles = new StreamItem();
        titles.content = new StreamContent();
        titles.content.track1.cuts.add(new Cut(text, 3 * s, 5 * s, 0, 2 * s));
        Segment segment = null;
        // splitTracks returns a list of segment lists and only the first is searched. The segment
        // kept is the last one whose half-open range [start, end) contains 4 s.
        for (Segment each : TrackSplitter.splitTracks(Collections.singletonList(new MediaStream(Arrays.asList(item, titles)))).get(0)) {
            if (each.startTime <= 4 * s && 4 * s < each.endTime) {
                segment = each;
            }
        }

        GlThread gl = new GlThread();
        // The config size matches the 640x360 given to the timeline.
        gl.setConfigSize(640, 360);
        gl.start();
        try {
            MediaRenderer media = new MediaRenderer(true);
            // The media sources are added before buildRenderers, which receives this
            // MediaRenderer.
            media.addSegment(segment, gl);
            TimelineRenderer timeline = new TimelineRenderer();
            timeline.setSize(640, 360);
            List<GLRenderObj> graph = timeline.buildRenderers(segment, media, gl);
            // Order before the frame: renderList, setRenderObjs, then prepareRenderObjs at 4 s.
            gl.renderList(graph, false);
            gl.setRenderObjs(graph);
            gl.prepareRenderObjs(graph, 4 * s);
            final CountDownLatch frame = new CountDownLatch(1);
            // Reset just before requestRender so the recorded uniforms come from this frame only.
            GlesRecorder.reset();
            gl.listener = new GLRenderer.RenderListener() {
                @Override
                public void onRendered() {
                }

                @Override
                public void onFrameRendered(int width, int height, long presentationTime) {
                    // Only onFrameRendered releases the latch; the test waits up to 10 s for it.
                    frame.countDown();
                }

                @Override
                public void onCostTime(long costTime) {
                }
            };
            gl.requestRender();
            assertTrue(frame.await(10, TimeUnit.SECONDS));
            assertEquals(0.5f, GlesRecorder.uniforms.get("fProgress")[0], 1e-6f);
            assertEquals(0f, GlesRecorder.uniforms.get("ftexture")[0], 0f);
            // each cut's texture is sampled under the name its chain reads
            assertFalse(GlesRecorder.uniforms.containsKey(""));
            // the title is drawn untinted over the transition
            assertEquals(2, graph.size());
            assertArrayEquals(new float[] {1f, 1f, 1f, 1f}, GlesRecorder.uniforms.get("u_textColor"), 0f);
            // the photo is uploaded into a texture of its size
            assertEquals(40, media.obtainTexture(a).getVideoWidth());
            assertNotEquals(-1, media.obtainTexture(a).getTextureId());
            gl.releaseRenderObjs(graph);
        } finally {
            gl.interrupt();
            // Unlike the other tests, this join has no time limit.
            gl.join();
        }
    }

    @Test
    public void videoCutIsDecodedIntoItsTexture() throws Exception {
        // 10 frames of 512 bytes at 10 fps, a sync frame each second
        String path = "/sdcard/DCIM/clip.mp4";
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 240);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 512);
        // 512 x 8 x 10 = 40960 bit/s, which matches 512-byte frames at 10 per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 512 * 8 * 10);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        // The extractor track is keyed on the same path the video is given below.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[10 * 512]);
        MediaVideo video = new MediaVideo();
        video.setPath(path);
        Cut cut = new Cut(video, 0, 1000000L, 0, 1000000L);
        Segment segment = new Segment(0, 1000000L);
        segment.items.add(new SegmentCut(cut, 0, 1000000L, null));

        final List<Object> received = new ArrayList<Object>();
        GlThread gl = new GlThread();
        gl.start();
        try {
            MediaRenderer media = new MediaRenderer(true);
            media.addSampleListener(new MediaRenderer.SampleListener() {
                @Override
                public boolean onSample(Cut cut, FrameTexture texture, MediaSample sample) {
                    // Each sample appends three entries in order: the cut, its texture and the
                    // presentation time in microseconds.
                    received.add(cut);
                    received.add(texture);
                    received.add(sample.info.presentationTimeUs);
                    return true;
                }

                @Override
                public boolean onFormatChanged(Cut cut, FrameTexture texture, MediaFormat format) {
                    return false;
                }

                @Override
                public boolean onTrackEnd(Cut cut) {
                    return false;
                }
            });
            media.addSegment(segment, gl);
            // The cut's DecoderSource sits in the composition at the index MediaRenderer reports
            // for that cut.
            DecoderSource source = (DecoderSource) media.composition.sources.get(media.indexOfCut(cut));
            assertTrue(source.isReady());
            // the engine asks the cut's decoder for the frame at 0.3 s
            assertTrue(source.decoder.requestFrame(FrameRequest.create(300000L, 400000L, false, true)));
            FrameTexture texture = media.obtainTexture(cut);
            // The last three entries must be this cut, its texture and 300000 us, which is the
            // sample from the request above.
            assertEquals(Arrays.asList(cut, texture, 300000L), received.subList(received.size() - 3, received.size()));
            // the texture takes the size of the frames
            assertEquals(320, texture.getVideoWidth());
            media.stop();
            // After stop the renderer no longer holds the cut.
            assertFalse(media.hasCut(cut));
        } finally {
            gl.interrupt();
            gl.join(1000);
        }
    }

    @Test
    public void animatedStickerShowsEachPictureInItsTexture() throws Exception {
        MediaImage sticker = new MediaImage();
        for (int i = 0; i < 2; i++) {
            File picture = folder.newFile("frame" + i + ".png");
            FileOutputStream out = new FileOutputStream(picture);
            // The first picture is 64x32, wider than tall, and the second is 32x64, taller than
            // wide. The texture's shape therefore tells which picture it holds.
            Bitmap.createBitmap(i == 0 ? 64 : 32, i == 0 ? 32 : 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            sticker.setPathAt(i, picture.getPath());
        }
        sticker.duration = 100000L;
        Cut cut = new Cut(sticker, 0, 1000000L, 0, 1000000L);
        Segment segment = new Segment(0, 1000000L);
        segment.items.add(new SegmentCut(cut, 0, 1000000L, null));
        GlThread gl = new GlThread();
        gl.start();
        try {
            MediaRenderer media = new MediaRenderer(true);
            media.addSegment(segment, gl);
            FrameTexture texture = media.obtainTexture(cut);
            // Right after addSegment the texture holds the first, landscape picture.
            assertTrue(texture.getVideoWidth() > texture.getVideoHeight());
            // the second picture shows from 0.1 s
            media.requestFrames(150000L, 33333L, false);
            // After the request at 0.15 s the texture holds the portrait second picture.
            assertTrue(texture.getVideoWidth() < texture.getVideoHeight());
            media.stop();
        } finally {
            gl.interrupt();
            gl.join(1000);
        }
    }

    @Test
    public void colorPresetDrawsThroughItsTableWithItsPostStep() throws Exception {
        render(GlfxManagerTest.awaitEffect("Fx", "ColorPreset_Food_Cuisine"), 2000000L);
        // Cuisine samples its table from texture unit 2 and sets both u_Whiten and u_Vignette to
        // 1.
        assertEquals(2f, GlesRecorder.uniforms.get("u_lut")[0], 0f);
        assertEquals(1f, GlesRecorder.uniforms.get("u_Whiten")[0], 0f);
        assertEquals(1f, GlesRecorder.uniforms.get("u_Vignette")[0], 0f);
        // The recorder is not reset between the two renders, so the 0 checked next shows that Cake
        // wrote over u_Vignette.
        render(GlfxManager.getEffect("Fx", "ColorPreset_Food_Cake"), 2000000L);
        assertEquals(0f, GlesRecorder.uniforms.get("u_Vignette")[0], 0f);
    }

    @Test
    public void kenBurnsMovesFromTheBeginToTheEndRegion() throws Exception {
        EffectDefinition kenBurns = GlfxManagerTest.awaitEffect("private_", "KenBurnsNew");
        float[] end = {0.2f, 0.2f, 0.6f, 0.6f};
        String[] sides = {"Left", "Top", "Right", "Bottom"};
        for (int i = 0; i < 4; i++) {
            // The begin region is left 0, top 0, right 1, bottom 1; the end region comes from the
            // end array.
            FloatParam param = new FloatParam(2.0f, -1.0f, i < 2 ? 0f : 1f);
            param.setName("begin" + sides[i]);
            kenBurns.addParam(param);
            param = new FloatParam(2.0f, -1.0f, end[i]);
            param.setName("end" + sides[i]);
            kenBurns.addParam(param);
        }
        render(kenBurns, 2000000L);
        // At 2 s, halfway through the 1 s to 3 s window, each side is expected at its midpoint.
        // For example left is (0 + 0.2) / 2 = 0.1 and right is (1 + 0.6) / 2 = 0.8, giving {0.1,
        // 0.1, 0.8, 0.8}.
        assertArrayEquals(new float[] {0.1f, 0.1f, 0.8f, 0.8f}, GlesRecorder.uniforms.get("u_Region"), 1e-6f);
    }

    @Test
    public void progressFollowsTimeAndThePercentageParam() throws Exception {
        EffectDefinition fade = GlfxManagerTest.awaitEffect("Transition", "Fade");
        render(fade, 1500000L);
        // 1.5 s is a quarter of the way through the 2 s window: (1.5 - 1) / 2 = 0.25.
        assertEquals(0.25f, GlesRecorder.uniforms.get("fProgress")[0], 1e-6f);

        FloatParam percentage = (FloatParam) fade.getParam("IDS_Tr_Param_Percentage_Name");
        percentage.scale = -1f;
        percentage.offset = 1f;
        render(fade, 1500000L);
        // With scale -1 and offset 1, the same time gives -1 x 0.25 + 1 = 0.75.
        assertEquals(0.75f, GlesRecorder.uniforms.get("fProgress")[0], 1e-6f);

        // Reset so that the zero draw count belongs to the render at 3.5 s, which is past the
        // window's end.
        GlesRecorder.reset();
        GLRenderObj outside = render(fade, 3500000L);
        assertFalse(outside.enabled);
        assertEquals(0, GlesRecorder.draws);
    }

    @Test
    public void disabledEffectCopiesItsInputThroughMapFilter() throws Exception {
        EffectDefinition cross = GlfxManagerTest.awaitEffect("Transition", "Cross");
        // Built from Cross's fields with the final constructor argument false. With that
        // definition, render picks MapFilter instead of Cross's class.
        EffectDefinition disabled = new EffectDefinition(cross.resourceName, cross.label, cross.description, null, null,
                cross.resources, cross.effectClass, cross.basePath, null, null, false);
        GLRenderObj obj = render(disabled, 2000000L);
        assertEquals(MapFilter.class, obj.filter.getClass());
        assertEquals(1, GlesRecorder.draws);
        // MapFilter makes a single draw and sets no u_Alpha.
        assertFalse(GlesRecorder.uniforms.containsKey("u_Alpha"));
    }

    @Test
    public void missingShadersLeaveTheEffectUndrawn() throws Exception {
        EffectDefinition broken = GlfxManagerTest.awaitEffect("private_", "Default");
        // With a base path that holds no shaders and no class, the object stays enabled but makes
        // no draw call.
        broken.basePath = "Effects/none";
        broken.effectClass = null;
        GLRenderObj obj = render(broken, 2000000L);
        assertTrue(obj.enabled);
        assertEquals(0, GlesRecorder.draws);
    }

    @Test
    public void particleLayerDrawsEachParticle() throws Exception {
        // Only waits for the catalogue to load; the result is not used.
        GlfxManagerTest.awaitEffect("private_", "ParticleGLFX");
        MediaParticle media = ParticleEngineTest.loadTemplate(folder.newFolder("snow"));
        // The particle engine itself is given a render object, and it is served by ParticleFilter.
        GLRenderObj obj = manager.getRenderObj(media.engine);
        assertEquals(ParticleFilter.class, obj.filter.getClass());
        obj.startTime = 0L;
        obj.endTime = 2000000L;
        List<GLRenderObj> list = Collections.singletonList(obj);
        manager.setupRenderObjs(list, 640, 360, false);
        // The window runs from 0 to 2 s and the object is prepared at 0.2 s.
        manager.prepareRenderObjs(list, 200000L, true, false, 640, 360);
        // Drawn without predrawRenderObj, unlike the objects drawn through render.
        obj.filter.drawRenderObj(drawArgs(obj));
        // Five draw calls are expected at 0.2 s.
        assertEquals(5, GlesRecorder.draws);
        manager.releaseRenderObjs(list);
    }
}

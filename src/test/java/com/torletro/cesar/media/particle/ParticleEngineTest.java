/*
 * Writes a particle template XML and a 4×4 PNG into a temporary folder, then loads them through
 * MediaParticle's template. The tests check how many particles exist at a given time, that
 * particles move and expire, that going back in time restarts emission, and which direction
 * sequential emission takes at each step.
 */
package com.torletro.cesar.media.particle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.torletro.cesar.model.MediaParticle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ParticleEngineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One point emitter, active for 15 frames (0.5 s), releasing a falling particle every 50 ms
     * that lives 300 ms.
     */
    public static MediaParticle loadTemplate(File dir) throws Exception {
        // The default emitter attributes are just a 180° emit angle.
        return loadTemplate(dir, "EmitAngle=\"180\"");
    }

    /** The same template, with the rest of the emitter's attributes given. */
    static MediaParticle loadTemplate(File dir, String emitter) throws Exception {
        // The emitter text is spliced inside the EmitterAttrib tag. A caller can therefore close
        // that tag and add another element, as the direction test does with EmitterAttribExt.
        String xml = "<Template><LayerList><MetaLayer>"
                + "<EngineAttrib UpdateFPS=\"30\"/>"
                + "<Emitter ID=\"snow\" Type=\"Point\">"
                + "<EmitterAttrib Duration=\"15\" PosX=\"0.5\" PosY=\"0.2\" " + emitter + "/>"
                + "<Particle ID=\"flake\"><ParticleAttrib Count=\"20\" Life=\"300\" Period=\"50\"/>"
                + "<ParticleAttribExt Speed=\"5\" SpeedVariation=\"0\" AnimationImage=\"flake.png\"/></Particle>"
                + "</Emitter></MetaLayer></LayerList></Template>";
        try (FileOutputStream out = new FileOutputStream(new File(dir, "TitleTemplate.xml"))) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "flake.png"))) {
            // The file name must match AnimationImage in the XML, or the emitter gets no image.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaParticle media = new MediaParticle();
        media.setPath(new File(dir, "TitleTemplate.xml").getPath());
        return media;
    }

    @Test
    public void templateSpawnsParticlesThatMoveAndExpire() throws Exception {
        ParticleEngine engine = loadTemplate(folder.newFolder("snow")).template;
        assertEquals(1, engine.layers.size());
        assertEquals(1, engine.emitters.size());
        Emitter2 flakes = engine.emitters.get(0);
        assertEquals(1, flakes.images.size());

        engine.setup(640, 360, 2000000L);
        // At 200 ms there are five releases (0, 50, 100, 150 and 200 ms). None has expired yet,
        // because each lives 300 ms.
        engine.update(200000L);
        // released at 0, 50, 100, 150 and 200 ms
        assertEquals(5, flakes.particles.size());
        Particle first = flakes.particles.get(0);
        float y = first.y;
        engine.update(300000L);
        // At 300 ms the particle released at 0 ms is still the first one, and its y has grown, so
        // it is falling.
        assertSame(first, flakes.particles.get(0));
        assertTrue(first.y > y);

        // the emitter stops at 500 ms; the last particles are gone by 900 ms
        engine.update(1000000L);
        // With no releases after 500 ms and a 300 ms life, nothing is left at 1 s.
        assertEquals(0, flakes.particles.size());

        // going back starts over
        engine.update(100000L);
        // After the jump back to 100 ms, only the releases at 0, 50 and 100 ms exist.
        assertEquals(3, flakes.particles.size());
    }

    @Test
    public void sequentialDirectionsStepThroughTheRangeAroundTheAngle() throws Exception {
        // Segment 2 with IsSequential splits the 90° range around 180° into two directions, taken
        // in turn by index.
        Emitter fan = loadTemplate(folder.newFolder("fan"),
                "EmitAngle=\"180\" EmitRange=\"90\"/><EmitterAttribExt Segment=\"2\" IsSequential=\"1\"")
                .template.emitters.get(0).emitter;
        // two steps through 180 +- 90 degrees: right (90), then down (180)
        assertEquals(1f, fan.spawnPosition(0).x, 1e-3f);
        // Index 0 points fully along +x (x = 1). Index 1 has no x part (x = 0).
        assertEquals(0f, fan.spawnPosition(1).x, 1e-3f);
    }
}

/*
 * Checks the effect catalogue, which the app loads in the background at start. awaitEffect polls
 * until a requested definition appears. The tests then look up definitions by category and name
 * and compare their fields and params. The second test shows that each lookup returns its own
 * object, so the changes made to one result are not seen by a later lookup.
 */
package com.torletro.cesar.glfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pribelio.videoslideshow.musicvideomaker.page.editor.AspectVariantMap;
import com.torletro.cesar.param.EffectDefinition;
import com.torletro.cesar.param.FloatParam;
import com.torletro.cesar.param.IntParam;
import com.torletro.cesar.param.SelectionParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlfxManagerTest {
    /**
     * App.onCreate starts the load; it runs on a background thread.
     */
    public static EffectDefinition awaitEffect(String category, String name) throws InterruptedException {
        // Polls up to 1000 times with a 10 ms sleep between tries, about 10 s in all, and stops at
        // the first non-null result; if the effect never appears it returns null.
        EffectDefinition effect = null;
        for (int i = 0; i < 1000 && effect == null; i++) {
            effect = GlfxManager.getEffect(category, name);
            if (effect == null) {
                Thread.sleep(10);
            }
        }
        return effect;
    }

    @Test
    public void launchLoadsEveryNamedEffect() throws Exception {
        // The loops below call getEffect without waiting, so they rely on the other entries being
        // present once this first one is.
        assertNotNull(awaitEffect("private_", "Default"));
        for (String name : new String[] {"Default", "Rotation", "KenBurns", "KenBurnsNew", "ColorMultiply", "ColorAdj", "NoTransition", "ParticleGLFX"}) {
            EffectDefinition effect = GlfxManager.getEffect("private_", name);
            assertEquals(name, effect.resourceName);
            assertEquals("private_", effect.description);
            assertEquals("Effects/private_/" + name, effect.basePath);
            assertNotNull(effect.loadShaderCode("fragment.glsl"));
        }
        for (String name : AspectVariantMap.variantNames.keySet()) {
            EffectDefinition title = GlfxManager.getEffect("Title", name);
            // Titles whose name ends in "_9_16" must carry author "9_16"; every other variant must
            // carry "16_9".
            assertEquals(name.endsWith("_9_16") ? "9_16" : "16_9", title.author);
            // the title editor reads the font and border sizes as ints
            assertTrue(((IntParam) title.getParam("fontSize")).current[0] > ((IntParam) title.getParam("borderWidth")).current[0]);
        }
        for (String name : new String[] {"ColorPreset_Food_Cake", "ColorPreset_Scenery_Zephyr"}) {
            assertEquals("Fx", GlfxManager.getEffect("Fx", name).description);
        }
        EffectDefinition typhoon = GlfxManager.getEffect("Transition", "Typhoon");
        // The param is found by a key that carries its option names, and the test expects four
        // options from it.
        assertEquals(4, ((SelectionParam) typhoon.getParam("IDS_Tr_Param_Direction_Name;Up;Down;Left;Right")).options.length);
        FloatParam percentage = (FloatParam) typhoon.getParam("IDS_Tr_Param_Percentage_Name");
        // The percentage param is expected to feed the fProgress uniform, which the render tests
        // read back.
        assertEquals("fProgress", percentage.getUniformName());

        // The colour sliders read the adjust params as visual values.
        FloatParam brightness = (FloatParam) GlfxManager.getEffect("private_", "ColorAdj").getParam("IDS_Co_Param_Brightness_Name");
        // checkVisualValue has to return without throwing for the test to pass.
        brightness.checkVisualValue();

        // An unknown name and an unknown category both give null rather than an exception.
        assertNull(GlfxManager.getEffect("private_", "Missing"));
        assertNull(GlfxManager.getEffect("Missing", "Default"));
    }

    @Test
    public void copyIsIndependentOfTheCatalogue() throws Exception {
        EffectDefinition copy = awaitEffect("private_", "ColorAdj");
        FloatParam contrast = (FloatParam) copy.getParam("IDS_Co_Param_Contrast_Name");
        // Two changes are made to the returned object: a new contrast value and an extra fourth
        // param.
        contrast.current[0] = 0.75f;
        copy.addParam(new FloatParam(1f, 0f, 1f));

        EffectDefinition again = GlfxManager.getEffect("private_", "ColorAdj");
        assertNotSame(copy, again);
        // A fresh lookup still shows contrast at 0 and three params, so neither change reached it.
        assertEquals(0f, ((FloatParam) again.getParam("IDS_Co_Param_Contrast_Name")).current[0], 0f);
        assertEquals(3, again.params.size());
        assertTrue(copy.params.size() > again.params.size());
    }
}

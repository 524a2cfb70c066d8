/*
 * Loads effect definitions once on a background thread and serves copies of them to callers. init
 * starts a single-thread executor whose task takes the class lock, which is the same lock the
 * static synchronized methods use. The task clears both maps and refills them through Cut, so
 * lookups wait while it runs and find nothing before it has run. initialized and initTask together
 * let only one load run at a time and allow a retry after a failed one.
 */
package com.torletro.cesar.glfx;

import android.content.Context;
import android.util.Log;

import com.torletro.cesar.param.EffectDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class GlfxManager {
   private static final String TAG = GlfxManager.class.getSimpleName();

   /**
    * Written on the loader thread and set only after both maps are filled, so once it is true a
    * later init does nothing.
    */
   private static volatile boolean initialized = false;
   /**
    * Non-null while a load is queued or running; the task's finally clears it on success or
    * failure, so a failed load can be retried by calling init again.
    */
   private static volatile Future<Boolean> initTask = null;

   /**
    * Keyed by asset path, then by effect id; read only under the class lock. Callers get copies,
    * never the stored objects.
    */
   private static final HashMap<String, HashMap<String, EffectDefinition>> effectsByName = new HashMap<String, HashMap<String, EffectDefinition>>();
   /**
    * Uses the same two-level keying for GlfxEffect objects and is filled by the same load.
    */
   private static final HashMap<String, HashMap<String, GlfxEffect>> cachedGlfxEffects = new HashMap<String, HashMap<String, GlfxEffect>>();

   private GlfxManager() {
   }

   public static synchronized void init(final Context context) {
      if (initialized) {
         Log.e(TAG, "GLFXManager has been initialized success before");
         return;
      }

      if (initTask != null) {
         Log.d(TAG, "GLFXManager is initializing");
         return;
      }

      // Each load gets a fresh single-thread executor; shutdown() below lets the submitted task
      // finish and then lets the thread end.
      final ExecutorService executor = Executors.newSingleThreadExecutor();

      initTask = executor.submit(new Callable<Boolean>() {
         @Override
         public Boolean call() {
            // The task cannot enter this block until init returns and releases the lock, so
            // initTask is always assigned before the finally clears it.
            synchronized (GlfxManager.class) {
               try {
                  // Cleared first so that a retry after a partly failed load keeps no stale
                  // entries.
                  effectsByName.clear();
                  cachedGlfxEffects.clear();

                  Cut.loadEffects(context, effectsByName);
                  Cut.loadGlfxEffects(context, cachedGlfxEffects);

                  initialized = true;
                  return true;
               } catch (RuntimeException e) {
                  Log.e(TAG, "Loading effects failed", e);
                  return false;
               } finally {
                  initTask = null;
               }
            }
         }
      });
      executor.shutdown();
   }

   public static synchronized EffectDefinition getEffect(String assetPath, String id) {
      if (assetPath == null) {
         return null;
      }
      if (id == null) {
         return null;
      }

      HashMap<String, EffectDefinition> effectsById = effectsByName.get(assetPath);
      if (effectsById == null) {
         return null;
      }

      EffectDefinition definition = effectsById.get(id);
      // Returns a copy, so a caller can change it without touching the cached definition; an
      // unknown id gives null.
      EffectDefinition copy = definition == null ? null : definition.copy();
      return copy;
   }
   /**
    * Copies of the enabled effects of a group, sorted by id; empty when the group is unknown or
    * not loaded yet.
    */
   public static synchronized List<EffectDefinition> getEffects(String assetPath) {
      List<EffectDefinition> effects = new ArrayList<EffectDefinition>();
      HashMap<String, EffectDefinition> effectsById = assetPath == null ? null : effectsByName.get(assetPath);
      if (effectsById != null) {
         List<String> ids = new ArrayList<String>(effectsById.keySet());
         Collections.sort(ids);
         for (String id : ids) {
            EffectDefinition definition = effectsById.get(id);
            // Disabled definitions are skipped here but stay in the map, so getEffect still finds
            // them by id.
            if (definition.enabled) {
               effects.add(definition.copy());
            }
         }
      }
      return effects;
   }
}

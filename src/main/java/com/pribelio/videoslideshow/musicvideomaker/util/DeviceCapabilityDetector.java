/*
 * Probes which video encode sizes the device can handle by running short test transcodes, and
 * keeps the results as flags in a shared store. A single instance, built on first use, seeds that
 * store from a CapabilityConfig profile when one loads. The static supports and resolution queries
 * read those flags, treating absent ones as false. runDetection chains five steps through
 * DetectionStep.post: each step reuses a stored result, skips, or starts a ConvertWorker under a
 * 15 second timeout, whose listener records success and posts the next step. Failed probes advance
 * per-step skip counters, so they are retried only every few runs.
 */
package com.pribelio.videoslideshow.musicvideomaker.util;

import android.content.res.AssetFileDescriptor;
import android.os.Build;
import android.util.Log;

import com.torletro.transcode.ConvertWorker;
import com.torletro.util.CapabilityConfig;
import com.torletro.util.FileUtils;
import com.torletro.util.IoUtil;
import com.torletro.util.SeenFlagStore;
import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceCapabilityDetector {
   final static String TAG = DeviceCapabilityDetector.class.getSimpleName();
   /**
    * Reached by every static method through InstanceHolder.INSTANCE; each query here reads a
    * missing key as false.
    */
   final CapabilityStore capabilities;

   public static boolean supports2160To2160Encode() {
      return InstanceHolder.INSTANCE.capabilities.getBoolean("support2160To2160encode", false);
   }

   /**
    * True if either the 1080-to-1080 or the 2160-to-1080 flag is set, so a store holding only the
    * latter still counts as 1080p-capable.
    */
   public static boolean supports1080To1080Encode() {
      return InstanceHolder.INSTANCE.capabilities.getBoolean("support1080To1080encode", false) || InstanceHolder.INSTANCE.capabilities.getBoolean("support2160To1080encode", false);
   }

   public static boolean supports2160To1080Encode() {
      return InstanceHolder.INSTANCE.capabilities.getBoolean("support2160To1080encode", false);
   }

   public static boolean supports1080p60fpsEncode() {
      return InstanceHolder.INSTANCE.capabilities.getBoolean("support1080_60fps_encode", false);
   }

   public static boolean supports720To720Encode() {
      return InstanceHolder.INSTANCE.capabilities.getBoolean("support720To720encode", false);
   }

   /**
    * Accepts any positive area up to 8294400, which is 3840 × 2160. For example, 1920 × 1080 gives
    * 2073600 and passes, while a zero or negative side fails.
    */
   public static boolean isValidResolution(int width, int height) {
      long area = (long)(width * height);
      return area <= 8294400L && area > 0L;
   }

   /**
    * Uses one area limit, chosen from the strongest flag present: 8294400 (3840 × 2160) when
    * 2160-to-1080 is set, 2088960 (1920 × 1088) when 1080p or 720p is set, else 921600 (1280 ×
    * 720). Example: 1920 × 1080 = 2073600 is allowed on a 720p-only device but refused with no
    * flags. Unlike isValidResolution there is no lower bound, so a zero area passes.
    */
   public static boolean isResolutionAllowed(int width, int height) {
      long result = (long)(width * height);
      if (InstanceHolder.INSTANCE.capabilities.getBoolean("support2160To1080encode", false)) {
         result = result <= 8294400L?1L:0L;
      } else if (InstanceHolder.INSTANCE.capabilities.getBoolean("support1080To1080encode", false)) {
         result = result <= 2088960L?1L:0L;
      } else if (InstanceHolder.INSTANCE.capabilities.getBoolean("support720To720encode", false)) {
         result = result <= 2088960L?1L:0L;
      } else {
         result = result <= 921600L?1L:0L;
      }

      return result != 0L;
   }

   /**
    * Areas above 2088960 always return true, because result keeps the nonzero area. At or below
    * that, only a device without 1080p support but with 720p support needs a downscale, and only
    * above 921600. Example: 1920 × 1080 (2073600) on a 720p-only device returns true, and 1280 ×
    * 720 there returns false. With no flags set, every area up to 2088960 returns false.
    */
   public static boolean needsDownscale(int width, int height) {
      long result = (long)(width * height);
      if (result <= 2088960L) {
         if (supports1080To1080Encode()) {
            result = 0L;
         } else if (supports720To720Encode() && result > 921600L) {
            result = 1L;
         } else {
            result = 0L;
         }
      }

      return result != 0L;
   }

   /**
    * Runs once, during InstanceHolder's initialization, before any static query can read a flag.
    */
   private DeviceCapabilityDetector() {
      this.capabilities = new CapabilityStore();

      try {
         CapabilityConfig.Profile profile = CapabilityConfig.load();
         // Without a profile, each listed flag stored as false is removed, so runDetection treats
         // it as undetected again; flags stored as true are kept.
         if (profile == null) {
            CapabilityStore store = this.capabilities;
            if (store.contains("support2160To2160encode") && !store.getBoolean("support2160To2160encode", false)) {
               store.remove("support2160To2160encode");
            }

            if (store.contains("support1080To1080encode") && !store.getBoolean("support1080To1080encode", false)) {
               store.remove("support1080To1080encode");
            }

            if (store.contains("support720To720encode") && !store.getBoolean("support720To720encode", false)) {
               store.remove("support720To720encode");
            }

            if (store.contains("support2160To1080encode") && !store.getBoolean("support2160To1080encode", false)) {
               store.remove("support2160To1080encode");
            }

            if (store.contains("edit.pip.video") && !store.getBoolean("edit.pip.video", false)) {
               store.remove("edit.pip.video");
            }
         } else {
            // Each non-null profile field overrides the stored flag, and the setter also clears
            // that step's skip counter. Null fields leave whatever the store already holds.
            if (profile.supports720p != null) {
               this.capabilities.setSupports720To720(Boolean.TRUE.equals(profile.supports720p));
            }

            if (profile.supports1080p != null) {
               this.capabilities.setSupports1080To1080(Boolean.TRUE.equals(profile.supports1080p));
            }

            if (profile.supports2160p != null) {
               this.capabilities.setSupports2160To2160(Boolean.TRUE.equals(profile.supports2160p));
            }

            if (profile.supports2160To1080p != null) {
               this.capabilities.setSupports2160To1080(Boolean.TRUE.equals(profile.supports2160To1080p));
            }

            if (profile.supports1080p60fps != null) {
               this.capabilities.setSupports1080p60fps(Boolean.TRUE.equals(profile.supports1080p60fps));
            }

            if (profile.pipVideo != null) {
               CapabilityStore store = this.capabilities;
               // The pip flag has no typed setter, so it is written directly and the related extra
               // key is removed alongside it.
               store.putBoolean("edit.pip.video", Boolean.TRUE.equals(profile.pipVideo));
               store.remove("edit.pip.video.extra");
            }
         }
      } catch (CapabilityConfig.ConfigException configException) {
         throw configException;
      } catch (Exception e) {
         Log.e(TAG, "Cannot setup device capability", e);
      }

   }

   /**
    * Probes run at 30 fps; only the 60 fps step calls createDetectionTaskAtFps directly.
    */
   static ConvertWorker createDetectionTask(AssetFileDescriptor audio, int width, int height, String threadName) {
      return createDetectionTaskAtFps(audio, width, height, 30, threadName);
   }

   /**
    * Builds a worker that is not yet started: it takes the given raw resource as input, writes to
    * the shared test file at the requested size and frame rate, and is named by threadName, which
    * the timeout timer and logs reuse.
    */
   static ConvertWorker createDetectionTaskAtFps(AssetFileDescriptor audio, int width, int height, int fps, String threadName) {
      ConvertWorker encoderV = new ConvertWorker();
      encoderV.setPremium(App.isPremium());
      encoderV.outputPath = getTestFile().getAbsolutePath();
      encoderV.input = audio;
      encoderV.setOutputSize(width, height);
      encoderV.frameRate = fps;
      encoderV.setName(threadName);
      return encoderV;
   }

   /**
    * Starts the worker, then arms a one-shot 15000 ms timer. If the worker is then alive,
    * unfinished and not yet interrupted, it is interrupted. The timer cancels itself in every case
    * so its thread ends.
    */
   static void runWithTimeout(final ConvertWorker encoderV) {
      encoderV.start();
      final Timer timer = new Timer(encoderV.getName() + " Timer");
      TimerTask task = new TimerTask() {
         @Override
         public final void run() {
            if (!encoderV.finished && encoderV.isAlive() && !encoderV.isInterrupted()) {
               Log.w(DeviceCapabilityDetector.TAG, "Interrupt " + encoderV.getName() + " bcz timed out");
               encoderV.interrupt();
            }
            timer.cancel();

         }
      };
      timer.schedule(task, 15000L);
   }

   /**
    * Returns a hidden temp file in the external directory. When there is no such directory it
    * returns a File with an empty path, which runDetection checks before any probe starts.
    */
   private static File getTestFile() {
      File dir = FileUtils.getExternalDir(App.getContext());
      File testFile = dir == null?new File(""):new File(dir, ".Test_Transcode.tmp");
      return testFile;
   }

   /**
    * Does nothing when all five encode flags are already stored, true or false. Otherwise the 720p
    * step is evaluated on the calling thread, and each later step is posted once the previous one
    * finishes or skips.
    */
   public static void runDetection() {
      final DeviceCapabilityDetector detector = InstanceHolder.INSTANCE;
      CapabilityStore store = detector.capabilities;
      // Probes record only true, so a flag is present after a failure only if a profile supplied
      // false. Until then each call walks the chain again and relies on the skip counters.
      if (store.contains("support2160To2160encode") && store.contains("support1080To1080encode") && store.contains("support720To720encode") && store.contains("support2160To1080encode") && store.contains("support1080_60fps_encode")) {
         Log.i(TAG, "Has detected before...");
      } else {
         Log.i(TAG, "Start detection...");
         final File testFile = getTestFile();
         if ("".equals(testFile.getPath())) {
            Log.w(TAG, "External storage is unavailable.");
         } else {
            // Steps run one after another: 720p, 1080p, 2160p to 1080p, 2160p, 1080p 60fps, then the test file is deleted.
            final DetectionStep detect1080p = detector.new DetectionStep() {
               @Override
               final void execute() {
                  final DetectionStep detect2160To1080p = detector.new DetectionStep() {
                     @Override
                     final void execute() {
                        final DetectionStep detect2160p = detector.new DetectionStep() {
                           @Override
                           final void execute() {
                              final DetectionStep detect1080p60fps = detector.new DetectionStep() {
                                 @Override
                                 final void execute() {
                                    final DetectionStep cleanup = detector.new DetectionStep() {
                                       @Override
                                       final void execute() {
                                          testFile.delete();
                                       }
                                    };
                                    CapabilityStore store = detector.capabilities;
                                    // This step needs a stored true 1080p flag, and it checks the
                                    // counter last, so the counter only moves when the step would
                                    // otherwise probe.
                                    if (store.contains("support1080_60fps_encode")) {
                                       Log.i(DeviceCapabilityDetector.TAG, "1080p 60fps had been detected | result : " + detector.capabilities.getBoolean("support1080_60fps_encode", false));
                                       cleanup.post();
                                    } else if (!detector.capabilities.getBoolean("support1080To1080encode", false)) {
                                       Log.i(DeviceCapabilityDetector.TAG, "Skip 1080P 60fps detection. It does not support 1080p");
                                       cleanup.post();
                                    } else if (detector.capabilities.nextSkip1080p60fps() > 0) {
                                       Log.i(DeviceCapabilityDetector.TAG, "Skip 1080P 60fps detection.");
                                       cleanup.post();
                                    } else {
                                       // The 60 fps clip is encoded at 1920 × 1080 and 60 fps; its
                                       // descriptor is closed in the listener, not here.
                                       final AssetFileDescriptor descriptor = App.getAppResources().openRawResourceFd(R.raw.fhd60);
                                       ConvertWorker task = DeviceCapabilityDetector.createDetectionTaskAtFps(descriptor, 1920, 1080, 60, "Detecting 1080P 60fps...");
                                       ConvertWorker.Listener listener = new ConvertWorker.Listener() {
                                          @Override
                                          public final void onStateChanged(ConvertWorker worker) {
                                             // When onStateChanged reports finished as false, neither
                                             // the flag nor the counter changes. The descriptor is
                                             // still closed and the chain still moves on.
                                             if (worker.finished) {
                                                ConvertWorker.Status status = worker.status;
                                                Log.i(DeviceCapabilityDetector.TAG, "Detecting 1080P 60fps finished: " + status + ", " + worker.elapsedMs + "ms");
                                                // Only success writes the flag; a failure touches
                                                // just the counter, so the flag stays absent.
                                                if (ConvertWorker.Status.STATUS_SUCCESS == status) {
                                                   detector.capabilities.setSupports1080p60fps(true);
                                                } else {
                                                   // Failure advances the 60 fps counter.
                                                   detector.capabilities.nextSkip1080p60fps();
                                                }
                                             }

                                             IoUtil.closeQuietly(descriptor);
                                             cleanup.post();
                                          }

                                          @Override
                                          public final void onProgress(int progress) {
                                          }
                                       };
                                       task.listener = listener;
                                       DeviceCapabilityDetector.runWithTimeout(task);
                                    }

                                 }
                              };
                              CapabilityStore store = detector.capabilities;
                              if (store.contains("support2160To2160encode")) {
                                 Log.i(DeviceCapabilityDetector.TAG, "2160p had been detected | result : " + detector.capabilities.getBoolean("support2160To2160encode", false));
                                 detect1080p60fps.post();
                              } else if (!detector.capabilities.getBoolean("support2160To1080encode", false)) {
                                 Log.i(DeviceCapabilityDetector.TAG, "Skip 2160P detection. It does not support 2160p to 1080p");
                                 detect1080p60fps.post();
                              } else if (Build.VERSION.SDK_INT < 21) {
                                 Log.i(DeviceCapabilityDetector.TAG, "Skip 2160P detection. Device level is not enough.");
                                 detect1080p60fps.post();
                              } else if (detector.capabilities.nextSkip2160To2160() > 0) {
                                 Log.i(DeviceCapabilityDetector.TAG, "Skip 2160P detection.");
                                 detect1080p60fps.post();
                              } else {
                                 // The UHD clip is encoded at its full 3840 × 2160 here, while the
                                 // 2160-to-1080 step encodes the same clip at 1920 × 1080.
                                 final AssetFileDescriptor descriptor = App.getAppResources().openRawResourceFd(R.raw.testuhd);
                                 final ConvertWorker task = DeviceCapabilityDetector.createDetectionTask(descriptor, 3840, 2160, "Detecting 2160P...");
                                 ConvertWorker.Listener listener = new ConvertWorker.Listener() {
                                    @Override
                                    public final void onStateChanged(ConvertWorker worker) {
                                       if (worker.finished) {
                                          ConvertWorker.Status status = worker.status;
                                          Log.i(DeviceCapabilityDetector.TAG, "Detecting 2160P finished: " + status + ", " + worker.elapsedMs + "ms");
                                          if (ConvertWorker.Status.STATUS_SUCCESS == status) {
                                             detector.capabilities.setSupports2160To2160(true);
                                          } else {
                                             detector.capabilities.nextSkip2160To2160();
                                          }
                                       }

                                       IoUtil.closeQuietly(descriptor);
                                       detect1080p60fps.post();
                                    }

                                    @Override
                                    public final void onProgress(int progress) {
                                    }
                                 };
                                 task.listener = listener;
                                 DeviceCapabilityDetector.runWithTimeout(task);
                              }

                           }
                        };
                        CapabilityStore store = detector.capabilities;
                        // This step needs a true 1080p flag. On success it records support for UHD
                        // input encoded at 1920 × 1080.
                        if (store.contains("support2160To1080encode")) {
                           Log.i(DeviceCapabilityDetector.TAG, "2160p to 1080p had been detected | result : " + detector.capabilities.getBoolean("support2160To1080encode", false));
                           detect2160p.post();
                        } else if (!detector.capabilities.getBoolean("support1080To1080encode", false)) {
                           Log.i(DeviceCapabilityDetector.TAG, "Skip 2160p to 1080p detection. It does not support 1080p");
                           detect2160p.post();
                        } else if (detector.capabilities.nextSkip2160To1080() > 0) {
                           Log.i(DeviceCapabilityDetector.TAG, "Skip 2160P to 1080P detection.");
                           detect2160p.post();
                        } else {
                           final AssetFileDescriptor descriptor = App.getAppResources().openRawResourceFd(R.raw.testuhd);
                           final ConvertWorker task = DeviceCapabilityDetector.createDetectionTask(descriptor, 1920, 1080, "Detecting 2160P to 1080P...");
                           ConvertWorker.Listener listener = new ConvertWorker.Listener() {
                              @Override
                              public final void onStateChanged(ConvertWorker worker) {
                                 if (worker.finished) {
                                    ConvertWorker.Status status = worker.status;
                                    Log.i(DeviceCapabilityDetector.TAG, "Detecting 2160P to 1080P finished: " + status + ", " + worker.elapsedMs + "ms");
                                    if (ConvertWorker.Status.STATUS_SUCCESS == status) {
                                       detector.capabilities.setSupports2160To1080(true);
                                    } else {
                                       detector.capabilities.nextSkip2160To1080();
                                    }
                                 }

                                 IoUtil.closeQuietly(descriptor);
                                 detect2160p.post();
                              }

                              @Override
                              public final void onProgress(int progress) {
                              }
                           };
                           task.listener = listener;
                           DeviceCapabilityDetector.runWithTimeout(task);
                        }

                     }
                  };
                  CapabilityStore store = detector.capabilities;
                  // The 1080p step needs a true 720p flag. It reads the same FHD clip as the 720p
                  // step and differs only in output size.
                  if (store.contains("support1080To1080encode")) {
                     Log.i(DeviceCapabilityDetector.TAG, "1080p had been detected | result : " + detector.capabilities.getBoolean("support1080To1080encode", false));
                     detect2160To1080p.post();
                  } else if (!detector.capabilities.getBoolean("support720To720encode", false)) {
                     Log.i(DeviceCapabilityDetector.TAG, "Skip 1080p detection. It does not support 720p");
                     detect2160To1080p.post();
                  } else if (detector.capabilities.nextSkip1080To1080() > 0) {
                     Log.i(DeviceCapabilityDetector.TAG, "Skip 1080P detection.");
                     detect2160To1080p.post();
                  } else {
                     final AssetFileDescriptor descriptor = App.getAppResources().openRawResourceFd(R.raw.testfhd);
                     final ConvertWorker task = DeviceCapabilityDetector.createDetectionTask(descriptor, 1920, 1080, "Detecting 1080P...");
                     ConvertWorker.Listener listener = new ConvertWorker.Listener() {
                        @Override
                        public final void onStateChanged(ConvertWorker worker) {
                           if (worker.finished) {
                              ConvertWorker.Status status = worker.status;
                              Log.i(DeviceCapabilityDetector.TAG, "Detecting 1080P finished: " + status + ", " + worker.elapsedMs + "ms");
                              if (ConvertWorker.Status.STATUS_SUCCESS == status) {
                                 detector.capabilities.setSupports1080To1080(true);
                              } else {
                                 detector.capabilities.nextSkip1080To1080();
                              }
                           }

                           IoUtil.closeQuietly(descriptor);
                           detect2160To1080p.post();
                        }

                        @Override
                        public final void onProgress(int progress) {
                        }
                     };
                     task.listener = listener;
                     DeviceCapabilityDetector.runWithTimeout(task);
                  }

               }
            };
            // The first step has no prerequisite flag, and unlike the others it is evaluated here
            // directly rather than through post.
            if (store.contains("support720To720encode")) {
               Log.i(TAG, "720p had been detected | result : " + store.getBoolean("support720To720encode", false));
               detect1080p.post();
            } else if (store.nextSkip720To720() > 0) {
               Log.i(TAG, "Skip 720P detection.");
               detect1080p.post();
            } else {
               final AssetFileDescriptor descriptor = App.getAppResources().openRawResourceFd(R.raw.testfhd);
               ConvertWorker task = createDetectionTask(descriptor, 1280, 720, "Detecting 720P...");
               ConvertWorker.Listener listener = new ConvertWorker.Listener() {
                  @Override
                  public final void onStateChanged(ConvertWorker worker) {
                     if (worker.finished) {
                        ConvertWorker.Status status = worker.status;
                        Log.i(TAG, "Detecting 720P finished: " + status + ", " + worker.elapsedMs + "ms");
                        if (ConvertWorker.Status.STATUS_SUCCESS == status) {
                           detector.capabilities.setSupports720To720(true);
                        } else {
                           detector.capabilities.nextSkip720To720();
                        }
                     }

                     IoUtil.closeQuietly(descriptor);
                     detect1080p.post();
                  }

                  @Override
                  public final void onProgress(int progress) {
                  }
               };
               task.listener = listener;
               runWithTimeout(task);
            }
         }
      }

   }

   /**
    * Adds typed setters and skip counters on top of SeenFlagStore's boolean and int storage. Each
    * setter writes its flag and removes that step's counter, so the next counter check reads the
    * default 3 and wraps to 0.
    */
   static final class CapabilityStore extends SeenFlagStore {
      private CapabilityStore() {
      }

      final void setSupports2160To2160(boolean supported) {
         this.putBoolean("support2160To2160encode", supported);
         this.remove("times_skip_2160pTo2160p_detect");
      }

      // Advances the skip counter; detection runs again when it wraps back to 0.
      final int nextSkip2160To2160() {
         // With no stored counter, the default 3 makes the first call return 0, so a probe that
         // has never run starts at once. After that the values cycle 1, 2, 3, 0.
         int current = this.getInt("times_skip_2160pTo2160p_detect", 3);
         int next = current + 1;
         if (next > 3) {
            next = 0;
         }

         this.putInt("times_skip_2160pTo2160p_detect", next);
         return next;
      }

      final void setSupports1080To1080(boolean supported) {
         this.putBoolean("support1080To1080encode", supported);
         this.remove("times_skip_1080pTo1080p_detect");
      }

      /**
       * Same cycle as nextSkip2160To2160, kept under its own key; the 720p, 60 fps and
       * 2160-to-1080 counters below work the same way.
       */
      final int nextSkip1080To1080() {
         int current = this.getInt("times_skip_1080pTo1080p_detect", 3);
         int next = current + 1;
         if (next > 3) {
            next = 0;
         }

         this.putInt("times_skip_1080pTo1080p_detect", next);
         return next;
      }

      final void setSupports720To720(boolean supported) {
         this.putBoolean("support720To720encode", supported);
         this.remove("times_skip_720pTo720p_detect");
      }

      final int nextSkip720To720() {
         int current = this.getInt("times_skip_720pTo720p_detect", 3);
         int next = current + 1;
         if (next > 3) {
            next = 0;
         }

         this.putInt("times_skip_720pTo720p_detect", next);
         return next;
      }

      final void setSupports1080p60fps(boolean supported) {
         this.putBoolean("support1080_60fps_encode", supported);
         this.remove("times_skip_1080_60fps_detect");
      }

      final int nextSkip1080p60fps() {
         int current = this.getInt("times_skip_1080_60fps_detect", 3);
         int next = current + 1;
         if (next > 3) {
            next = 0;
         }

         this.putInt("times_skip_1080_60fps_detect", next);
         return next;
      }

      final void setSupports2160To1080(boolean supported) {
         this.putBoolean("support2160To1080encode", supported);
         this.remove("times_skip_2160To1080p_detect");
      }

      final int nextSkip2160To1080() {
         int current = this.getInt("times_skip_2160To1080p_detect", 3);
         int next = current + 1;
         if (next > 3) {
            next = 0;
         }

         this.putInt("times_skip_2160To1080p_detect", next);
         return next;
      }
   }

   /**
    * A non-static inner class, so instances are made with detector.new; its private constructor
    * keeps creation inside this class.
    */
   abstract class DetectionStep {
      private DetectionStep() {
      }

      /**
       * Hands execute to App.runOnUiThread, so a listener that finishes a probe passes the next
       * step on instead of running it inline on its own thread.
       */
      final void post() {
         App.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
               execute();
            }
         });
      }

      abstract void execute();
   }

   /**
    * Holder idiom: the JVM initializes INSTANCE on first access to InstanceHolder, so the
    * constructor, with its config load, runs lazily and once, guarded by class initialization.
    */
   private static final class InstanceHolder {
	      private static final DeviceCapabilityDetector INSTANCE = new DeviceCapabilityDetector();
	   }

}

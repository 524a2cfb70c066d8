/*
 * Keeps a process-wide set of project listeners behind weak references, so registering does not
 * keep a listener alive. It fans out change and removal events to them. Code outside the package
 * can only register, while ProjectManager fires the events. Each of the three static methods locks
 * the shared set and loops over a copy, so that entries can be removed mid-loop. Each also drops
 * references whose listener has been collected.
 */
package com.pribelio.videoslideshow.musicvideomaker.project;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;

public final class ProjectListenerRegistry {
    private static final String logTag = ProjectListenerRegistry.class.getSimpleName();
    private static final HashSet<WeakReference<ProjectListener>> listeners = new HashSet();

    private ProjectListenerRegistry() {
    }

    public static void addListener(ProjectListener listener) {
        synchronized (listeners) {
            // Identity check on the referent, so registering the same listener twice keeps a
            // single entry; cleared references found along the way are pruned.
            Iterator iterator = (new HashSet(listeners)).iterator();

            while (iterator.hasNext()) {
                WeakReference<ProjectListener> wr = (WeakReference) iterator.next();
                if (wr.get() == null) {
                    listeners.remove(wr);
                } else if (wr.get() == listener) {
                    return;
                }
            }

            listeners.add(new WeakReference(listener));
        }
    }

    static void notifyProjectChanged(ProjectInfo project) {
        synchronized (listeners) {
            Iterator iterator = (new HashSet(listeners)).iterator();

            while (iterator.hasNext()) {
                WeakReference<ProjectListener> wr = (WeakReference) iterator.next();
                ProjectListener l = (ProjectListener) wr.get();
                if (l == null) {
                    listeners.remove(wr);
                } else {
                    // Runs on the notifier's thread with the lock held, so a listener that calls
                    // addListener from here re-enters the same monitor, which Java permits.
                    l.onProjectChanged(project);
                }
            }

        }
    }

    static void notifyProjectRemoved(ProjectInfo project) {
        synchronized (listeners) {
            Iterator iterator = (new HashSet(listeners)).iterator();

            while (iterator.hasNext()) {
                WeakReference<ProjectListener> wr = (WeakReference) iterator.next();
                ProjectListener l = (ProjectListener) wr.get();
                if (l == null) {
                    listeners.remove(wr);
                } else {
                    l.onProjectRemoved(project);
                }
            }

        }
    }

    public interface ProjectListener {
        void onProjectChanged(ProjectInfo project);

        void onProjectRemoved(ProjectInfo project);
    }
}

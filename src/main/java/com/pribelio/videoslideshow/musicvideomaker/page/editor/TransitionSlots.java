/*
 * Manages the transitions on layer 0 of the host's track through listeners, each bound to one
 * slot: the head, the tail or a joint between two clips. At the head or tail, adding a transition
 * inserts a padding VideoClip with a BackgroundColor that lasts half the transition. Removing it
 * deletes the first or last clip when ClipPredicates.isEnabledClip holds for that clip. Layers 1
 * and 3 are then trimmed and moved to match. At a joint, the previous clip's out-transition and
 * the next clip's in-transition are set. The firstPre and lastPost flags record whether a head or
 * tail transition was last set, and every change runs between host.beginEdit and host.commitEdit.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor;

import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.panel.TransitionPickListener;
import com.pribelio.videoslideshow.musicvideomaker.page.samples.SampleListAdapter;
import com.pribelio.videoslideshow.musicvideomaker.timeline.BackgroundColor;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ClipPredicates;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ClipUtils;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ProjectEditor;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TextClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TimelineEntry;
import com.pribelio.videoslideshow.musicvideomaker.timeline.Transition;
import com.pribelio.videoslideshow.musicvideomaker.timeline.VideoClip;

public final class TransitionSlots {
    EditorHost host;

    /**
     * Set by the head branch of onTransitionChanged to whether a transition was added.
     * firstPreIndex turns it into an offset of 1 so slot positions skip the head padding clip.
     */
    boolean firstPre;
    /**
     * Set by the tail branch of onTransitionChanged to whether a transition was added. While it is
     * true, removal at the tail checks the clip before the last one.
     */
    boolean lastPost;

    /**
     * Read only by toString, which adds a note when it is false.
     */
    boolean setup;

    public TransitionSlots(EditorHost host) {
        this.host = host;
    }

    /**
     * Builds a debug summary of both flags, 'o' for true and 'x' for false. It adds a line for
     * each flag that no longer matches whether the current first or last clip passes
     * ClipPredicates.isEnabledClip.
     */
    @Override
    public final String toString() {
        int clipCount = clipCount();
        String flagState = "";
        if (!setup) { flagState += "\nFlags Not yet Setup"; }
        if (firstPre != ClipPredicates.isEnabledClip(itemAt(0).clip)) { flagState += "\nFlag conflict : firstPre = " + firstPre + ", updated = " + ClipPredicates.isEnabledClip(itemAt(0).clip); }
        if (lastPost != ClipPredicates.isEnabledClip(itemAt(clipCount - 1).clip)) { flagState += "\nFlag conflict : lastPost = " + lastPost + ", updated = " + ClipPredicates.isEnabledClip(itemAt(clipCount - 1).clip); }
        return "Flags : firstPre = " + (firstPre ? "o" : "x") + ", lastPost = " + (lastPost ? "o" : "x") + flagState;
    }

    /**
     * onTransitionChanged subtracts this from the slot index to get the cursor position.
     */
    public final int firstPreIndex() {
        return firstPre ? 1 : 0;
    }

    /**
     * Gives -1 while lastPost is set and 0 otherwise.
     */
    public final int lastPostIndex() {
        return lastPost ? -1 : 0;
    }

    /**
     * Every clip lookup in this class uses layer 0 of the host's track.
     */
    final int clipCount() {
        return host.getTrack().getClipCount(0);
    }

    final TimelineEntry itemAt(int index) {
        return host.getTrack().getClipAt(0, index);
    }

    /**
     * The returned listener keeps index, isHead and isTail, which TransitionApplier calls isBeg
     * and isEnd.
     */
    public final TransitionPickListener createListener(final int index, boolean isHead, boolean isTail) {
        return new TransitionApplier(index, isHead, isTail);
    }

    /**
     * An index outside 0 to clipCount - 1 is ignored. The clip is cast to VideoClip, so layer 0
     * must hold VideoClip clips. inSide picks inTransition, otherwise outTransition, and a null
     * transition clears that side.
     */
    final void setTransition(int index, boolean inSide, Transition transition) {
        int clipCount = clipCount();

        if (index < 0 || clipCount <= index) {
            return;
        }

        VideoClip clip = (VideoClip) itemAt(index).clip;
        if (inSide) {
            clip.inTransition = transition;
        } else {
            clip.outTransition = transition;
        }
    }

    /**
     * Clears the in side, the out side or both, each through setTransition.
     */
    final void clearTransition(int index, boolean in, boolean out) {
        int clipCount = clipCount();

        if (index < 0 || clipCount <= index) {
            return;
        }

        if (in) {
            setTransition(index, true, null);
        }
        if (out) {
            setTransition(index, false, null);
        }
    }

    /**
     * Listener for one transition slot. onItemSelected comes from the picker list, while
     * onTransitionChanged can also be called directly with a transition.
     */
    private final class TransitionApplier implements TransitionPickListener {

        final private int index;
        final private boolean isBeg;
        final private boolean isEnd;

        public TransitionApplier(int index, boolean isBeg, boolean isEnd) {
            this.index = index;
            this.isBeg = isBeg;
            this.isEnd = isEnd;
        }

        /**
         * True only while onItemSelected is inside onTransitionChanged. It gates the duration
         * resizing, so direct calls keep next's own duration.
         */
        private boolean applying = false;

        @Override
        public final void onItemSelected(int position, SampleListAdapter.TransitionItem item) {
            // Work on a copy of the selected transition
            Transition next = item.entry.transition;
            // A null entry transition passes through as a removal.
            if (next != null) {
                next = next.copy();
            }

            // applying is raised only for this call, so only picks from the list resize the
            // transition.
            applying = true;
            onTransitionChanged(next);
            applying = false;
        }

        @Override
        public final void onTransitionChanged(Transition next) {
            // hasEffect reports the requested transition to setFlags even when it is later
            // rejected.
            final boolean hasEffect = next != null;
            final int clipCount = clipCount();
            // When removing, skip the padding clip at the edge
            int edgeIndex = isBeg ? (next == null && firstPre ? 1 : 0) : isEnd ? (next == null && lastPost ? clipCount - 2 : clipCount - 1) : index;

            // Check if edge clip can accept the Transition
            boolean canAddTrans = true;
            // edgeIndex is clip 0 for the head, or clip 1 when removing while firstPre is set, so
            // the padding is skipped. For the tail it is the last clip, or the one before it when
            // removing while lastPost is set. Otherwise it is index. Example with 5 clips and
            // lastPost true: tail removal checks clip 3, and tail adding checks clip 4.
            VideoClip edgeClip = (VideoClip) itemAt(edgeIndex).clip;
            if (next != null) {
                // A joint also needs the previous clip to accept next, checked with false as the
                // second argument. The edge clip is checked with !isEnd, which is false only for
                // the tail.
                boolean bothSideCapacity = true;
                if (!isBeg && !isEnd) {
                    bothSideCapacity = ((VideoClip) itemAt(index - 1).clip).canApplyTransition(next, false);
                }

                canAddTrans = false;
                // Enabled Clip has no limitation on its edge Transitions
                if (ClipPredicates.isEnabledClip(edgeClip)) {
                    canAddTrans = true;
                } else if (bothSideCapacity) {
                    // Allow replacing the old transition anyway
                    if (edgeClip.canApplyTransition(next, !isEnd) || (isEnd ? edgeClip.outTransition : edgeClip.inTransition) != null) {
                        canAddTrans = true;
                    }
                }
            }

            // Keep original position
            int applyPosition = index - firstPreIndex();

            // Apply transition to current clip
            if (canAddTrans == false) {
                // canAddTrans is false only when next is non-null, so next.durationUs is defined
                // here. The first message is chosen when the edge clip has no time shifts and
                // lasts at least half the transition; for example, a 2,000,000 µs transition needs
                // a clip of at least 1,000,000 µs.
                if (!edgeClip.hasTimeShifts() && edgeClip.getDuration() >= next.durationUs / 2) {
                    App.showToast(R.string.panel_main_trans_can_add_single_side_only);
                } else {
                    App.showToast(R.string.panel_main_trans_cannot_add_to_short_clip);
                }
            } else if (isBeg) {
                // Set flag
                firstPre = next != null;

                // firstPre was already set above from whether a transition is being added.
                host.beginEdit();

                // An enabled clip 0 is removed below. When the pick comes from the list, its
                // duration doubled becomes the transition length, so the new half-length padding
                // matches it; for example, 1,500,000 µs gives 3,000,000 µs.
                TimelineEntry meta = itemAt(0);
                final boolean metaEnabled = ClipPredicates.isEnabledClip(meta.clip);

                // Size up Transition to fit Clip Duration
                if (metaEnabled && applying && next != null) {
                    // Maximize transition duration
                    next.durationUs = meta.getDurationUs() * 2;
                }

                // Check if text clip exist
                TimelineEntry preMeta = host.getTrack().getClipAt(1, 0);
                // Intro text counts only when layer 1's first clip is a TextClip with isIntro set;
                // that clip is cast to TextClip without a check.
                boolean hasPreMeta = true;
                if (preMeta == null) {
                    hasPreMeta = false;
                }
                else if (!((TextClip) preMeta.clip).isIntro) {
                    hasPreMeta = false;
                }

                // Move current layer
                long origin = 0;
                // origin is the new start of layer 0: after any intro text plus half the
                // transition. Example: a 2,000,000 µs intro and a 1,000,000 µs transition give
                // 2,500,000.
                if (next != null) origin += next.durationUs / 2;
                if (hasPreMeta) origin += preMeta.getDurationUs();

                // Removing with an enabled clip 0 sets all three lengths to its duration. Adding
                // sets hideLen and moveBef to half the transition and moveLen to clip 0's duration
                // minus that half, which is 0 right after maximizing.
                long moveBef = 0;
                long moveLen = 0;
                long hideLen = 0;

                if (next == null) {
                    if (metaEnabled) {
                        hideLen = meta.getDurationUs();
                        moveLen = meta.getDurationUs();
                        moveBef = meta.getDurationUs();
                    }
                } else {
                    if (metaEnabled) {
                        moveLen = meta.getDurationUs() - next.durationUs / 2;
                    }
                    hideLen = next.durationUs / 2;
                    moveBef = next.durationUs / 2;
                }

                if (metaEnabled) {
                    // Removing the enabled clip first makes index 0 in the next setTransition
                    // refer to the first content clip.
                    host.getTrack().removeClipAt(0, 0);
                }

                // Set Transition to the clip
                setTransition(0, true, next);

                // Alignment between meta-text and head-clip
                ClipUtils.alignLayerStart(host.getTrack(), origin, 0);
                // Create a black clip carrying the transition
                if (next != null) {
                    // The new padding starts after any intro text, lasts half the transition and
                    // carries it as its out-transition. It is inserted at index 0, ahead of the
                    // clip that got the same object as its in-transition.
                    long start = hasPreMeta ? preMeta.getDurationUs() : 0;
                    TimelineEntry entry = new TimelineEntry();
                    VideoClip newClip = new VideoClip(null);
                    newClip.colorPattern = new BackgroundColor();
                    newClip.outTransition = next;

                    newClip.inTimeUs = 0;
                    newClip.outTimeUs = next.durationUs / 2;
                    newClip.originalDurationUs = -1;

                    entry.clip = newClip;
                    entry.beginUs = start;
                    entry.endUs = newClip.outTimeUs + entry.beginUs;
                    host.getTrack().insertClip(0, 0, entry);
                }

                // Layer 1 clips after the intro text are the ones trimmed and moved; txtTrackIndex
                // skips the intro when there is one.
                int txtTrackIndex = 0;
                if (hasPreMeta) txtTrackIndex += 1;

                // Shift Top Layer
                int topLayerCount = host.getTrack().getClipCount(1);
                if (topLayerCount - txtTrackIndex > 0) {

                    // Both cases cut from origin: removal cuts hideLen, and adding cuts moveLen,
                    // which is zero when the transition was maximized.
                    long hideBeg, hideEnd;
                    if (next == null) {
                        // Cut meta area cause it's black
                        hideBeg = origin;
                        hideEnd = origin + hideLen;
                    } else {
                        // Cut meta area cause it's black
                        hideBeg = origin;
                        hideEnd = origin + moveLen;
                    }

                    // Trim top layer
                    ClipUtils.cutOverlaps(host.getTrack(), 1, hideBeg, hideEnd);

                    TimelineEntry top = host.getTrack().getClipAt(1, txtTrackIndex);
                    if (top != null) {
                        // xform becomes the target begin of the first moved layer 1 clip. It is
                        // pulled back by moveLen when an enabled clip 0 is removed and pushed
                        // forward by half the transition when adding without one; otherwise it is
                        // unchanged.
                        long xform = top.beginUs;

                        if (metaEnabled) {
                            if (next == null) {
                                xform -= moveLen;
                            } else {
                                xform += 0;
                            }
                        } else {
                            if (next == null) {
                                xform += 0;
                            } else {
                                xform += moveBef;
                            }
                        }

                        // Move top layer
                        ClipUtils.shiftClips(host.getTrack(), xform, 1, txtTrackIndex, host.getTrack().getClipCount(1));
                    }

                }

                // Move text layer
                if (next == null) {
                    // Cut meta area cause it's black from offset [0]
                    ClipUtils.cutOverlaps(host.getTrack(), 3, origin, origin + hideLen);
                }

                // If text exist
                if (host.getTrack().getClipCount(3) > 0) {
                    // Layer 3's first clip gets a target start by the same rule as layer 1 and is
                    // aligned there.
                    long xform = host.getTrack().getClipAt(3, 0).beginUs;
                    if (metaEnabled) {
                        if (next == null) {
                            xform -= moveLen;
                        } else {
                            xform += 0;
                        }
                    }
                    else {
                        if (next == null) {
                            xform += 0;
                        } else {
                            xform += moveBef;
                        }
                    }
                    ClipUtils.alignLayerStart(host.getTrack(), xform, 3);
                }

                // The head and tail paths finish by refreshing the view, while the joint path
                // pushes undo instead.
                host.commitEdit();
                finishEdit();
            } else if (isEnd) {
                // Set flag
                lastPost = next != null;
                host.beginEdit();

                // Recomputed after the edit begins; it is the index of the current last clip.
                int last = clipCount() - 1;
                TimelineEntry meta = itemAt(last);

                boolean metaEnabled = ClipPredicates.isEnabledClip(meta.clip);
                // Only an enabled last clip is deleted on removal. last then points at the clip
                // whose out-transition is cleared.
                if (next == null) {
                    // Only delete enabled clip
                    if (metaEnabled) {
                        host.getTrack().removeClipAt(0, last);
                        --last;
                    }
                }
                else {
                    // An enabled last clip is replaced by fresh padding at the same start;
                    // otherwise padding is placed from the last clip's end. In both cases the
                    // padding holds next as its in-transition for half its length, and last ends
                    // on the clip before it.
                    if (metaEnabled) {

                        if (applying) {
                            // Maximize transition duration
                            next.durationUs = meta.getDurationUs() * 2;
                        }

                        long beg = meta.beginUs;
                        TimelineEntry entry = new TimelineEntry();
                        VideoClip newClip = new VideoClip(null);
                        newClip.colorPattern = new BackgroundColor();
                        newClip.inTransition = next;

                        newClip.inTimeUs = 0;
                        newClip.outTimeUs = next.durationUs / 2;
                        newClip.originalDurationUs = -1;

                        entry.clip = newClip;
                        entry.beginUs = beg;
                        entry.endUs = newClip.outTimeUs + entry.beginUs;

                        meta = entry;
                        host.getTrack().removeClipAt(0, last);
                        host.getTrack().insertClip(0, -1, meta);
                        --last;
                    }
                    else {
                        long beg = meta.endUs;
                        TimelineEntry entry = new TimelineEntry();
                        VideoClip newClip = new VideoClip(null);
                        newClip.colorPattern = new BackgroundColor();
                        newClip.inTransition = next;

                        newClip.inTimeUs = 0;
                        newClip.outTimeUs = next.durationUs / 2;
                        newClip.originalDurationUs = -1;

                        entry.clip = newClip;
                        entry.beginUs = beg;
                        entry.endUs = newClip.outTimeUs + entry.beginUs;

                        meta = entry;
                        host.getTrack().insertClip(0, -1, meta);
                    }
                }

                // The same Transition object is the content clip's out-transition and the
                // padding's in-transition.
                setTransition(last, false, next);

                // Alignment between Text-Clip and other-Clip
                ClipUtils.alignTextClips(host.getTrack());

                // meta is still the removed clip here, so its time span is cut from layer 3.
                if (next == null && metaEnabled) {
                    // Trim text over the last clip
                    ClipUtils.cutOverlaps(host.getTrack(), 3, meta.beginUs, meta.endUs);
                }

                host.commitEdit();
                finishEdit();
            } else {
                // Set transition to [index] Clip
                host.beginEdit();

                // Keep the existing cross transition duration
                if (next != null && applying) {
                    // A pick from the list keeps the duration of the joint's current transition,
                    // so only the kind changes.
                    Transition old = ((VideoClip) itemAt(edgeIndex).clip).inTransition;
                    if (old != null) {
                        next.durationUs = old.durationUs;
                    }
                }

                // Both neighbours share one Transition object. At index 0 the second call gets -1,
                // which setTransition ignores.
                setTransition(edgeIndex, true, next);
                setTransition(edgeIndex - 1, false, next);

                host.commitEdit();
                host.pushUndo();
            }

            // applyPosition was computed before the head branch changed firstPre, so it uses the
            // old offset; for example, index 3 with head padding gives cursor 2.
            host.setCursor(applyPosition);
            host.setFlags(hasEffect, canAddTrans);
        }

        private void finishEdit() {
            host.refreshView();
        }
    }

    public interface TransitionCallback {
        void onTransitionChanged(Transition transition);
    }

    /**
     * Callbacks supplied by the editor screen; layers 0, 1 and 3 of getTrack are edited here.
     */
    public interface EditorHost {
        ProjectEditor getTrack();
        void setCursor(int cursor);
        void setFlags(boolean hasTransition, boolean canHaveTransition);

        void refreshView();
        void pushUndo();
        void beginEdit();
        void commitEdit();
    }
}

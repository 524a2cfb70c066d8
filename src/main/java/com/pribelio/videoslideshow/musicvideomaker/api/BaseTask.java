/*
 * Base for API request tasks, each run as a Runnable that also takes an ApiError from outside
 * through onFailure.
 */
package com.pribelio.videoslideshow.musicvideomaker.api;

public abstract class BaseTask implements Runnable {

    public abstract void onFailure(ApiError apiError);
}

/*
 * Stand-in for the Dropbox SDK's ProgressListener (com.dropbox.client2): the type of the upload
 * progress argument; the app passes none and the stand-in reports no progress.
 */
package com.dropbox.client2;

public abstract class ProgressListener {
}

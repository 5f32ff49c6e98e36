package com.telsaria.dovadobvsvdsdvhsd;

import android.os.AsyncTask;

/** A track-info load running in the background; the screens cancel it when its dialog goes.
 */
public abstract class LoadTask<P, R> extends AsyncTask<P, Void, R> {
}

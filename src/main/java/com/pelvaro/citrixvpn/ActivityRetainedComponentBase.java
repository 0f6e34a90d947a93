package com.pelvaro.citrixvpn;

import dagger.hilt.android.internal.managers.a_2;

import hb.b_2;

/**
 * ActivityRetainedComponentImpl extends this; each builder c() makes a new one.
 */
public abstract class ActivityRetainedComponentBase implements
        b_2,
        a_2.a_3,
        dagger.hilt.android.internal.managers.b_2.d_2,
        nb.a_2 {
}

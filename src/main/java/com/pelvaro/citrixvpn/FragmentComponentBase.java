package com.pelvaro.citrixvpn;

import com.pelvaro.citrixvpn.totp.TotpInfoListener;

import hb.c_2;

import nb.a_2;

/**
 * FragmentComponentImpl implements both TOTP callbacks as no-ops that keep nothing.
 */
public abstract class FragmentComponentBase implements TotpFragmentListener, TotpInfoListener, c_2, a_2 {
}

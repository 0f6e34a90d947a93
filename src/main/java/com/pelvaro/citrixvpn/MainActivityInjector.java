/*
 * Single-method contract for handing dependencies to a MainActivity instance.
 */
package com.pelvaro.citrixvpn;

public interface MainActivityInjector {
    void injectMainActivity(MainActivity mainActivity);
}

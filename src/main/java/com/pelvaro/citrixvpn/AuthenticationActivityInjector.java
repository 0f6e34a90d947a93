/*
 * Single-method contract for handing dependencies to an AuthenticationActivity instance.
 */
package com.pelvaro.citrixvpn;

public interface AuthenticationActivityInjector {
    void injectAuthenticationActivity(AuthenticationActivity authenticationActivity);
}

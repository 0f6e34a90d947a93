// Stand-in for the maker's logging SDK (com.pelvaro.worx.sdk.CtxPolicyConstants): the log-policy broadcast action.
package com.pelvaro.worx.sdk;

public final class CtxPolicyConstants {
    private CtxPolicyConstants() {}

    /** The action of the broadcast that CtxPolicyChangeReceiver applies to CtxLog. */
    public static String getPolicyChangeAction() {
        return "com.pelvaro.worx.sdk.CTX_POLICY_CHANGE";
    }
}

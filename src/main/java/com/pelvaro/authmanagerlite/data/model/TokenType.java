/*
 * Two constants, each overriding getValue with a fixed digit string: PRIMARY gives "0" and
 * SECONDARY gives "1"; the marker constructor only delegates to the no-argument one.
 */
package com.pelvaro.authmanagerlite.data.model;

import kotlin.jvm.internal.DefaultConstructorMarker;

public enum TokenType {
    PRIMARY(null) {
        @Override
        public String getValue() {
            return "0";
        }
    },
    SECONDARY(null) {
        @Override
        public String getValue() {
            return "1";
        }
    };

    TokenType() {
    }

    TokenType(DefaultConstructorMarker marker) {
        this();
    }

    public abstract String getValue();
}

package com.pelvaro.authmanagerlite.data.model;

import dd.g_2;

public enum TokenType {
    /**
     * getValue() strings are fixed per constant and do not depend on declaration order.
     */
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

    TokenType(g_2 marker) {
        this();
    }

    public abstract String getValue();
}

package com.pelvaro.citrixvpn;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.List;

public class StartTest {
    @Test
    public void appStartsAsFarAsTheBuildReaches() {
        List<String> shown = Start.run();
        assertFalse(shown.isEmpty());
    }
}

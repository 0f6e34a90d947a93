package com.pelvaro.citrixvpn;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class StartTest {
    /** The start reaches the main screen: the manifest's Application, MainActivity, both tabs, and it does not stop. */
    @Test
    public void appStartsOnTheMainScreen() {
        List<String> shown = Start.run();
        String all = String.join("\n", shown);
        assertTrue(all, shown.contains("application: " + Start.APPLICATION));
        assertTrue(all, shown.contains("activity: com.pelvaro.citrixvpn.MainActivity"));
        assertTrue(all, shown.containsAll(List.of("Connections", "Tokens")));
        assertTrue(all, shown.stream().noneMatch(line -> line.startsWith("stopped")));
    }
}

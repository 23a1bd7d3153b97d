/*
 * Checks that a LaunchParam comes back unchanged through parseLaunchParam from both its build()
 * and toString() forms. It also checks that null fields survive and that missing or unparsable
 * input gives null.
 */
package com.dalnorix.plugins.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * A page gets back the launch data it was opened with, whether the opener used build()
 * (BasePlugin) or toString() (the manager's innerStart).
 */
public class LaunchParamTest {

    @Test
    public void buildAndToStringBothReadBack() {
        LaunchParam sent = new LaunchParam("cfg_1", "page_product_detail", "", "{\"productId\":\"p 1\"}");
        // The two forms are asserted equal first; the loop then parses each of them.
        assertEquals(sent.build(), sent.toString());
        for (String form : new String[]{sent.build(), sent.toString()}) {
            LaunchParam got = LaunchParam.parseLaunchParam(form);
            assertEquals("cfg_1", got.configId);
            assertEquals("page_product_detail", got.pageId);
            // An empty command comes back empty, not null, while null fields stay null (see the
            // next test).
            assertEquals("", got.command);
            assertEquals("{\"productId\":\"p 1\"}", got.params);
        }
    }

    @Test
    public void nullFieldsStayNull() {
        LaunchParam got = LaunchParam.parseLaunchParam(new LaunchParam(null, "page_x", "", null).build());
        assertNull(got.configId);
        assertNull(got.params);
        assertEquals("page_x", got.pageId);
    }

    @Test
    public void noOrBrokenPageInfoGivesNull() {
        assertNull(LaunchParam.parseLaunchParam(null));
        // Text that is not JSON yields null rather than an exception.
        assertNull(LaunchParam.parseLaunchParam("not json"));
    }
}

/*
 * Common activity subclass that adds nothing and inherits all its behavior.
 */
package com.dalnorix.evs.activities;

public class WebViewActivity extends CommonActivity {
}

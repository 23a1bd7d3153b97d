/*
 * Carries one speed log text from the app to SpeedReporter.
 */
package com.dalnorix.data.acquisition.beanExternal;

import java.io.Serializable;

public class SpeedBean implements Serializable {
    public String speed_log;
}

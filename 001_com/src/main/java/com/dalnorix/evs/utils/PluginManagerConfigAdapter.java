/*
 * Contract for supplying plugin configurations: one call lists every config, the other loads one
 * config by id and gets a latch that DefaultConfigAdapter counts down after each attempt.
 */
package com.dalnorix.evs.utils;

import com.dalnorix.plugins.app.bean.PluginConfig;

import java.util.Set;
import java.util.concurrent.CountDownLatch;

public abstract class PluginManagerConfigAdapter {
    public abstract Set<PluginConfig> getPluginConfigs();
    public abstract void loadPluginConfig(String configId, CountDownLatch latch);
}

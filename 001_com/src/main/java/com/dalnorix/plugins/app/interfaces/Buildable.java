/*
 * Empty marker interface with no methods to implement.
 */
package com.dalnorix.plugins.app.interfaces;

public interface Buildable {
}

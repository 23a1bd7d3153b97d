/*
 * Abstract base for ILifecycle implementations that adds no members of its own.
 */
package com.dalnorix.data.acquisition.manager2.lifecycle;

public abstract class AbsLifecycle implements ILifecycle {
}

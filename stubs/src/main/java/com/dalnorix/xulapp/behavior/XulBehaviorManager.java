// Stand-in for the UI engine (behavior factories by name), written from the app's callers.
package com.dalnorix.xulapp.behavior;

import com.dalnorix.xulapp.XulPresenter;

import java.util.HashMap;

public class XulBehaviorManager {
	private static final HashMap<String, IBehaviorFactory> _factories = new HashMap<String, IBehaviorFactory>();

	public static synchronized void registerBehavior(String name, IBehaviorFactory factory) {
		_factories.put(name, factory);
	}

	/**
	 * A new behavior from the factory registered under name; null if there is none.
	 */
	public static XulUiBehavior obtainBehavior(String name, XulPresenter presenter) {
		IBehaviorFactory factory;
		synchronized (XulBehaviorManager.class) {
			factory = name == null ? null : _factories.get(name);
		}
		return factory == null ? null : factory.createBehavior(presenter);
	}

	public interface IBehaviorFactory {
		XulUiBehavior createBehavior(XulPresenter presenter);

		Class getBehaviorClass();
	}
}

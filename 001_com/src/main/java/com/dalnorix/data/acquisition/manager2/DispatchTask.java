/*
 * Runnable that carries one posted payload and its class to the manager's report sink, passing
 * true as the third report argument.
 */
package com.dalnorix.data.acquisition.manager2;

class DispatchTask implements Runnable {
    final BaseManager manager;
    final Object payload;
    final Class type;

    DispatchTask(BaseManager manager, Object payload, Class type) {
        this.manager = manager;
        this.payload = payload;
        this.type = type;
    }

    @Override
    public void run() {
        manager.callback.report(payload, type, true);
    }
}

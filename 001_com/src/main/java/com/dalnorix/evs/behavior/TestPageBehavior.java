/*
 * Registers a factory so the behavior manager can build this page behavior under NAME for a
 * presenter. The behavior passes null as the second argument to BaseBehavior. Its render-ready
 * hook only calls through to the base class, so all page logic comes from BaseBehavior.
 */
package com.dalnorix.evs.behavior;

import com.dalnorix.evs.base.BaseBehavior;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

public class TestPageBehavior extends BaseBehavior {
    public static final String NAME = "com.dalnorix.evs.behavior.TestPageBehavior";
    public static final String XUL_LAYOUT_FILE = "xul_layouts/test_page.xml";
    public static final String PAGE_ID = "test_page";

    public TestPageBehavior(XulPresenter presenter) {
        super(presenter, null);
    }

    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter presenter) {
                return new TestPageBehavior(presenter);
            }

            @Override
            public Class getBehaviorClass() {
                return TestPageBehavior.class;
            }
        });
    }

    @Override
    public void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();
    }
}

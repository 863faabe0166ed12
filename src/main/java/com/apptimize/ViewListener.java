package com.apptimize;

import java.lang.reflect.Method;

/** Hands a call of a property's setter by the app on to the binding node of the view. */
class ViewListener {
    void onSetterCalled(BindingNode node, PropertyKey key, Method method) {
        node.bindHook(key, method);
    }
}

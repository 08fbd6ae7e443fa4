/*
 * Callback that UpixPrefs invokes on its owning activity when context is invalidated.
 */
package com.syvivio.upixarena.Model;

public interface ContextInvalidationListener {
    void invalidateUpixContextCallback();
}

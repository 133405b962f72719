package com.evnovio.oxygen6.fragment

import android.support.v4.app.Fragment
import android.view.View

/**
 * The support library's Fragment (28.0.0) has no requireView(); the fragments here call it as the
 * later Fragment releases define it: the root view, or an IllegalStateException before it exists.
 */
internal fun Fragment.requireView(): View =
        view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")

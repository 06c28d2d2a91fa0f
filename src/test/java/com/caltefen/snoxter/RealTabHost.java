package com.caltefen.snoxter;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's TabHost is the framework's own: Robolectric's legacy ShadowTabHost keeps the tabs to
 * itself and never puts their indicators into the TabWidget. Set for all in robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/** Its tab specs too: Robolectric's keep the indicator from the real TabSpec. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}

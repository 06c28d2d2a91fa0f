/*
 * Indices run from 0 to getFilteringRulessCount() minus one.
 */
package com.caltefen.snoxter.photoeditor;

/**
 * The preset looks' rules, by index.
 */
public interface IPresetFilteringRules {
	public String getFilteringRule(int i);

	public int getFilteringRulessCount();
}

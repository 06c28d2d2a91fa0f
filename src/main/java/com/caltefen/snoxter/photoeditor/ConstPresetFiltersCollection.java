/*
 * Holds a fixed set of nineteen preset filter rules and hands them out by index through
 * IPresetFilteringRules. Each rule is a JSON array string that lists filter steps with their
 * parameters. The constructor builds the served order once: the empty rule is pinned at index 0
 * and the other eighteen are shuffled into indices 1 to 18. The order therefore differs between
 * instances but stays fixed for the life of one. getFilteringRule and getFilteringRulessCount only
 * read that array.
 */
package com.caltefen.snoxter.photoeditor;

import java.util.Random;

/**
 * Each instance reshuffles, so callers that need a stable mapping from index to rule must keep
 * using the same instance.
 */
class ConstPresetFiltersCollection implements IPresetFilteringRules
{
	/**
	 * Rules in served order. Its length of 19 is the count reported to callers and the bound that
	 * getFilteringRule checks.
	 */
	private         String[]    m_filteringRules;
	
	/**
	 * An array with no steps, which the constructor always places at index 0.
	 */
	private static final String rule1     = "[]";
	/**
	 * Non-empty rules are JSON arrays of objects keyed by "name", with their parameters as string
	 * values. The shuffle compares rules by their text, so every rule must stay distinct or the
	 * constructor could never fill all its slots.
	 */
	private static final String rule2     = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"sharp\",\"value\":\"7\"},{\"scale\":\"1.0\",\"num\":\"2\",\"type\":\"square\",\"angle\":\"0\",\"y\":\"0.5\",\"name\":\"frame3\",\"x\":\"0.5\"}]";
	private static final String rule3     = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"sharp\",\"value\":\"7\"},{\"scale\":\"1.0\",\"num\":\"4\",\"type\":\"square\",\"angle\":\"0\",\"y\":\"0.5\",\"name\":\"frame3\",\"x\":\"0.5\"}]";
	private static final String rule4     = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"sharp\",\"value\":\"7\"},{\"name\":\"vivid\"},{\"scale\":\"1.0\",\"num\":\"17\",\"type\":\"square\",\"angle\":\"0\",\"y\":\"0.5\",\"name\":\"frame3\",\"x\":\"0.5\"}]";
	private static final String rule5     = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"sharp\",\"value\":\"7\"},{\"name\":\"vivid\"},{\"scale\":\"1.0\",\"num\":\"11\",\"type\":\"square\",\"angle\":\"0\",\"y\":\"0.5\",\"name\":\"frame3\",\"x\":\"0.5\"}]";
	private static final String rule6     = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"sharp\",\"value\":\"7\"},{\"name\":\"vivid\"},{\"scale\":\"1.0\",\"num\":\"15\",\"type\":\"square\",\"angle\":\"0\",\"y\":\"0.5\",\"name\":\"frame3\",\"x\":\"0.5\"}]";
	private static final String rule7     = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"sharp\",\"value\":\"7\"},{\"name\":\"vivid\"},{\"scale\":\"1.0\",\"num\":\"34\",\"type\":\"square\",\"angle\":\"0\",\"y\":\"0.5\",\"name\":\"frame3\",\"x\":\"0.5\"}]";
	private static final String rule8     = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"sharp\",\"value\":\"7\"},{\"name\":\"sepia\"},{\"scale\":\"1.0\",\"num\":\"4\",\"type\":\"square\",\"angle\":\"0\",\"y\":\"0.5\",\"name\":\"frame3\",\"x\":\"0.5\"}]";
	private static final String rule9     = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"sharp\",\"value\":\"7\"},{\"name\":\"sepia\"},{\"scale\":\"1.0\",\"num\":\"12\",\"type\":\"square\",\"angle\":\"0\",\"y\":\"0.5\",\"name\":\"frame3\",\"x\":\"0.5\"}]";
	private static final String rule10    = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"sharp\",\"value\":\"7\"},{\"name\":\"sepia\"},{\"scale\":\"1.0\",\"num\":\"26\",\"type\":\"square\",\"angle\":\"0\",\"y\":\"0.5\",\"name\":\"frame3\",\"x\":\"0.5\"}]";
	private static final String rule11    = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"sharp\",\"value\":\"7\"},{\"name\":\"sepia\"},{\"scale\":\"1.0\",\"num\":\"34\",\"type\":\"square\",\"angle\":\"0\",\"y\":\"0.5\",\"name\":\"frame3\",\"x\":\"0.5\"}]";
	private static final String rule12    = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"sharp\",\"value\":\"7\"},{\"name\":\"grayscale\"},{\"scale\":\"1.0\",\"num\":\"16\",\"type\":\"square\",\"angle\":\"0\",\"y\":\"0.5\",\"name\":\"frame3\",\"x\":\"0.5\"}]";
	private static final String rule13    = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"sharp\",\"value\":\"7\"},{\"name\":\"grayscale\"},{\"scale\":\"1.0\",\"num\":\"9\",\"type\":\"square\",\"angle\":\"0\",\"y\":\"0.5\",\"name\":\"frame3\",\"x\":\"0.5\"}]";
	private static final String rule14    = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"sharp\",\"value\":\"7\"},{\"name\":\"grayscale\"},{\"scale\":\"1.0\",\"num\":\"33\",\"type\":\"square\",\"angle\":\"0\",\"y\":\"0.5\",\"name\":\"frame3\",\"x\":\"0.5\"}]";
	private static final String rule15    = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"sharp\",\"value\":\"7\"},{\"name\":\"grayscale\"},{\"scale\":\"1.0\",\"num\":\"26\",\"type\":\"square\",\"angle\":\"0\",\"y\":\"0.5\",\"name\":\"frame3\",\"x\":\"0.5\"}]";
	private static final String rule16    = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"sketch\"}]";
	private static final String rule17    = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"toon\"},{\"scale\":\"1.0\",\"num\":\"5\",\"type\":\"square\",\"angle\":\"0\",\"y\":\"0.5\",\"name\":\"frame3\",\"x\":\"0.5\"}]";
	private static final String rule18    = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"sharp\",\"value\":\"7\"},{\"name\":\"polaroid\"},{\"scale\":\"1.0\",\"num\":\"16\",\"type\":\"square\",\"angle\":\"0\",\"y\":\"0.5\",\"name\":\"frame3\",\"x\":\"0.5\"}]";
	private static final String rule19    = "[{\"name\":\"brightness_contrast\",\"value_brightness\":\"-5\",\"value_contrast\":\"10\"},{\"name\":\"sharp\",\"value\":\"7\"},{\"name\":\"posterize\"}]";


	public ConstPresetFiltersCollection()
	{
    	// Sized to match the rule count. Adding a rule means changing this size, the loop bound
    	// and the nextInt bound together.
    	m_filteringRules = new String[19];
    	m_filteringRules [0] = rule1;
    	final String [] BaseRules = { 
    			rule1,  rule2,  rule3,  rule4,  rule5,
    			rule6,  rule7,  rule8,  rule9,  rule10,
    			rule11, rule12, rule13, rule14, rule15,
    			rule16, rule17, rule18, rule19,
    	};
    	// The empty rule stays first; the remaining slots get the other rules in random order
    	Random rgen = new Random();
    	// Seeding from the clock means two instances built in the same millisecond get the same
    	// order.
    	rgen.setSeed(System.currentTimeMillis());
    	// Each pass fills slot i by rejection sampling: it draws any of the 19 rules and draws
    	// again while that rule already sits in slots 0 to i-1.
    	for (int i = 1; i < 19; ++i)
    	{
    		boolean found = true;
    		while (found)
    		{
    			found = false;
        		// Drawing index 0 is always rejected, because rule1 already occupies slot 0. Slot
        		// i expects 19/(19-i) draws, so at i = 18 only one of the 19 rules is left and
        		// that slot takes 19 draws on average.
        		int r = rgen.nextInt(19);
        		String rul = BaseRules[r];
        		// Only the filled slots 0 to i-1 are scanned. Slots from i onward are still null,
        		// and calling equals on them would throw.
        		for (int j = 0; j < i; ++j)
        		{
        			if (m_filteringRules[j].equals(rul))
        			{
        				found = true;
        				break;
        			}
        		}
        		if (!found)
        		{
        			m_filteringRules[i] = rul;
        		}
    		}
    	}
	}

	@Override
	public String getFilteringRule(int i)
	{
		// Out-of-range indices yield null instead of throwing: i = 19 or i = -1 returns null,
		// while 0 always gives the empty rule.
		return (i < 0 || i >= m_filteringRules.length)? null
											  : m_filteringRules[i];
	}

	@Override
	public int getFilteringRulessCount()
	{
		// Always 19, because the array is sized once in the constructor and never replaced.
		return m_filteringRules.length;
	}

}

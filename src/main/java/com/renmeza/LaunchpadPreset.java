/*
 * Holds one preset's per-pad data: a sample source for each pad, colors, loop times, group and
 * sound labels, pad groups, BPM and sync time. The constructor chosen fixes where samples come
 * from, either resource ids or file paths, and isUsingInternalSamples reports which, so callers
 * know whether to read getSample or getSamplePath. Every array argument is copied into a fresh
 * array, so later changes to the caller's arrays do not reach the preset.
 */
package com.renmeza;

public class LaunchpadPreset {
	private String name;
	private int[] samples;
	private byte[] colors;
	/**
	 * Default only; both constructors overwrite it.
	 */
	private short BPM = 120;
	
	private int[] sampleLoopTime;
	private String[] groupNames;
	private String[] soundNames;
	
	private byte[] group;
	
	private int presetSyncTime;
	
	private String[] samplePaths;
	
	// used when all samples are internal
	public LaunchpadPreset(String name, int[] samples, byte[] colors, int[] sampleLoopTime, String[] groups,
						   String[] names, byte[] padGroups, int presetSyncTime, short BPM) {
		this.name = name;
		// samples.length sets the pad count here; colors must have at least that many entries, or
		// arraycopy throws IndexOutOfBoundsException.
		this.samples = new int[samples.length];
		System.arraycopy(samples, 0, this.samples, 0, samples.length);
		
		this.colors = new byte[samples.length];
		System.arraycopy(colors,0,this.colors, 0, samples.length);

		this.sampleLoopTime = new int[sampleLoopTime.length];
		System.arraycopy(sampleLoopTime, 0, this.sampleLoopTime, 0, sampleLoopTime.length);

		// Label arrays are sized by sampleLoopTime, so groups and names may be shorter (the
		// remaining slots stay null) but not longer.
		this.groupNames = new String[sampleLoopTime.length];
		System.arraycopy(groups, 0, this.groupNames, 0, groups.length);

		this.soundNames = new String[sampleLoopTime.length];
		System.arraycopy(names, 0, this.soundNames, 0, names.length);

		this.group = new byte[padGroups.length];
		System.arraycopy(padGroups, 0, this.group, 0, padGroups.length);
		
		useInternalSamples = true;
		
		this.BPM = BPM;
		this.presetSyncTime = presetSyncTime;
	}

	// if here, we use external samples
	public LaunchpadPreset(String name, String[] samplePaths, byte[] colors, int[] sampleLoopTime, String[] groups,
						   String[] names, byte[] padGroups, int presetSyncTime, short BPM) {
		this.name = name;
		this.samplePaths = new String[samplePaths.length];
		System.arraycopy(samplePaths, 0, this.samplePaths, 0, samplePaths.length);
		
		this.colors = new byte[colors.length];
		System.arraycopy(colors,0,this.colors, 0, colors.length);

		this.sampleLoopTime = new int[sampleLoopTime.length];
		System.arraycopy(sampleLoopTime, 0, this.sampleLoopTime, 0, sampleLoopTime.length);

		this.groupNames = new String[sampleLoopTime.length];
		System.arraycopy(groups, 0, this.groupNames, 0, groups.length);

		this.soundNames = new String[sampleLoopTime.length];
		System.arraycopy(names, 0, this.soundNames, 0, names.length);

		this.group = new byte[padGroups.length];
		System.arraycopy(padGroups, 0, this.group, 0, padGroups.length);
		
		useInternalSamples = false;

		this.BPM = BPM;
		this.presetSyncTime = presetSyncTime;
	}


	/**
	 * Field initializers run before either constructor body, so the value each constructor assigns
	 * is the one that holds, even though this line comes later in the class.
	 */
	private boolean useInternalSamples = true;
	
	public boolean isUsingInternalSamples() {
		return useInternalSamples;
	}
	
	/**
	 * Only the resource-id constructor fills samples; on a path-based preset it is null and this
	 * throws NullPointerException.
	 */
	public int getSample(int num) {
		return samples[num];
	}

	public String getSamplePath(int num) {
		return samplePaths[num];
	}

	public String getName() {
		return name;
	}
	
	public byte getColor(int num) {
		return colors[num];
	}	
	
	public int getPresetSyncTime() {
		return presetSyncTime;
	}
	
	public short getBPM() {
		return BPM;
	}

	public int getSampleLoopTime(int sampleNum) {
		return sampleLoopTime[sampleNum];
	}

	public String getSampleGroup(int num) {
		return groupNames[num];
	}
	public String getSampleName(int num) {
		return soundNames[num];
	}

	public byte getPadGroup(int num) {
		return group[num];
	}

	/**
	 * Reads the same array as getSampleLoopTime.
	 */
	public int getPadLoopTime(int num) {
		return sampleLoopTime[num];
	}


}

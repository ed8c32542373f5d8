/*
 * Bundles one remote stream's audio and video statistics with its screen flag and its transmit and
 * receive quality values. The constructor and the create factory only assign values. toString
 * nests the audio and video objects' own toString output.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

/**The statistics used for notifying each received video from a remote user.
 */
public class RemoteStreamStats {
	/**
	 * audio stats
	 */
	public RemoteAudioStats audioStats;
	/**
	 * video stats
	 */
	public RemoteVideoStats videoStats;

	/**
	 * subScreen
	 */
	public int isScreen;

	/**
	 * txQuality
	 */
	public int txQuality;

	/**
	 * rxQuality
	 */
	public int rxQuality;


	public RemoteStreamStats() {}

	/**
	 * Keeps the stats objects by reference, so later changes to them show through this bundle.
	 * Null is accepted, and toString prints it as "null".
	 */
	public RemoteStreamStats(RemoteAudioStats audioStats, RemoteVideoStats videoStats, 
				 int isScreen,int txQuality, int rxQuality) {
		this.audioStats = audioStats;
        this.videoStats = videoStats;
		this.isScreen = isScreen;
		this.txQuality = txQuality;
		this.rxQuality = rxQuality;
    }

	public static RemoteStreamStats create(RemoteAudioStats audioStats, RemoteVideoStats videoStats, 
					   int isScreen, int txQuality, int rxQuality) {
        return new RemoteStreamStats(audioStats, videoStats, isScreen, txQuality, rxQuality);
    }

	@Override
    public String toString() {
        return "RemoteStreamStats{" +	
        		"audioStats=" + audioStats +
        		", videoStats=" + videoStats +
                ", isScreen=" + isScreen +
                ", txQuality=" + txQuality +
				", rxQuality=" + rxQuality +
                '}';
    }


}

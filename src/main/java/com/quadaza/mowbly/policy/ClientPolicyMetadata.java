package com.quadaza.mowbly.policy;

/**
 * Contains metadata for the client policy.
 */
public class ClientPolicyMetadata {
	/**
	 * Time when the policy was downloaded (in milliseconds since the epoch).
	 */
	private long mDownloadedAt;
	
	/**
	 * Time when the policy was updated (in milliseconds since the epoch).
	 */
	private long mUpdatedAt;
	
	/**
	 * Contructs an instance of {@link ClientPolicyMetadata}.
	 */
	public ClientPolicyMetadata() {
		// -1 marks both times as unset. updateClientPolicy copies downloadedAt into updatedAt
		// after a successful build.
		mDownloadedAt = mUpdatedAt = -1;
	}
	
	/**
	 * Returns the time the policy was downloaded (in milliseconds since the epoch).
	 * 
	 * @return The time (in milliseconds since the epoch).
	 */
	public long getDownloadedAt() {
		return mDownloadedAt;
	}
	
	/**
	 * Sets the time the policy was downloaded (in milliseconds since the epoch).
	 * 
	 * @param time The time (in milliseconds since the epoch).
	 */
	public void setDownloadedAt(long time) {
		// No validation, so negative values are stored as given.
		mDownloadedAt = time;
	}
	
	/**
	 * The time the policy was last updated (in milliseconds since the epoch).
	 * 
	 * @return The time (in milliseconds since the epoch).
	 */
	public long getUpdatedAt() {
		return mUpdatedAt;
	}
	
	/**
	 * Sets the time the policy was last updated (in milliseconds since the epoch).
	 * 
	 * @param time The time (in milliseconds since the epoch).
	 */
	public void setUpdatedAt(long time) {
		mUpdatedAt = time;
	}
}

/*
 * Tracks one logical channel: whether it is open, plus an active context byte and a
 * multiselectable flag that are always set together through setChannelInfo.
 */
package com.sun.javacard.jcwde;

class ChannelInfo {

	private boolean channelOpen = false;

	private byte     activeContext;

	private boolean  isMultiSelectable;

	public byte getActiveContext() {
		return activeContext;
	}

	public boolean isChannelOpen() {
		return channelOpen;
	}

	public boolean isPkgMultiSelectable() {
		return isMultiSelectable;
	}

	public ChannelInfo () {
		isMultiSelectable = false;
		activeContext     = -1;
	}

	/**
	 * Returns true only on a closed-to-open change; a second call leaves the state alone and
	 * returns false.
	 */
	public boolean openChannel() {
		if (channelOpen) {
			// do nothing as channel is already open
			return false;

		}
		channelOpen = true;
		return true;
	}


	public boolean closeChannel() {
		if (!channelOpen) {
			// do nothing as channel is already closed
			return false;
		}
		channelOpen = false;
		return true;
	}

	public void setChannelInfo(byte aCtx, boolean isMS) {
		activeContext = (byte) (aCtx & 0xff);
		isMultiSelectable = isMS;
	}
}

package ch.dunes.vso.sdk.api;

/**
 * Answer of a plug-in to "has this object children in this relation": yes, no, or unknown when
 * the plug-in cannot tell (cheaply).
 */
public enum HasChildrenResult {
	Yes(1), No(0), Unknown(-1);

	private final int value;

	private HasChildrenResult(int value) {
		this.value = value;
	}

	/**
	 * @return the value sent to clients: 1 yes, 0 no, -1 unknown
	 */
	public int getValue() {
		return value;
	}
}

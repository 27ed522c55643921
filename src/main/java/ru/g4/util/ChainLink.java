/*
 * Serializable link that keeps a reference to a parent link, which may be null.
 */
package ru.g4.util;

import java.io.Serializable;

public class ChainLink implements Serializable {

	private static final long serialVersionUID = 1078655991777370738L;

	private ChainLink parent = null;

	public ChainLink(ChainLink parent) {
		this.parent = parent;
	}

}

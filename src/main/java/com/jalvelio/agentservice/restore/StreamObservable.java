/*
 * An Observable that notifies on every call: notifyObservers marks the state as changed first,
 * because the base class skips notification otherwise. The interned constants name the stream
 * events.
 */
package com.jalvelio.agentservice.restore;

import java.util.Observable;

public class StreamObservable extends Observable {
    public static final String START = "START".intern();
	public static final String FILE_START = "FILE_START".intern();
	public static final String FILE_END = "FILE_END".intern();
	public static final String END = "END".intern();
	public static final String ERROR = "ERROR".intern();

	public StreamObservable() {
		super();
	}

	@Override
	public void notifyObservers(final Object arg) {
		setChanged();
		super.notifyObservers(arg);
	}
}

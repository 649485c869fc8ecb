/*
 * Stand-in for com.speechkit.JChantTTSEvents of the SpeechKit "Chant" Windows speech SDK
 * (commercial, Windows-only, not served): the event callback the project's talker implements.
 */
package com.speechkit;

public interface JChantTTSEvents {
	public void hasEvent(Object event, Object data);
}

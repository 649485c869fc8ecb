/*
 * Voice's static lookups are checked against each other: the array, the count, the 1-based lookup
 * by number and the lookup by name must all give the same instances. The tests also check how a
 * Synthesizer and the Voice property editor react to a name that no voice has.
 */
package com.apple.speech.synthesis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.util.Arrays;

import org.junit.Test;

/** The voices of the speech host, as Voice reads them. */
public class VoiceTest {

	@Test
	public void listsTheVoicesWithTheirDescriptions() {
		Voice[] voices = Voice.getVoices();
		assertTrue(voices.length >= 1);
		assertEquals(voices.length, Voice.getVoicesCount());
		for (int i = 0; i < voices.length; i++) {
			Voice v = voices[i];
			assertTrue(v.getName().length() > 0);
			// Numbers are 1-based, so array index i corresponds to voice number i + 1.
			assertSame(v, Voice.getVoiceByNumber(i + 1));
			assertSame(v, Voice.getVoiceByName(v.getName()));
			assertTrue(v.toFullString(), Arrays.asList("Nueter", "Male", "Female").contains(v.getGender()));
			assertTrue(v.getComment().length() > 0);
		}
		assertEquals("Male", Voice.getVoiceByName("Fred").getGender());
		assertEquals("Female", Voice.getVoiceByName("Agnes").getGender());
	}

	@Test
	public void aSynthesizerKeepsItsVoiceWhenAskedForAnUnknownOne() {
		Synthesizer s = new Synthesizer();
		// A new synthesizer starts with voice number 1.
		assertSame(Voice.getVoiceByNumber(1), s.getVoice());
		s.setVoice("Zarvox");
		assertEquals("Zarvox", s.getVoice().getName());
		assertNull(Voice.getVoiceByName("Nobody"));
		// The name "Nobody" finds no voice, and the synthesizer's voice stays "Zarvox".
		s.setVoice("Nobody");
		assertEquals("Zarvox", s.getVoice().getName());
	}

	@Test
	public void theVoiceEditorTellsItsListenersAndTakesAnUnknownName() {
		PropertyEditor editor = PropertyEditorManager.findEditor(Voice.class);
		final int[] heard = new int[1];
		// The counter goes up by one for each property change event the editor sends.
		editor.addPropertyChangeListener(e -> heard[0]++);
		editor.setAsText("Agnes");
		assertSame(Voice.getVoiceByName("Agnes"), editor.getValue());
		editor.setValue(Voice.getVoiceByName("Fred"));
		// Two events are counted: one from setAsText and one from setValue.
		assertEquals(2, heard[0]);
		editor.setAsText("Nobody");
		// An unknown name leaves the editor with no text value.
		assertNull(editor.getAsText());
	}
}

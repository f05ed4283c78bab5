/*
 * The sixteen DTMF keypad tones, each holding its character code and one-character text.
 * fromAsciiCode maps a code back to its tone, and toString returns the text.
 */
package com.sytetix.sip;

public enum DTMF {
	TONE_0('0', "0"), TONE_1('1', "1"), TONE_2('2', "2"), TONE_3('3', "3"), TONE_4('4', "4"), TONE_5(
			'5', "5"), TONE_6('6', "6"), TONE_7('7', "7"), TONE_8('8', "8"), TONE_9('9', "9"), TONE_S(
			'*', "*"), TONE_P('#', "#"), TONE_A('A', "A"), TONE_B('B', "B"), TONE_C('C', "C"), TONE_D(
			'D', "D");

	private int asciiCode;
	private String ascii;


	// This constructor initializes the parameters for every Enum
	private DTMF(int asciiCode, String ascii) {
		this.asciiCode = asciiCode;
		this.ascii = ascii;
	}


	public String getAscii() {
		return this.ascii;
	}


	/**
	 * Linear search over all tones; it returns null when nothing matches, so fromAsciiCode('E')
	 * gives null, and because the comparison is exact, lowercase 'a' gives null too.
	 */
	public static DTMF fromAsciiCode(int asciiCode) {
		for (DTMF tone : DTMF.values()) {
			if (tone.asciiCode == asciiCode) {
				return tone;
			}
		}

		return null;
	}


	@Override
	public String toString() {
		return this.ascii;
	}
}

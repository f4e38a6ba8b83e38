package com.obnefen.p4.runtime.util;

/**
 * parts come from splitting the mask at '*'. A non-empty first part must start the text, and a
 * non-empty last part must end it.
 */
class WildcardMatcher extends StringMatcher {
	public WildcardMatcher(String[] parts) {
		this.parts = parts;
	}

	private final String[] parts;

	public boolean matches(String text) {
		int currentIndex = 0;

		int currentPart = 0;

		if (parts[0].length() != 0) {
			if (!text.startsWith(parts[0])) {
				return false;
			}

			currentPart = 1;
			currentIndex = parts[0].length();
		}

		// Middle parts are found left to right without overlap. For example, "a*b*c" matches
		// "axbyc".
		while (currentPart < parts.length - 1) {
			currentIndex = text.indexOf(parts[currentPart], currentIndex);

			if (currentIndex == -1) {
				return false;
			}

			// continue searching after the matched part
			currentIndex += parts[currentPart].length();

			currentPart++;
		}

		// Without '*' the one part must be the whole text.
		if (parts.length == 1) {
			return currentIndex == text.length();
		}

		if (parts[parts.length - 1].length() != 0) {
			// The last part may not reach back into text that earlier parts matched.
			if (!text.endsWith(parts[parts.length - 1])
					|| text.length() - parts[parts.length - 1].length() < currentIndex) {
				return false;
			}
		}

		return true;
	}
}

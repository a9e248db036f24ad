/*
 * Holds one custom-property declaration: name, expected value and whether to show when the
 * property is missing.
 */
package com.lanvadex.airspeed.servlet.ui;

public class CustomProperty {

	public String name;
	public String expectedValue;
    public boolean showIfPropertyMissing;

	public CustomProperty () {
	}

	@Override
	public Object clone() {
		CustomProperty customProperty = new CustomProperty();
		customProperty.name = this.name;
		customProperty.expectedValue = this.expectedValue;
		customProperty.showIfPropertyMissing = this.showIfPropertyMissing;
		return customProperty;
	}

    @Override
	public String toString() {
		return "[" + name + ":" + expectedValue + ":" + showIfPropertyMissing + "]";
	}
}

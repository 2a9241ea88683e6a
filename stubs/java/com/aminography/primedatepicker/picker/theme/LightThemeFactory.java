// Stand-in for PrimeDatePicker's LightThemeFactory (see PrimeDatePicker).
package com.aminography.primedatepicker.picker.theme;

import com.aminography.primedatepicker.picker.theme.base.ThemeFactory;

public class LightThemeFactory extends ThemeFactory {}

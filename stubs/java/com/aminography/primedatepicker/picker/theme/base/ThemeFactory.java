// Stand-in for PrimeDatePicker's ThemeFactory (see PrimeDatePicker).
package com.aminography.primedatepicker.picker.theme.base;

public abstract class ThemeFactory {}

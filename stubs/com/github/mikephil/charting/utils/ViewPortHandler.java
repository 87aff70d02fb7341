// Stands in for the MPAndroidChart class com.github.mikephil.charting.utils.ViewPortHandler
// (handed to value formatters; the app does not use it).
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}

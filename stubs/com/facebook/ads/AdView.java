// Stand-in for the Facebook Audience Network SDK's AdView: type only (the app's fields of this type stay unused).
package com.facebook.ads;

public class AdView {}

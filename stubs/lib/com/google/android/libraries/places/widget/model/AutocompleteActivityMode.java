// Stand-in for Google Places (com.google.android.libraries.places.widget.model.AutocompleteActivityMode):
// the stand-in autocomplete screen is always full screen.
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode { FULLSCREEN }

// Stand-in for Google Places (com.google.android.libraries.places.api.model.TypeFilter): the kind of
// place the autocomplete screen asks for.
package com.google.android.libraries.places.api.model;

public enum TypeFilter { CITIES }

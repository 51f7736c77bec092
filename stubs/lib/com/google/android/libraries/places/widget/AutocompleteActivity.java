// Stand-in for Google Places (com.google.android.libraries.places.widget.AutocompleteActivity): a plain
// screen, built in code, where the user types the place ("city, state, country") and confirms with OK.
// The place goes back to the caller in the result Intent (read with Autocomplete.getPlaceFromIntent);
// the first part of the text is the place's name, the whole text its address, and the position comes
// from the Geocoder when it knows the text.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;

import java.util.Arrays;
import java.util.List;

public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = 2;

    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Places.isInitialized()) {
            setResult(RESULT_ERROR, new Intent()
                    .putExtra(Autocomplete.EXTRA_STATUS_CODE, CommonStatusCodes.DEVELOPER_ERROR)
                    .putExtra(Autocomplete.EXTRA_STATUS_MESSAGE, "Places must be initialized first."));
            finish();
            return;
        }
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        input = new EditText(this);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        input.setHint("CITIES".equals(getIntent().getStringExtra(Autocomplete.EXTRA_TYPE_FILTER))
                ? "City, state, country" : "Place");
        layout.addView(input);
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> returnPlace());
        layout.addView(ok);
        setContentView(layout);
    }

    private void returnPlace() {
        // Parts are joined with ", " as the library's addresses are, e.g. "Pune, Maharashtra, India".
        String text = String.join(", ", input.getText().toString().trim().split("\\s*,\\s*"));
        if (text.isEmpty()) {
            input.setError("Enter a place");
            return;
        }
        String[] names = getIntent().getStringArrayExtra(Autocomplete.EXTRA_FIELDS);
        List<String> fields = Arrays.asList(names != null ? names : new String[0]);
        Intent result = new Intent();
        if (fields.contains(Place.Field.NAME.name())) {
            result.putExtra(Autocomplete.EXTRA_NAME, text.split(", ")[0]);
        }
        if (fields.contains(Place.Field.ADDRESS.name())) {
            result.putExtra(Autocomplete.EXTRA_ADDRESS, text);
        }
        if (fields.contains(Place.Field.LAT_LNG.name())) {
            try {
                List<Address> found = new Geocoder(this).getFromLocationName(text, 1);
                if (found != null && !found.isEmpty()) {
                    result.putExtra(Autocomplete.EXTRA_LAT, found.get(0).getLatitude());
                    result.putExtra(Autocomplete.EXTRA_LNG, found.get(0).getLongitude());
                }
            } catch (Exception e) {
                // No position for this text: the place goes back without one.
            }
        }
        setResult(RESULT_OK, result);
        finish();
    }
}

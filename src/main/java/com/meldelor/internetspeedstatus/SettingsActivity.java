/*
 * Applies the stored theme before inflating the layout, then fills a spinner with four theme names
 * and preselects the stored one. Choosing an entry saves position plus one as Theme, then
 * recreates this screen only when that differs from the theme it was built with. MainActivity
 * picks up the change in its onResume.
 */
package com.meldelor.internetspeedstatus;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Theme picker. Stores Theme as spinner position plus one (1 to 4) in "MeldelorPref", the same prefs
 * MainActivity reads on resume.
 */
public class SettingsActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener
{

    String[] themeNames = {"Material","Pure Dark","Dark Violet","Material Tyrian Purple"};

    SharedPreferences appPrefs;
    /**
     * With no Theme stored this stays 1, so the spinner opens on position 0.
     */
    int selectedTheme = 1;
    int savedTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appPrefs = getSharedPreferences("MeldelorPref",MODE_PRIVATE);
        SharedPreferences.Editor editor = appPrefs.edit();

        if(appPrefs.contains("Theme")){
            selectedTheme = appPrefs.getInt("Theme",0);
            switch (selectedTheme)
            {
                case 4:
                    setTheme(R.style.AppThemeMaterialNew);
                    break;
                case 3:
                    setTheme(R.style.AppThemeMaterial);
                    break;
                case 2:
                    setTheme(R.style.AppThemeMaterialDarkSecondary);
                    break;
                default:
                    setTheme(R.style.AppThemeMaterialDarkPrimary);
                    break;
            }
        }

        setContentView(R.layout.activity_settings);

        Spinner themeSpinner = findViewById(R.id.themespinner);
        themeSpinner.setOnItemSelectedListener(this);

        ArrayAdapter aa = new ArrayAdapter(this,android.R.layout.simple_spinner_item,themeNames);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        themeSpinner.setAdapter(aa);
        themeSpinner.setSelection(selectedTheme-1);

        // The initial selection callback reports the stored entry. It writes the same number again
        // and does not recreate, because it matches this value.
        savedTheme = selectedTheme;


    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        appPrefs = getSharedPreferences("MeldelorPref",MODE_PRIVATE);
        SharedPreferences.Editor editor = appPrefs.edit();

        selectedTheme = position+1;

        Log.d("THEME SELECTED: ", selectedTheme+" "+themeNames[position]);

        // Position 3 (theme 4) falls to default here. The look that appears comes from recreate,
        // whose onCreate maps the stored 4 to its own style.
        switch (selectedTheme)
        {

            case 2:
                editor.putInt("Theme",selectedTheme);
                editor.commit();
                setTheme(R.style.AppThemeMaterialDarkSecondary);
                break;

            case 3:
                editor.putInt("Theme",selectedTheme);
                editor.commit();
                setTheme(R.style.AppThemeMaterial);
                break;

            default:
                editor.putInt("Theme",selectedTheme);
                editor.commit();
                setTheme(R.style.AppThemeMaterialDarkPrimary);
                break;
        }

        Log.d("THEME SELECTED: ", "executed");

        // After recreate, savedTheme equals the new stored number, so the selection callback of
        // the new instance does not recreate again.
        if(savedTheme != selectedTheme)
        recreate();


    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}

/*
 * Application class that runs before any screen. It picks the server host, loads the two shared
 * typefaces and builds the Room database, and it exposes all of these through getters for the rest
 * of the app. MultiDex is installed in attachBaseContext, which the platform calls before
 * onCreate.
 */
package com.draverio.doctorapp.helper;

import android.content.Context;
import android.graphics.Typeface;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;
import androidx.room.Room;

import com.google.android.datatransport.runtime.dagger.Module;
import com.draverio.doctorapp.configs.HostNames;
import com.draverio.doctorapp.configs.JavaAppConfigs;

@Module
public class GlobalClass extends MultiDexApplication {

    private Typeface typefaceMedium, typefaceLight;

    AppDatabase db;
    @Override
    public void onCreate() {
        super.onCreate();

        // Reading Statics.isTestVersion initializes Statics, which copies the JavaAppConfigs URLs
        // before setConfigs runs. P4Z with https matches the defaults, so those copies still
        // agree.
        if (!Statics.isTestVersion)
            JavaAppConfigs.setConfigs(HostNames.P4Z);
        initialFonts();

        // A schema version change drops and recreates the tables instead of requiring a migration.
        db = Room.databaseBuilder(getApplicationContext(),AppDatabase.class,"app_database")
                .fallbackToDestructiveMigration().build();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    private void initialFonts() {
        typefaceLight = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile(FaNum)_Light.ttf");
        typefaceMedium = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile(FaNum)_Medium.ttf");

    }

    public Typeface getTypefaceMedium() {
        return typefaceMedium;
    }

    public void setTypefaceMedium(Typeface typefaceMedium) {
        this.typefaceMedium = typefaceMedium;
    }

    public Typeface getTypefaceLight() {
        return typefaceLight;
    }

    public void setTypefaceLight(Typeface typefaceLight) {
        this.typefaceLight = typefaceLight;
    }

    public AppDatabase getDb() {
        return db;
    }

    public void setDb(AppDatabase db) {
        this.db = db;
    }
}

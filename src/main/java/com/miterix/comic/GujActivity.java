package com.miterix.comic;

/**
 * The same host as EngActivity, started after the switch to Gujarati; the screens read the
 * language from the "lang" setting themselves.
 */
public class GujActivity extends EngActivity {
}

/*
 * Defines three shared Crouton styles that all use the short display duration and differ only in
 * background color: ALERT uses holoRedLight, CONFIRM holoGreenLight and INFO holoBlueLight.
 */
package com.melritia.remoteui.tools;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Style;

public class CroutonStyles {
    /**
     * Colors are packed ARGB ints; the leading ff byte makes each one fully opaque.
     */
    final static public int holoRedLight = 0xffff4444;
    final static public int holoGreenLight = 0xff99cc00;
    final static public int holoBlueLight = 0xff33b5e5;

    /**
     * Each style is built once when the class loads and the same instance is reused by every
     * caller.
     */
    public static final Style ALERT =  new Style.Builder()
            .setConfiguration(new Configuration.Builder()
                    .setDuration(Configuration.DURATION_SHORT).build())
            .setBackgroundColorValue(CroutonStyles.holoRedLight)
            .build();

    public static final Style CONFIRM =  new Style.Builder()
            .setConfiguration(new Configuration.Builder()
                    .setDuration(Configuration.DURATION_SHORT).build())
            .setBackgroundColorValue(CroutonStyles.holoGreenLight)
            .build();

    public static final Style INFO =  new Style.Builder()
            .setConfiguration(new Configuration.Builder()
                    .setDuration(Configuration.DURATION_SHORT).build())
            .setBackgroundColorValue(CroutonStyles.holoBlueLight)
            .build();
}

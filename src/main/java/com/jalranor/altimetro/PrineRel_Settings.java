/*
 * Holds package-private string identifiers as compile-time constants and has no logic. Because
 * they are static final fields set to literals, javac inlines them where they are used, so a
 * change needs those classes recompiled.
 */
package com.jalranor.altimetro;

public class PrineRel_Settings {
    /**
     * Read by other classes in the package; nothing in this class reads it.
     */
    static final String AMR_APP_ID = "<PRINEREL_APP_ID>";

    static final String BANNER_NATIVO = "<PRINEREL_BANNER_NATIVO_ID>";

    static final String BANNER_ZONE = "<PRINEREL_BANNER_ZONE_ID>";




    /**
     * The "_T" constants form a second set parallel to the unsuffixed ones.
     */
    static final String AMR_APP_ID_T = "<PRINEREL_APP_ID_T>";
    static final String BANNER_ZONE_T = "<PRINEREL_BANNER_ZONE_T_ID>";
    /**
     * Holds the same literal as BANNER_ZONE.
     */
    static final String BANNER_ZONE_ALTRO = "<PRINEREL_BANNER_ZONE_ID>";

    static final String NATIVE_ZONE = "<PRINEREL_NATIVE_ZONE_ID>";
    static final String FULLSCREEN_ZONE = "<PRINEREL_FULLSCREEN_ZONE_ID>";
    static final String VIDEO_ZONE = "<PRINEREL_VIDEO_ZONE_ID>";
    static final String OFFERWALL = "<PRINEREL_OFFERWALL_ID>";

    static final String FULLSCREEN_ZONE_T = "<PRINEREL_FULLSCREEN_ZONE_T_ID>";
    /**
     * Holds the same literal as FULLSCREEN_ZONE, and the _T variant below matches
     * FULLSCREEN_ZONE_T.
     */
    static final String FULLSCREEN_ZONE_CAMBIOPAGINA = "<PRINEREL_FULLSCREEN_ZONE_ID>";

    static final String FULLSCREEN_ZONE_CAMBIOPAGINA_T = "<PRINEREL_FULLSCREEN_ZONE_T_ID>";

    static final String NATIVE_ZONE_T = "<PRINEREL_NATIVE_ZONE_T_ID>";
    /**
     * Holds the same literal as OFFERWALL, and VIDEO_ZONE_T matches VIDEO_ZONE.
     */
    static final String OFFERWALL_T = "<PRINEREL_OFFERWALL_ID>";
    static final String VIDEO_ZONE_T = "<PRINEREL_VIDEO_ZONE_ID>";


}

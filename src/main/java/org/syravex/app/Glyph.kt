/*
 * Each constant is one line icon, holding SVG path data, the size of its square view box and a
 * stroke width; constants that pass no width take the 1.8 default.
 */
package org.syravex.app

// Line icons as SVG path data: view box size, path and stroke width.
enum class Glyph(val box: Float, val d: String, val width: Float = 1.8f) {

    /**
     * The ten Nav entries that follow all share a 16-unit box and a 1.4 stroke, so they match each
     * other in size and weight.
     */
    NavOverview(16f, "M3 2h3a1 1 0 0 1 1 1v3a1 1 0 0 1 -1 1h-3a1 1 0 0 1 -1 -1v-3a1 1 0 0 1 1 -1zM10 2h3a1 1 0 0 1 1 1v3a1 1 0 0 1 -1 1h-3a1 1 0 0 1 -1 -1v-3a1 1 0 0 1 1 -1zM3 9h3a1 1 0 0 1 1 1v3a1 1 0 0 1 -1 1h-3a1 1 0 0 1 -1 -1v-3a1 1 0 0 1 1 -1zM10 9h3a1 1 0 0 1 1 1v3a1 1 0 0 1 -1 1h-3a1 1 0 0 1 -1 -1v-3a1 1 0 0 1 1 -1z", 1.4f),
    NavComputers(16f, "M3.2 3h9.6a1.2 1.2 0 0 1 1.2 1.2v5.6a1.2 1.2 0 0 1 -1.2 1.2h-9.6a1.2 1.2 0 0 1 -1.2 -1.2v-5.6a1.2 1.2 0 0 1 1.2 -1.2zM5.5 14h5M8 11v3", 1.4f),
    NavPeople(16f, "M3.5 5.5a2.5 2.5 0 1 0 5.0 0a2.5 2.5 0 1 0 -5.0 0zM1.8 13.5c.6-2.4 2.3-3.6 4.2-3.6s3.6 1.2 4.2 3.6M10.5 3.2a2.4 2.4 0 0 1 0 4.6M12 10.2c1.2.5 2 1.6 2.3 3.3", 1.4f),
    NavLimits(16f, "M2.5 13.5V8M6.2 13.5V5M9.8 13.5V9.5M13.5 13.5V3", 1.4f),
    NavMore(16f, "M2.4 8a1.1 1.1 0 1 0 2.2 0a1.1 1.1 0 1 0 -2.2 0zM6.9 8a1.1 1.1 0 1 0 2.2 0a1.1 1.1 0 1 0 -2.2 0zM11.4 8a1.1 1.1 0 1 0 2.2 0a1.1 1.1 0 1 0 -2.2 0z", 1.4f),
    NavHome(16f, "M2.5 7.5L8 2.5l5.5 5v6h-11zM6.5 13.5v-3.5h3v3.5", 1.4f),
    NavChat(16f, "M2.5 3.5h11v7.5H7l-3 2.5V11H2.5z", 1.4f),
    NavModels(16f, "M8 1.8l5.5 3.1v6.2L8 14.2 2.5 11.1V4.9zM2.5 4.9L8 8l5.5-3.1M8 8v6.2", 1.4f),
    NavBalance(16f, "M2 8a6 6 0 1 0 12 0a6 6 0 1 0 -12 0zM8 4.5v7M10 6.2c-.4-.8-1.2-1.2-2-1.2-1.1 0-2 .6-2 1.5S7 7.8 8 8s2 .6 2 1.5-.9 1.5-2 1.5c-.9 0-1.7-.4-2.1-1.2", 1.4f),
    NavMe(16f, "M5.3 5.2a2.7 2.7 0 1 0 5.4 0a2.7 2.7 0 1 0 -5.4 0zM2.8 14c.7-2.9 2.8-4.4 5.2-4.4s4.5 1.5 5.2 4.4", 1.4f),
    /**
     * Plus passes no width, so it takes the 1.8 default; Right, Back, Close and Chevron do the
     * same.
     */
    Plus(18f, "M9 3v12M3 9h12"),
    Mic(18f, "M6 5a3 3 0 0 1 6 0v3a3 3 0 0 1 -6 0zM3.5 8.5a5.5 5.5 0 0 0 11 0M9 14v2.5", 1.6f),
    /**
     * Up and Check use a stroke of 2, the heaviest in the list.
     */
    Up(18f, "M9 15V3M4 8l5-5 5 5", 2f),
    Right(16f, "M3 8h10M9 4l4 4-4 4"),
    Back(16f, "M10 3L5 8l5 5"),
    Close(16f, "M4 4l8 8M12 4l-8 8"),
    /**
     * Bell, Moon and NoWifi are the only entries with a 20-unit box; the rest use 16 or 18.
     */
    Bell(20f, "M5 14V9a5 5 0 0 1 10 0v5l1.5 2h-13zM8 18h4", 1.6f),
    Moon(20f, "M14 11.5A6 6 0 1 1 8.5 4a5 5 0 0 0 5.5 7.5z", 1.6f),
    Check(16f, "M3 8.5l3 3 7-7", 2f),
    Bolt(16f, "M9 1.5L3.5 9h4l-1 5.5L12 7H8l1-5.5z", 1.5f),
    NoWifi(20f, "M2 7.5a12 12 0 0 1 16 0M5 10.5a8 8 0 0 1 10 0M8 13.5a4 4 0 0 1 4 0M3 3l14 14", 1.6f),
    Chevron(16f, "M6 3l5 5-5 5"),
    Eye(18f, "M1.5 9s3-5.5 7.5-5.5S16.5 9 16.5 9s-3 5.5-7.5 5.5S1.5 9 1.5 9zM9 6.5a2.5 2.5 0 1 0 0 5 2.5 2.5 0 1 0 0-5z", 1.5f),
    EyeOff(18f, "M2.5 2.5l13 13M7.2 4.1A7 7 0 0 1 9 3.5c4.5 0 7.5 5.5 7.5 5.5a13 13 0 0 1-2.3 3M11.6 13.9A7 7 0 0 1 9 14.5C4.5 14.5 1.5 9 1.5 9a13 13 0 0 1 2.8-3.4", 1.5f),
    Alert(18f, "M9 2a7 7 0 1 0 0 14A7 7 0 1 0 9 2zM9 5.5v4.5M9 12.5v.3", 1.6f),
    Person(18f, "M9 3a3 3 0 1 0 0 6 3 3 0 1 0 0-6zM3.5 15.5a5.5 5.5 0 0 1 11 0", 1.6f),
    Copy(16f, "M5.5 5.5V3.5a1 1 0 0 1 1-1h6a1 1 0 0 1 1 1v6a1 1 0 0 1-1 1h-2M3.5 5.5h6a1 1 0 0 1 1 1v6a1 1 0 0 1-1 1h-6a1 1 0 0 1-1-1v-6a1 1 0 0 1 1-1z", 1.4f),
    Search(18f, "M8 3a5 5 0 1 0 0 10A5 5 0 1 0 8 3zM12 12l3.5 3.5", 1.6f),
    /**
     * The semicolon after the last constant ends the list; Kotlin needs it before any members are
     * added to the enum body.
     */
    Again(16f, "M13 8a5 5 0 1 1-1.5-3.6M13 2.5v3h-3", 1.5f);
}

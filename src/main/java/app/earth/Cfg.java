/*
 * The build's settings: the support recipients that Maven filters into app/earth/cfg.properties
 * from its properties swish.number and vipps.number (empty unless the build is given them).
 */
package app.earth;

import java.io.InputStream;
import java.util.Properties;

final class Cfg {
    private static final Properties P = new Properties();

    static {
        try (InputStream in = Cfg.class.getResourceAsStream("/app/earth/cfg.properties")) {
            if (in != null) P.load(in);
        } catch (Exception e) {
            // Without the file both recipients are empty and the buttons stay hidden.
        }
    }

    private Cfg() {}

    static String swishRaw() { return P.getProperty("swish", "").trim(); }

    static String vippsRaw() { return P.getProperty("vipps", "").trim(); }
}

/*
 * Translates configuration key names to numeric ids 1 to 20 and back through two matching tables,
 * so nameOf(idOf(name)) returns the same name for each of the 20 names. The literal ids 16 to 19
 * used in CallViewModel correspond to entries here.
 */
package app.jalromex.core;

/**
 * Abstract and holding only static methods, so it can't be instantiated.
 */
public abstract class ConfigurationKey {
    /**
     * Compares with equals, so matching is exact and case-sensitive: "PORT" gives 7, while "port"
     * throws IllegalArgumentException. A null name throws NullPointerException before any
     * comparison.
     */
    public static int idOf(String name) {
        if (name == null) {
            throw new NullPointerException("Name is null");
        } else if (name.equals("SIGNAL_SERVER_URL")) {
            return 1;
        } else {
            if (name.equals("SHOW_RECEPTION_PAGE")) {
                return 2;
            }

            if (name.equals("SHOW_LOBBY_PAGE")) {
                return 3;
            }

            if (name.equals("TURN_URL_LIST")) {
                return 4;
            }

            if (name.equals("CALL_ARCHITECTURE")) {
                return 5;
            }

            if (name.equals("HOSTNAME")) {
                return 6;
            }

            if (name.equals("PORT")) {
                return 7;
            }

            if (name.equals("AUTO_RECORD")) {
                return 8;
            }

            if (name.equals("ICE_TRANSPORT_POLICY")) {
                return 9;
            }

            if (name.equals("VIDEO_RECORD_TYPE")) {
                return 10;
            }

            if (name.equals("AUDIO_RECORD_TYPE")) {
                return 11;
            }

            if (name.equals("SHOW_CUSTOMER_LEGAL_INFO")) {
                return 12;
            }

            if (name.equals("SHOW_RESULT_MODAL_FOR_PARTICIPANT")) {
                return 13;
            }

            if (name.equals("SHOW_RESULT_MODAL_FOR_HOST")) {
                return 14;
            }

            if (name.equals("ALWAYS_SHOW_CUSTOMER_LEGAL_INFO")) {
                return 15;
            }

            if (name.equals("RECORD_AGENT_MEDIA_WHEN_MUTED")) {
                return 16;
            }

            if (name.equals("MOBILE_VIDEO_WIDTH")) {
                return 17;
            }

            if (name.equals("MOBILE_VIDEO_HEIGHT")) {
                return 18;
            }

            if (name.equals("SHOW_POWERED_BY_JALROMEX")) {
                return 19;
            }

            if (name.equals("USE_SUBSTATUS")) {
                return 20;
            }

            // The message uses the wording Enum.valueOf would give for an unknown constant of
            // io.jalromex.enums.ConfigurationKey.
            throw new IllegalArgumentException("No enum constant io.jalromex.enums.ConfigurationKey." + name);
        }
    }

    /**
     * Inverse of idOf: for example, 19 gives "SHOW_POWERED_BY_JALROMEX" and 1 gives
     * "SIGNAL_SERVER_URL".
     */
    public static String nameOf(int ordinal) {
        switch (ordinal) {
            case 1:
                return "SIGNAL_SERVER_URL";
            case 2:
                return "SHOW_RECEPTION_PAGE";
            case 3:
                return "SHOW_LOBBY_PAGE";
            case 4:
                return "TURN_URL_LIST";
            case 5:
                return "CALL_ARCHITECTURE";
            case 6:
                return "HOSTNAME";
            case 7:
                return "PORT";
            case 8:
                return "AUTO_RECORD";
            case 9:
                return "ICE_TRANSPORT_POLICY";
            case 10:
                return "VIDEO_RECORD_TYPE";
            case 11:
                return "AUDIO_RECORD_TYPE";
            case 12:
                return "SHOW_CUSTOMER_LEGAL_INFO";
            case 13:
                return "SHOW_RESULT_MODAL_FOR_PARTICIPANT";
            case 14:
                return "SHOW_RESULT_MODAL_FOR_HOST";
            case 15:
                return "ALWAYS_SHOW_CUSTOMER_LEGAL_INFO";
            case 16:
                return "RECORD_AGENT_MEDIA_WHEN_MUTED";
            case 17:
                return "MOBILE_VIDEO_WIDTH";
            case 18:
                return "MOBILE_VIDEO_HEIGHT";
            case 19:
                return "SHOW_POWERED_BY_JALROMEX";
            case 20:
                return "USE_SUBSTATUS";
            default:
                // Any ordinal outside 1 to 20, including 0, lands here; throw null raises a
                // NullPointerException.
                throw null;
        }
    }
}
